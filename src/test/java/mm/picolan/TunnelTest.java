/*
 * Runs each scenario against a fresh test gateway and picolan JVMs, with ports drawn anew before
 * every test and everything started ended after it. Tunnels are checked by reading a greeter's
 * line from their far end, and state is checked through the console's /stus text. The tests cover
 * password and key login, exports numbered from the gwbase port, a fixed export port, an import,
 * /restart, /quit, -exportdefault, and the watchdog that reconnects after the gateway dies.
 */
package mm.picolan;

import static mm.picolan.TestHosts.GATEWAY_SIDE;
import static mm.picolan.TestHosts.await;
import static mm.picolan.TestHosts.freePort;
import static mm.picolan.TestHosts.http;
import static mm.picolan.TestHosts.readLine;
import static mm.picolan.TestHosts.stus;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

/** Run in its own JVM against the gateway stand-in: connection, export, import, restart, quit, watchdog. */
class TunnelTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own TestHosts
     * and close() ends only that test's processes and servers.
     */
    TestHosts hosts = new TestHosts();
    int gw, cport, base;
    String gwhost;

    @BeforeEach
    void ports() throws Exception {
        gw = freePort();
        cport = freePort();
        base = freePort();
        // User gw and password gwpass are the ones TestHosts.gateway gives the test gateway.
        gwhost = "gw:gwpass@localhost:" + gw;
    }

    @AfterEach
    void close() throws Exception {
        hosts.close();
    }

    @Test
    void connects_by_password_but_not_with_a_wrong_one() throws Exception {
        hosts.gateway(gw);
        hosts.picolan(cport, "-gwhost", gwhost, "-gwbase", base + ":secret");
        await(() -> stus(cport).contains("isSshConnected true"));
        int other = freePort();
        hosts.picolan(other, "-gwhost", "gw:wrong@localhost:" + gw, "-gwbase", base + ":secret");
        // A fixed wait is used because a failed login leaves no change to await.
        Thread.sleep(3000); // longer than the first one took to connect
        assertTrue(stus(other).contains("isSshConnected false"));
    }

    @Test
    void connects_by_private_key(@TempDir Path dir) throws Exception {
        // A fresh RSA key pair: the private half reaches picolan through -gwpkey, the public half
        // goes into the gateway's authorized_keys.
        KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        key.writePrivateKey(dir.resolve("id_rsa").toString());
        try (FileOutputStream os = new FileOutputStream(dir.resolve("authorized_keys").toFile())) {
            key.writePublicKey(os, "test");
        }
        hosts.gateway(gw, dir.resolve("authorized_keys").toString());
        // The gateway password is given as ? and the key file is passed with -gwpkey, so the
        // connection awaited below has to come from the key.
        hosts.picolan(cport, "-gwhost", "gw:?@localhost:" + gw, "-gwpkey", dir.resolve("id_rsa").toString(), "-gwbase", base + ":secret");
        await(() -> stus(cport).contains("isSshConnected true"));
    }

    @Test
    void exports_and_imports_survive_restart_and_quit_ends() throws Exception {
        // web and remote are greeters on this side and on the gateway side; local is where the
        // import listens here; fixed is an explicit gateway port instead of 0.
        int web = freePort(), remote = freePort(), local = freePort(), fixed = freePort();
        hosts.greeter("localhost", web, "web here");
        hosts.greeter(GATEWAY_SIDE, remote, "gateway side here");
        hosts.gateway(gw);
        // With gateway port 0, exports are numbered from base in order, so web gets base and web2
        // gets base + 1. fixed keeps its own port, and far maps remote at the gateway to local
        // here.
        Process p = hosts.picolan(cport, "-gwhost", gwhost, "-gwbase", base + ":secret",
                "-export", "web", "0:localhost:" + web, "-export", "web2", "0:localhost:" + web,
                "-export", "fixed", fixed + ":localhost:" + web, "-import", "far", local + ":localhost:" + remote);
        // Waiting for the import's greeting means every tunnel is up before the status is read.
        await(() -> "gateway side here".equals(readLine("localhost", local))); // imports come last
        String s = stus(cport);
        assertTrue(s.contains("- export web localhost:" + web + " -> localhost:" + base + "\n"), s);
        assertTrue(s.contains("- export web2 localhost:" + web + " -> localhost:" + (base + 1) + "\n"), s);
        assertTrue(s.contains("- import far localhost:" + remote + " -> localhost:" + local + "\n"), s);
        // Round 0 checks the tunnels, restarts, and compares the status. Round 1 checks the same
        // tunnels and status again after the restart.
        for (int round = 0; round < 2; round++) {
            assertEquals("web here", readLine(GATEWAY_SIDE, base));
            assertEquals("web here", readLine(GATEWAY_SIDE, base + 1));
            assertEquals("web here", readLine(GATEWAY_SIDE, fixed));
            assertEquals("gateway side here", readLine("localhost", local));
            if (round == 0) assertEquals("200 OK\n", http("GET", cport, "/restart", "secret"));
            assertEquals(s, stus(cport));
        }
        assertEquals("200 OK\n", http("GET", cport, "/quit", "secret"));
        // /quit must end the whole JVM within ten seconds, not just the tunnels.
        assertTrue(p.waitFor(10, TimeUnit.SECONDS));
    }

    @Test
    void exportdefault_publishes_the_console_and_vnc() throws Exception {
        hosts.gateway(gw);
        hosts.picolan(cport, "-gwhost", gwhost, "-gwbase", base + ":secret", "-exportdefault");
        // Getting /version through GATEWAY_SIDE:base proves the console itself is exported at
        // base.
        await(() -> http("GET", GATEWAY_SIDE, base, "/version", "secret").startsWith("200 OK"));
        String s = stus(cport);
        assertTrue(s.contains("- export picolan localhost:" + cport + " -> localhost:" + base + "\n"), s);
        // The vnc export always comes from localhost:5900 and takes the next gateway port, base +
        // 1.
        assertTrue(s.contains("- export vnc localhost:5900 -> localhost:" + (base + 1) + "\n"), s);
    }

    @Test
    void watchdog_reconnects_after_the_gateway_comes_back() throws Exception {
        int web = freePort();
        hosts.greeter("localhost", web, "web here");
        Process gateway = hosts.gateway(gw);
        // -setcfg shortens the watchdog period to 2 seconds, so the loss and the reconnect both
        // show up well within await's 30 seconds.
        hosts.picolan(cport, "-gwhost", gwhost, "-gwbase", base + ":secret", "-export", "web", "0:localhost:" + web,
                "-setcfg", "picolan.watchdog.secs", "2");
        await(() -> stus(cport).contains("isSshConnected true"));
        gateway.destroyForcibly().waitFor();
        await(() -> stus(cport).contains("isSshConnected false"));
        // A new gateway on the same port. No request is sent to the console, so the reconnect must
        // come from the watchdog alone.
        hosts.gateway(gw);
        await(() -> stus(cport).contains("isSshConnected true"));
        // After reconnecting, the export must forward again at base.
        await(() -> "web here".equals(readLine(GATEWAY_SIDE, base)));
    }
}
