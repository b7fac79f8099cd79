package mm.picolan;

import static mm.picolan.TestHosts.await;
import static mm.picolan.TestHosts.freePort;
import static mm.picolan.TestHosts.http;
import static mm.picolan.TestHosts.stus;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** -importall gw: an importer takes all that an exporter publishes, once, and keeps it on reconnect. */
class ImportAllTest {

    @Test
    void importall_gw_imports_the_exports_and_keeps_them_across_restart() throws Exception {
        try (TestHosts hosts = new TestHosts()) {
            int gw = freePort(), exporter = freePort(), importer = freePort(), base = freePort();
            hosts.gateway(gw);
            String gwhost = "gw:gwpass@localhost:" + gw;
            hosts.picolan(exporter, "-gwhost", gwhost, "-gwbase", base + ":secret", "-exportdefault");
            await(() -> stus(exporter).contains("- export vnc"));
            hosts.picolan(importer, "-gwhost", gwhost, "-gwbase", base + ":secret", "-importall", "gw");
            await(() -> stus(importer).contains("- import vnc") && http("GET", base, "/version", "secret").startsWith("200 OK"));
            String s = stus(importer);
            assertTrue(s.contains("- import picolan localhost:" + base + " -> localhost:" + base + "\n"), s);
            assertTrue(s.contains("- import vnc localhost:" + (base + 1) + " -> localhost:" + (base + 1) + "\n"), s);
            // the console that answers on the imported port is the exporter's
            assertTrue(http("GET", base, "/stus", "secret").contains("- export picolan localhost:" + exporter));

            assertEquals("200 OK\n", http("GET", importer, "/restart", "secret"));
            assertEquals(s, stus(importer));
            assertTrue(http("GET", base, "/stus", "secret").contains("- export picolan localhost:" + exporter));
        }
    }
}
