/*
 * Feeds command lines to the shared Cfg singleton, clearing its map before each test, and checks
 * the boolean answer and the properties left behind. false asks for the usage: -help, an unknown
 * option, or -nogui without both -gwhost and -gwbase. Malformed values throw instead of returning
 * false. The main test traces each option to its keys and shows that later options overwrite what
 * an earlier -cfg file set.
 */
package mm.picolan.uty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command line, read by Cfg.init_by_cmdline as Run reads it. */
class CfgTest {
    Cfg cfg = Cfg.singleton();

    @BeforeEach
    void clear() {
        // The singleton keeps its map between tests, so each test starts from an empty map.
        cfg.cfgmap.clear();
    }

    boolean cmdline(String... args) throws Exception {
        return cfg.init_by_cmdline(args);
    }

    @Test
    void help_unknown_option_or_missing_gateway_ask_for_the_usage() throws Exception {
        assertFalse(cmdline("-help"));
        // Everything else is valid, so the trailing -bogus alone makes the answer false.
        assertFalse(cmdline("-nogui", "-gwhost", "u:p@h:22", "-gwbase", "7400:pw", "-bogus"));
        assertFalse(cmdline("-nogui", "-gwbase", "7400:pw"));
        assertFalse(cmdline("-nogui", "-gwhost", "u:p@h:22"));
        // with the GUI the missing passwords are asked for
        assertTrue(cmdline());
        // ? marks a password that the GUI still has to ask for.
        assertEquals("?", cfg.getProperty("picolan.gwhost.password"));
        assertEquals("?", cfg.getProperty("picolan.gwbase.password"));
    }

    @Test
    void options_land_in_the_config(@TempDir Path dir) throws Exception {
        Path props = dir.resolve("picolan.properties");
        Files.writeString(props, "picolan.watchdog.secs=60\npicolan.gwbase.password=fromfile\nother.key=1\n");
        // The password p@ss keeps its @, so user root, password p@ss and host gw.example are taken
        // apart at the last @ and the first colon. An export value such as 8080:intranet:80 gives
        // gwport, host and port.
        assertTrue(cmdline("-nogui", "-cport", "7310", "-gwhost", "root:p@ss@gw.example:2222", "-gwpkey", "id.pkey",
                "-cfg", props.toString(), "-gwbase", "7400:secret", "-export", "web", "8080:intranet:80", "-exportdefault",
                "-import", "psql", "5432:localhost:5432", "-importall", "pc", "-vncserver", "embed", "-vncviewer", "viewer",
                "-setcfg", "picolan.watchdog.secs", "5"));
        assertEquals(7310, cfg.picolan_cport());
        // -nogui is stored as picolan.gui.yn N.
        assertEquals("N", cfg.getProperty("picolan.gui.yn"));
        assertEquals("root p@ss gw.example 2222 id.pkey", String.join(" ", cfg.getProperty("picolan.gwhost.user"),
                cfg.getProperty("picolan.gwhost.password"), cfg.getProperty("picolan.gwhost.name"),
                cfg.getProperty("picolan.gwhost.port"), cfg.getProperty("picolan.gwhost.pkey.path")));
        // -gwbase after -cfg overwrites the file's password, -setcfg after it the watchdog
        assertEquals("7400 secret", cfg.getProperty("picolan.gwbase.port") + " " + cfg.getProperty("picolan.gwbase.password"));
        // -setcfg comes after -cfg, so 5 replaces the file's 60.
        assertEquals(5, cfg.intProperty("picolan.watchdog.secs"));
        // Keys that no option sets keep their values from the file.
        assertEquals("1", cfg.getProperty("other.key"));
        assertEquals("web 8080 intranet 80", String.join(" ", cfg.getProperty("picolan.export.web.alias"),
                cfg.getProperty("picolan.export.web.gwport"), cfg.getProperty("picolan.export.web.host"),
                cfg.getProperty("picolan.export.web.port")));
        assertTrue(cfg.isProperty("picolan.exportdefault"));
        // An import value such as 5432:localhost:5432 gives localport, host and port.
        assertEquals("psql 5432 localhost 5432", String.join(" ", cfg.getProperty("picolan.import.psql.alias"),
                cfg.getProperty("picolan.import.psql.localport"), cfg.getProperty("picolan.import.psql.host"),
                cfg.getProperty("picolan.import.psql.port")));
        assertTrue(cfg.isProperty("picolan.importall.run"));
        assertEquals("pc", cfg.getProperty("picolan.importall.map"));
        assertTrue(cfg.isProperty("picolan.vncserver.run"));
        assertEquals("embed", cfg.getProperty("picolan.vncserver.cmd"));
        assertTrue(cfg.isProperty("picolan.vncviewer.run"));
        assertEquals("viewer", cfg.getProperty("picolan.vncviewer.cmd"));
    }

    @Test
    void N_turns_importall_and_vnc_off() throws Exception {
        // A lower-case n turns importall off just as N turns off both VNC options.
        assertTrue(cmdline("-nogui", "-gwhost", "u:p@h:22", "-gwbase", "7400:pw", "-importall", "n", "-vncserver", "N", "-vncviewer", "N"));
        assertFalse(cfg.isProperty("picolan.importall.run"));
        assertFalse(cfg.isProperty("picolan.vncserver.run"));
        assertFalse(cfg.isProperty("picolan.vncviewer.run"));
    }

    @Test
    void malformed_values_throw() {
        // The cases are a non-numeric port, an import with no port, a gwhost with no @ or port,
        // and a cfg file that can't be read.
        assertThrows(Exception.class, () -> cmdline("-export", "web", "x:intranet:80"));
        assertThrows(Exception.class, () -> cmdline("-import", "psql", "5432:localhost"));
        assertThrows(Exception.class, () -> cmdline("-gwhost", "nohost"));
        assertThrows(Exception.class, () -> cmdline("-cfg", "/nonexistent/picolan.properties"));
    }
}
