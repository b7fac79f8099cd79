/*
 * Checks the VNC side of PrepareEnvironment and Run: the password encoding, the ultravnc.ini
 * written for the embedded server, a -vncserver command that lives only while connected, and a
 * -vncviewer command started with the password and the local address of the vnc import. The last
 * two run real picolan JVMs against a test gateway.
 */
package mm.picolan;

import static mm.picolan.TestHosts.await;
import static mm.picolan.TestHosts.freePort;
import static mm.picolan.TestHosts.http;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mm.picolan.biz.PrepareEnvironment;
import mm.picolan.uty.Cfg;

/** The VNC server started before the tunnels and the viewer after them. */
class VncTest {
    PrepareEnvironment env = PrepareEnvironment.singleEnv();

    @Test
    void vnc_password_is_in_the_vnc_password_format() throws Exception {
        // The encoded form of 1234 is compared as an exact string; the ini test below expects the
        // same value on both passwd lines.
        assertEquals("EE3968CFBADF8B49A7", env.vnc_password("1234"));
    }

    @Test
    void embed_writes_ultravnc_ini_beside_the_extracted_server() throws Exception {
        Cfg cfg = Cfg.singleton();
        // Cfg is a singleton shared by every test in this JVM, so its map is cleared and only the
        // keys prepare_env reads are set.
        cfg.cfgmap.clear();
        cfg.setProperty("picolan.vncserver.run", "Y");
        cfg.setProperty("picolan.vncserver.cmd", "embed");
        cfg.setProperty("picolan.gwbase.password", "1234");
        File ini = new File(System.getProperty("java.io.tmpdir"), "ultravnc.ini");
        // Deleting the ini first ensures the file read below was written by this call.
        ini.delete();
        // the placeholder server extracted beside it can't be executed here
        assertThrows(IOException.class, env::prepare_env);
        String text = Files.readString(ini.toPath());
        // path= must name the ini's own directory, the temporary directory, and both passwd lines
        // must hold the encoded gwbase password.
        assertTrue(text.contains("path=" + ini.getParent() + "\n"), text);
        assertTrue(text.contains("\npaeaqw=ZJ0D5B10B0VB650792\nhfaubd4=WK0A2J21E5WK583930\n"), text);
    }

    @Test
    void vncserver_cmd_runs_while_connected_and_ends_at_disconnect() throws Exception {
        try (TestHosts hosts = new TestHosts()) {
            int gw = freePort(), cport = freePort();
            hosts.gateway(gw);
            // The sleep 300 command keeps running until it is ended, so its death after /quit
            // shows that the instance ends the server at disconnect.
            Process p = hosts.picolan(cport, "-gwhost", "gw:gwpass@localhost:" + gw, "-gwbase", freePort() + ":secret",
                    "-vncserver", "sleep 300");
            await(() -> p.descendants().anyMatch(h -> h.info().command().orElse("").endsWith("sleep")));
            // The first descendant of the instance is taken as the server process to watch.
            ProcessHandle vncserver = p.descendants().findFirst().get();
            assertEquals("200 OK\n", http("GET", cport, "/quit", "secret"));
            await(() -> !vncserver.isAlive());
        }
    }

    @Test
    void vncviewer_cmd_gets_the_password_and_the_vnc_import(@TempDir Path dir) throws Exception {
        Path viewer = dir.resolve("viewer.sh"), out = dir.resolve("args");
        // The script writes its arguments to the args file, so the test can see exactly how the
        // viewer was called.
        Files.writeString(viewer, "#!/bin/sh\necho \"$@\" > " + out + "\n");
        viewer.toFile().setExecutable(true);
        try (TestHosts hosts = new TestHosts()) {
            int gw = freePort(), local = freePort();
            hosts.gateway(gw);
            hosts.picolan(freePort(), "-gwhost", "gw:gwpass@localhost:" + gw, "-gwbase", freePort() + ":secret",
                    "-import", "vnc", local + ":localhost:" + freePort(), "-vncviewer", viewer.toString());
            // Expects /password with the gwbase password in quotes, then localhost and the local
            // port of the vnc import.
            await(() -> Files.exists(out) && Files.readString(out).equals("/password \"secret\" localhost:" + local + "\n"));
        }
    }
}
