/*
 * Starts the web console once in this JVM for all tests, with Cfg loaded from a command line whose
 * gateway, localhost port 1, can't be reached. Requests go through TestHosts.http with basic
 * authentication, and each answer is checked as status code and body. The tests cover the pages,
 * masking of the gwbase password in /map_json, and refused requests.
 */
package mm.picolan.web;

import static mm.picolan.TestHosts.http;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import mm.picolan.TestHosts;
import mm.picolan.uty.Cfg;

/** The web console as Run starts it, on a free port, with no gateway reachable. */
class WebConsoleTest {
    static int port;

    @BeforeAll
    static void start() throws Exception {
        port = TestHosts.freePort();
        Cfg cfg = Cfg.singleton();
        cfg.cfgmap.clear();
        // The gwbase password secret is what the console accepts, as the tests below show.
        cfg.init_by_cmdline(new String[] { "-nogui", "-cport", "" + port, "-gwhost", "u:p@localhost:1",
                "-gwbase", "10000:secret", "-export", "web", "8080:intranet:80" });
        WebApp.startWebApp(cfg.picolan_cport(), new PicolanWebApp(), new PicolanAuthenticator("picolan realm"));
    }

    @Test
    void pages_answer_with_the_gwbase_password() throws Exception {
        assertEquals("200 OK\n" + Cfg.PICOLAN_VERSION + "\n", http("GET", port, "/version", "secret"));
        // a query's encoded '%' is decoded once
        assertEquals("200 OK\n" + Cfg.PICOLAN_VERSION + "\n", http("GET", port, "/version?note=100%25", "secret"));
        String help = http("GET", port, "/help", "secret");
        assertTrue(help.startsWith("200 <html>") && help.contains("<a href=\"stus\">"), help);
        String stus = http("GET", port, "/stus", "secret");
        // Each export is listed as alias, source host:port, then -> and localhost with its gateway
        // port.
        assertTrue(stus.contains("- export web intranet:80 -> localhost:8080\n"), stus);
        assertTrue(stus.endsWith("- isSshConnected false\n"), stus);
        // An unknown path still gets status 200, with an error text pointing to /help.
        assertEquals("200 ERR: try with /help", http("GET", port, "/nothing", "secret"));
    }

    @Test
    void map_json_masks_the_gwbase_password() throws Exception {
        String r = http("GET", port, "/map_json", "secret");
        // substring(4) drops the three-digit code and the space that http puts before the body.
        JSONObject cfg = new JSONObject(r.substring(4)).getJSONObject("cfg");
        assertEquals("xxx", cfg.getString("picolan.gwbase.password"));
        assertEquals("8080", cfg.getString("picolan.export.web.gwport"));
        // Only the answer is masked; the value stored in Cfg is still the real one.
        assertEquals("secret", Cfg.singleton().getProperty("picolan.gwbase.password"));
    }

    @Test
    void wrong_password_and_other_methods_are_refused() throws Exception {
        assertTrue(http("GET", port, "/version", "wrong").startsWith("401"));
        assertTrue(http("GET", port, "/version", "").startsWith("401"));
        // A POST with the right password is refused with 405, so only GET is served.
        assertTrue(http("POST", port, "/version", "secret").startsWith("405"));
    }
}
