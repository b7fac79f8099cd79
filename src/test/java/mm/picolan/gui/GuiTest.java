/*
 * Drives the Swing dialogs and the tray icon as a user would, after skipping on a headless JVM and
 * resetting the shared Cfg. show opens each modal dialog on a background thread, so the test
 * thread stays free to fill fields and press buttons through click. Warning dialogs are found
 * among on-screen windows by showing, then read and dismissed. Results come back as the future's
 * Boolean and as values left in Cfg.
 */
package mm.picolan.gui;

import static mm.picolan.TestHosts.await;
import static mm.picolan.TestHosts.freePort;
import static mm.picolan.TestHosts.http;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import mm.picolan.Run;
import mm.picolan.TestHosts;
import mm.picolan.biz.SshManager;
import mm.picolan.uty.Cfg;

/** The dialogs and the tray, driven through their own buttons and fields (needs a display: xvfb-run). */
class GuiTest {
    /**
     * The shared Cfg singleton that the dialogs write their results into.
     */
    Cfg cfg = Cfg.singleton();

    @BeforeEach
    void gui() throws Exception {
        // assumeFalse skips each test, rather than failing it, when there is no display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        cfg.cfgmap.clear();
        // An empty command line puts back the GUI defaults before each test, such as ? for
        // passwords still to be asked.
        cfg.init_by_cmdline(new String[0]);
    }

    /** shows a modal dialog on its own thread, as Run does, once it is on screen */
    static <T> Future<T> show(JDialog d, Callable<T> shows) throws Exception {
        // The blocking modal call runs on the common pool; a checked exception is wrapped because
        // a Supplier cannot throw one.
        CompletableFuture<T> f = CompletableFuture.supplyAsync(() -> {
            try { return shows.call(); } catch (Exception e) { throw new RuntimeException(e); }
        });
        // Returns only when the dialog is visible, so the fields set afterwards belong to a live
        // dialog.
        await(d::isShowing);
        return f;
    }

    /** presses the button, then closes the warning it shows and returns its text, or null if none */
    static String click(JButton b, boolean warns) throws Exception {
        // invokeLater returns at once, so a modal warning opened by the click blocks only the
        // event thread, not the test.
        SwingUtilities.invokeLater(b::doClick);
        if (!warns) return null;
        // Matches the dialog JOptionPane.showMessageDialog opens, whose first content component is
        // the option pane.
        JDialog d = (JDialog) showing(w -> w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane);
        // The message is read before dispose; concatenating with an empty string turns a null
        // message into the text null.
        String message = "" + ((JOptionPane) d.getContentPane().getComponent(0)).getMessage();
        d.dispose(); // may empty the dialog
        return message;
    }

    /** waits for a window on screen that matches, and returns it */
    static Window showing(Predicate<Window> matches) throws Exception {
        // A one-element array lets the lambda store what it finds. If several windows match, the
        // last one in Window.getWindows order is kept.
        Window[] found = new Window[1];
        await(() -> {
            for (Window w : Window.getWindows()) if (w.isShowing() && matches.test(w)) found[0] = w;
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    void gateway_dialog_closes_only_after_a_test_connection() throws Exception {
        try (TestHosts hosts = new TestHosts()) {
            int gw = freePort();
            hosts.gateway(gw);
            // The first dialog is closed through its escape action and must answer false.
            GatewayDialog esc = new GatewayDialog(null);
            Future<Boolean> quit = show(esc, esc::gateway_dialog);
            SwingUtilities.invokeLater(() -> esc.getRootPane().getActionMap().get("escape").actionPerformed(null));
            assertFalse(quit.get(10, TimeUnit.SECONDS));
            GatewayDialog d = new GatewayDialog(null);
            Future<Boolean> ok = show(d, d::gateway_dialog);
            d.jText_gwhost_port.setText("" + gw);
            d.jText_gwhost_user.setText("gw");
            d.jText_gwhost_password.setText("gwpass");
            // The name is the only field left empty, so the warning names the server and nothing
            // is stored.
            assertEquals("indicare il nome del server\n", click(d.jButtonOk, true));
            assertNull(cfg.getProperty("picolan.gwhost.name"));
            d.jText_gwhost_name.setText("localhost");
            // 22x is not a number, so the port warning comes instead.
            d.jText_gwhost_port.setText("22x");
            assertEquals("indicare la porta ssh del server\n", click(d.jButtonOk, true));
            d.jText_gwhost_port.setText("" + gw);
            d.jText_gwhost_password.setText("wrong");
            // With a wrong password the dialog really tries to connect, shows the login failure,
            // and stays open.
            assertTrue(click(d.jButtonOk, true).contains("Auth fail"));
            assertTrue(d.isShowing());
            d.jText_gwhost_password.setText("gwpass");
            click(d.jButtonOk, false);
            // The right password closes the dialog with true and stores all four gateway values.
            assertTrue(ok.get(20, TimeUnit.SECONDS));
            assertEquals("localhost " + gw + " gw gwpass", String.join(" ", cfg.getProperty("picolan.gwhost.name"),
                    cfg.getProperty("picolan.gwhost.port"), cfg.getProperty("picolan.gwhost.user"), cfg.getProperty("picolan.gwhost.password")));
        }
    }

    @Test
    void deport_dialog_requests_assistance_and_checks_the_base_port() throws Exception {
        cfg.setProperty("picolan.vncserver.run", "Y");
        DeportDialog d = new DeportDialog(null);
        Future<Boolean> ok = show(d, () -> d.deport_dialog(true));
        // 9999 is below the 10000-50000 range named in the warning, so OK only warns and the
        // dialog stays open.
        d.jText_pc_base.setText("9999");
        assertEquals("indicare la porta base numerica di connessione [10000-50000]\n", click(d.jButton_pc_ok, true));
        assertTrue(d.isShowing());
        d.jText_pc_base.setText("12345");
        d.jText_pc_password.setText("pw");
        click(d.jButton_pc_ok, false);
        assertTrue(ok.get(10, TimeUnit.SECONDS));
        // Expects the fields' port and password, vncserver still Y, and vncviewer N and
        // exportdefault Y after deport_dialog(true).
        assertEquals("12345 pw Y N Y", String.join(" ", cfg.getProperty("picolan.gwbase.port"), cfg.getProperty("picolan.gwbase.password"),
                cfg.getProperty("picolan.vncserver.run"), cfg.getProperty("picolan.vncviewer.run"), cfg.getProperty("picolan.exportdefault")));
    }

    @Test
    void gui_start_asks_for_a_gwbase_password_given_as_question_mark() throws Exception {
        try (TestHosts hosts = new TestHosts()) {
            // freePort() % 40000 is in 0-39999, so base falls in 10000-49999, inside the range the
            // dialog accepts.
            int gw = freePort(), cport = freePort(), base = 10000 + freePort() % 40000;
            hosts.gateway(gw);
            // Run.main is started off the test thread because it waits on the modal dialog, which
            // opens prefilled since the gwbase password is ?.
            Future<Void> run = CompletableFuture.runAsync(() -> Run.main(new String[] {
                    "-cport", "" + cport, "-gwhost", "gw:gwpass@localhost:" + gw, "-gwbase", base + ":?" }));
            DeportDialog d = (DeportDialog) showing(w -> w instanceof DeportDialog);
            assertEquals("" + base, d.jText_pc_base.getText());
            String pw = d.jText_pc_password.getText();
            assertNotEquals("?", pw);
            assertEquals(8, pw.length(), pw); // as long as the VNC password format allows
            click(d.jButton_pc_ok, false);
            run.get(30, TimeUnit.SECONDS);
            // The generated password opens the console exported on the gateway side at base.
            assertEquals("200 OK", http("GET", TestHosts.GATEWAY_SIDE, base, "/version", pw).substring(0, 6));
            // Disconnects the SshManager singleton, which lives in this JVM and is not ended by
            // closing TestHosts.
            SshManager.singleSsh().ssh_disconnect_ifn(false);
        }
    }

    @Test
    void deport_dialog_offers_assistance_with_each_import_mode() throws Exception {
        cfg.setProperty("picolan.vncviewer.run", "Y");
        for (String mode : new String[] { "gw", "pc", "no" }) {
            DeportDialog d = new DeportDialog(null);
            Future<Boolean> ok = show(d, () -> d.deport_dialog(false));
            (mode.equals("gw") ? d.jRadio_gw : mode.equals("pc") ? d.jRadio_pc : d.jRadio_N).setSelected(true);
            click(d.jButton_op_ok, false);
            assertTrue(ok.get(10, TimeUnit.SECONDS));
            // gw and pc give importall run Y with that map. no gives run N, and the map then reads
            // pc.
            assertEquals(mode.equals("no") ? "N pc" : "Y " + mode, cfg.getProperty("picolan.importall.run") + " " + cfg.getProperty("picolan.importall.map"));
            // With vncviewer preset to Y, every mode leaves vncviewer Y and vncserver N.
            assertEquals("Y N", cfg.getProperty("picolan.vncviewer.run") + " " + cfg.getProperty("picolan.vncserver.run"));
        }
        DeportDialog d = new DeportDialog(null);
        Future<Boolean> cancel = show(d, () -> d.deport_dialog(false));
        // Cancel must answer false.
        click(d.jButton_op_cancel, false);
        assertFalse(cancel.get(10, TimeUnit.SECONDS));
    }

    @Test
    void tray_image_follows_the_ssh_state() throws Exception {
        PicolanFrame frame = new PicolanFrame();
        // Registering the frame lets send_msg_notify reach it. up swaps the tray image, and down
        // restores the very same Image object.
        SshManager.singleSsh().add_msg_notify(frame);
        assertTrue(SystemTray.isSupported(), "no system tray (trayer)");
        Image off = frame.trayIcon.getImage();
        SshManager.singleSsh().send_msg_notify("up", "ssh running");
        assertNotSame(off, frame.trayIcon.getImage());
        SshManager.singleSsh().send_msg_notify("down", "ssh not running");
        assertSame(off, frame.trayIcon.getImage());
        // Takes the icon off the system tray so it does not stay after the test.
        SystemTray.getSystemTray().remove(frame.trayIcon);
    }
}
