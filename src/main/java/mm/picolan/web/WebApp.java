/*
 * Provides an HTTP server base in which subclasses implement only doRequest. startWebApp binds a
 * JDK HttpServer on the given port, sends every path under / to one handler, and can add Basic
 * authentication. For each request, handle rejects non-GET methods with 405, decodes the raw query
 * into a map, calls doRequest, and turns any exception into a 400 reply. The output helpers write
 * the whole body with a fixed length and then close the stream.
 */
package mm.picolan.web;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class WebApp implements HttpHandler {

	private static Logger log = Logger.getLogger(WebApp.class.getName());
	
	// definitions
	private static final int BACKLOGS_MAX_NUMBER_OF_INCOMING_TCP_CONNECTIONS = 1;
	public static final String CHARACTER_ENCODING = "UTF-8";
    
    public static void startWebApp(int port, WebApp webapp, BasicAuthenticator authenticator) throws Exception {
        
		// Requests a backlog of 1, so at most one pending connection is queued for the listener.
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 
				BACKLOGS_MAX_NUMBER_OF_INCOMING_TCP_CONNECTIONS);

		HttpContext context = server.createContext("/", webapp);

		// Without an authenticator, every request reaches handle unauthenticated.
		if(authenticator != null) {
			context.setAuthenticator(authenticator);
		}

		server.start();
    }
    
	public abstract void doRequest(HttpExchange exchange, Map<String, String> params) throws Exception;
	
	@Override
	public void handle(HttpExchange exchange) throws IOException {

	    try {
			log.fine(String.format("handle(exchange=%s)", exchange +""));

			// check if GET method is used ...

	    	if(!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
		    	String msg = String.format("Unsupported http method %s",
				    	exchange.getRequestMethod());
		    	log.log(Level.SEVERE, msg);
				outputText(exchange, 405, msg);
				return;
			}

	    	// parse URL ...
	    	
			URI rurl = exchange.getRequestURI();
			// The raw query is kept undecoded so that an encoded & or = inside a value does not
			// split it; decoding happens separately for each key and value.
			String rqst = rurl.getRawQuery(); // query of txt.gz?key=value, still encoded
			
			Map<String,String> params = parseQueryString(rqst);

			// implementation code...
			doRequest(exchange, params);			

	    } catch (Exception ex) {
	    	String msg = "ex="+ ex;
	    	log.log(Level.SEVERE, msg, ex);
			// Exceptions from parsing or from doRequest become a 400 reply carrying the exception
			// text.
			outputText(exchange, 400, msg);
			return;
	    }
	}

	// ------------ shared ----------------------------------------------------
	
	protected void outputText(HttpExchange exchange, int statusCode, String output) throws IOException {
		
		outputText2(exchange, statusCode, output, "text/plain");
	}
		
	protected void outputHtml(HttpExchange exchange, int statusCode, String output) throws IOException {
		
		outputText2(exchange, statusCode, output, "text/html");
	}

	protected void outputText2(HttpExchange exchange, int statusCode, String output, String contentType) throws IOException {

		Headers resHdrs = exchange.getResponseHeaders();
		resHdrs.set("Content-Type", contentType +"; charset="+ CHARACTER_ENCODING);
		// With Connection: close and a known length, each reply ends its connection after one
		// body.
		resHdrs.set("Connection", "close");
		byte[] bytesArray = output.getBytes(CHARACTER_ENCODING); // UTF-8
		// The byte length must be sent, not the character count, because a UTF-8 character can
		// take several bytes; for example, é is 1 char but 2 bytes.
		exchange.sendResponseHeaders(statusCode, bytesArray.length);
		OutputStream os = exchange.getResponseBody();
		os.write(bytesArray);
		os.close();
	}
	
	/**
	 * Sends the bytes as given; no Content-Type header is set here.
	 */
	protected void outputRaw(HttpExchange exchange, int statusCode, byte[] bytesArray) throws IOException {
		
		exchange.sendResponseHeaders(statusCode, bytesArray.length);

		OutputStream os = exchange.getResponseBody();
		os.write(bytesArray);
		os.close();	
	}
	
	private Map<String,String> parseQueryString(String rqst) throws Exception {
		
		Map<String,String> params = new HashMap<>();
		
		// return empty map if there is nothing to parse...
		if(rqst==null) return params;
		StringTokenizer stk1 = new StringTokenizer(rqst, "&");
		while(stk1.hasMoreTokens()) {
			// StringTokenizer skips empty tokens, so a query such as a=1&&b=2 yields only the two
			// pairs.
			StringTokenizer stk2 = new StringTokenizer(stk1.nextToken(), "=");
			
			String key = stk2.nextToken();
			// A pair without '=', such as debug, gets an empty value; with duplicate keys, the
			// last one wins in the map.
			String val = stk2.hasMoreTokens()? stk2.nextToken() : "";
			key = URLDecoder.decode(key, CHARACTER_ENCODING);
			val = URLDecoder.decode(val, CHARACTER_ENCODING);

			params.put(key, val);
		}
		
		return params;
	}
	
	protected String getParameter(Map<String,String> params, String key) {
		return params.get(key);
	}
}
