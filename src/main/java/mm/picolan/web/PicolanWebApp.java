/*
 * Serves the status and control endpoints of the web interface. doRequest picks a handler by exact
 * path match, each handler builds a string, and the result is sent with status 200, as HTML for
 * /help and as plain text otherwise. The status and config dumps read the shared Cfg singleton,
 * while restart and quit act on the shared SshManager singleton. A path with a trailing slash
 * falls through to the error text.
 */
package mm.picolan.web;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.logging.Logger;

import mm.picolan.biz.SshManager;
import mm.picolan.uty.Cfg;

import org.json.JSONObject;

public class PicolanWebApp extends WebApp {

	private static Logger log = Logger.getLogger(PicolanWebApp.class.getName());
	private static boolean isdev = false;
	
	public PicolanWebApp() throws Exception  {
		
	}
	
	@Override
	public void doRequest(HttpExchange exchange, Map<String, String> params) throws Exception {
		
		String path = exchange.getRequestURI().getPath();
		log.fine("page="+ path);
		String output = null;
		String htmldoc = null;
		
		// The query parameters are parsed before this point, but no handler here reads them.
		if(path.equals("/version")) {
			output = String.format("OK\n%s\n", Cfg.PICOLAN_VERSION);
		} else if(path.equals("/stus")) {
			output = request_stus(exchange, params);
		} else if(path.equals("/map_json")) {
			output = request_map_json(exchange, params);
		} else if(path.equals("/restart")) {
			output = request_restart(exchange, params);
		} else if(path.equals("/quit")) {
			output = request_quit(exchange, params);
        } else if(path.equals("/help")) {
        	htmldoc = request_help(exchange, params);
        } else {
        	// Unknown paths still answer 200, with the error shown only in the body.
        	output = "ERR: try with /help";
        }
		
		// Only /help sets htmldoc, so every other branch ends in text output.
		if(htmldoc != null) {
			outputHtml(exchange, 200, htmldoc);
		} else {
			outputText(exchange, 200, output);
		}
	}
	
	public String request_help(HttpExchange exchange, Map<String, String> params) throws Exception {

		StringBuffer output = new StringBuffer("<html><body>");
		output.append(Cfg.PICOLAN_VERSION);
		output.append("<ul>");
		output.append("<li><a href=\"version\">version</a></li>");
		output.append("<li><a href=\"stus\">stus</a></li>");
		output.append("<li><a href=\"map_json\">map_json</a></li>");
		output.append("<li><a href=\"restart\">restart</a></li>");
		output.append("<li><a href=\"quit\">quit</a></li>");
		output.append("</ul>");
		output.append("</body></html>\n");
		
		return output.toString();
	}
	
	public String request_stus(HttpExchange exchange, Map<String, String> params) throws Exception {
		
		StringBuffer output = new StringBuffer();
		// Inserting at index 0 of the empty buffer puts the OK status line before every line
		// appended after it.
		output.insert(0, "OK\n"); // valid output

		// build output...

		Cfg cfg = Cfg.singleton();
		output.append("- hostname "+ cfg.getProperty("picolan.console.hostname") +"\n");
		// Each name returned for the alias pattern becomes the prefix for the host, port and
		// gwport keys read for that export line.
		for(String exportName : cfg.filterProperties("picolan.export.(\\w+).alias")) {
			String prefix = "picolan.export."+ exportName;
			output.append(String.format("- export %s %s:%d -> %s:%d\n", 
					exportName,
					cfg.getProperty(prefix +".host"),
					cfg.intProperty(prefix +".port"),
					cfg.getProperty("picolan.gwhost.name"),
					cfg.intProperty(prefix +".gwport")
					));
		}
		for(String importName : cfg.filterProperties("picolan.import.(\\w+).alias")) {
			String prefix = "picolan.import."+ importName;
			// Imports are listed as a gateway host and port forwarded to a port on localhost.
			output.append(String.format("- import %s %s:%d -> %s:%d\n", 
					importName,
					cfg.getProperty("picolan.gwhost.name"),
					cfg.intProperty(prefix +".port"),
					"localhost",
					cfg.intProperty(prefix +".localport")
					));
		}
		
		boolean isSshConnected = SshManager.singleSsh().isSshConnected();
		output.append("- isSshConnected "+ isSshConnected +"\n");
		
		return output.toString();
	}
	
	public String request_map_json(HttpExchange exchange, Map<String, String> params) throws Exception {
		
		JSONObject cfgJson = new JSONObject( Cfg.singleton().cfgmap );
		// The password is masked in the JSON object before it is serialised, so the dump never
		// shows it; the check avoids adding the key when it is not configured.
		if(cfgJson.has("picolan.gwbase.password")) {
			cfgJson.put("picolan.gwbase.password", "xxx");
		}
		JSONObject result = new JSONObject();
		result.put("cfg", cfgJson);		
		return result.toString();
	}
	
	public String request_restart(HttpExchange exchange, Map<String, String> params) throws Exception {
		
		StringBuffer output = new StringBuffer();
		output.insert(0, "OK\n"); // valid output

		// build output...
		SshManager.singleSsh().restart();
		// OK is returned only after restart() returns; a thrown exception reaches WebApp.handle
		// instead and becomes a 400 reply.
		return output.toString();
	}
	
	public String request_quit(HttpExchange exchange, Map<String, String> params) throws Exception {
		
		StringBuffer output = new StringBuffer();
		output.insert(0, "OK\n"); // valid output

		// build output...
		SshManager.singleSsh().ssh_disconnect_ifn(true);
		return output.toString();
	}	
}
