/*
 * Starts a test SSH gateway and picolan instances in JVMs of their own through TestHosts, and
 * checks -importall in its two modes by reading each instance's /stus text over HTTP. In gw mode
 * the importer connects before any exporter exists and finds nothing to import. The test then
 * starts the exporter and calls /restart on the importer, checks the imports, and checks that a
 * second restart leaves the status text unchanged. In pc mode a local HttpServer answers /map_json
 * as the other instance's console, offering one export, and a greeter listens behind its gateway
 * port.
 */
package mm.picolan;

import static mm.picolan.TestHosts.await;
import static mm.picolan.TestHosts.freePort;
import static mm.picolan.TestHosts.http;
import static mm.picolan.TestHosts.stus;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** -importall: an importer takes all that an exporter publishes, once, and keeps it on reconnect. */
class ImportAllTest {

    @Test
    void importall_gw_imports_the_exports_and_keeps_them_across_restart() throws Exception {
        try (TestHosts hosts = new TestHosts()) {
            // Importer and exporter share the same base, so the exporter's default exports land on
            // base (console) and base + 1 (vnc), and the importer maps each to the same port
            // number on its own side.
            int gw = freePort(), exporter = freePort(), importer = freePort(), base = freePort();
            hosts.gateway(gw);
            String gwhost = "gw:gwpass@localhost:" + gw;
            // the importer comes first and finds nothing to import; a restart once the exporter is up imports
            hosts.picolan(importer, "-gwhost", gwhost, "-gwbase", base + ":secret", "-importall", "gw");
            // Waiting for the SSH connection makes sure the importer has already looked for
            // exports while none existed.
            await(() -> stus(importer).contains("isSshConnected true"));
            hosts.picolan(exporter, "-gwhost", gwhost, "-gwbase", base + ":secret", "-exportdefault");
            await(() -> stus(exporter).contains("- export vnc"));
            // The restart reconnects the importer, which now sees the exporter's two exports and
            // imports each of them.
            assertEquals("200 OK\n", http("GET", importer, "/restart", "secret"));
            String s = stus(importer);
            assertTrue(s.contains("- import picolan localhost:" + base + " -> localhost:" + base + "\n"), s);
            assertTrue(s.contains("- import vnc localhost:" + (base + 1) + " -> localhost:" + (base + 1) + "\n"), s);
            // the console that answers on the imported port is the exporter's
            assertTrue(http("GET", base, "/stus", "secret").contains("- export picolan localhost:" + exporter));

            // A second restart must give exactly the same status text, so no import is added twice
            // or dropped on reconnect.
            assertEquals("200 OK\n", http("GET", importer, "/restart", "secret"));
            assertEquals(s, stus(importer));
            assertTrue(http("GET", base, "/stus", "secret").contains("- export picolan localhost:" + exporter));
        }
    }

    @Test
    void importall_pc_imports_on_the_other_instance_own_ports() throws Exception {
        try (TestHosts hosts = new TestHosts()) {
            int gw = freePort(), importer = freePort(), base = freePort(), gwport = freePort(), pcport = freePort();
            // on one machine the other instance's own ports are taken by itself: its console is served here
            HttpServer other = HttpServer.create(new InetSocketAddress(TestHosts.GATEWAY_SIDE, base), 1);
            other.createContext("/map_json", ex -> {
                // A config map with one export aliased web, published on gwport at the gateway and
                // on pcport at the other instance. In pc mode the importer must import gwport onto
                // pcport.
                byte[] json = ("{\"cfg\":{\"picolan.export.web.alias\":\"web\",\"picolan.export.web.gwport\":\"" + gwport
                        + "\",\"picolan.export.web.port\":\"" + pcport + "\"}}").getBytes();
                ex.sendResponseHeaders(200, json.length);
                ex.getResponseBody().write(json);
                ex.close();
            });
            other.start();
            hosts.greeter(TestHosts.GATEWAY_SIDE, gwport, "web here");
            hosts.gateway(gw);
            hosts.picolan(importer, "-gwhost", "gw:gwpass@localhost:" + gw, "-gwbase", base + ":secret", "-importall", "pc");
            // Reading the greeter's line through localhost:pcport proves the import forwards
            // traffic, not only that something listens there.
            await(() -> "web here".equals(TestHosts.readLine("localhost", pcport)));
            assertTrue(stus(importer).contains("- import web localhost:" + gwport + " -> localhost:" + pcport + "\n"));
            other.stop(0);
        }
    }
}
