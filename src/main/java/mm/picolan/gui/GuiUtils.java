package mm.picolan.gui;

import java.awt.Component;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import mm.picolan.uty.Cfg;

/** Utility comuni della gui */
public final class GuiUtils {
  private static Logger log=Logger.getLogger(GuiUtils.class.getName());

  /** look and feel del sistema operativo */
  public static void setNativeLookAndFeel() throws Exception {
    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
  }

  /** registra l'eccezione e la mostra all'utente */
  public static void showException(Component parent, Exception exc) {
    log.log(Level.WARNING, "exception", exc);
    JOptionPane.showMessageDialog(parent,""+exc,Cfg.PICOLAN_VERSION,JOptionPane.WARNING_MESSAGE);
  }
}
