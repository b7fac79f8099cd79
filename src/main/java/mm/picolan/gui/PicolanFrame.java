/*
 * The application's main frame stays hidden. When the platform supports a system tray, it places
 * an icon there with a popup menu and handles the menu's actions. The menu opens the local help
 * page in a browser, restarts the SSH connection, launches a VNC viewer after confirmation, shows
 * about and usage text, or asks to quit. msg_notify, from InternalMsg, switches the tray image to
 * the "on" image for "up" and to the "off" image for "down". The icon starts with the "off" image.
 */
package mm.picolan.gui;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import mm.picolan.biz.PrepareEnvironment;
import mm.picolan.biz.SshManager;
import mm.picolan.uty.Cfg;
import mm.picolan.uty.I18n;
import mm.picolan.uty.InternalMsg;

public final class PicolanFrame extends JFrame implements ActionListener, InternalMsg {
  private static Logger log=Logger.getLogger(PicolanFrame.class.getName());

  public PicolanFrame() throws Exception { build(); }

  private boolean hasTray=false;
  private Image image_on=null;
  private Image image_off=null;
  private void build() throws Exception {
    this.setTitle(Cfg.PICOLAN_VERSION);
    // Closing the window does nothing; quitting goes only through the tray menu's exit item.
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    image_on=new ImageIcon(getClass().getClassLoader().getResource("res/picolan16.png")).getImage();
    image_off=new ImageIcon(getClass().getClassLoader().getResource("res/picolan-off16.png")).getImage();
    this.setIconImage(image_on);

    // provo a mettere il bottone nella system tray
    hasTray=addTray_ifn();
  }
  /**
   * Returns false without creating trayIcon when the tray is unsupported; trayIcon then stays
   * null, which msg_notify checks before use.
   */
  private boolean addTray_ifn() throws Exception {
    if (!SystemTray.isSupported()) return false;
    SystemTray systemTray=SystemTray.getSystemTray();
    trayIcon=new TrayIcon(image_off ,Cfg.PICOLAN_VERSION,build_popup());
    trayIcon.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) { 
        try {
          // A double-click opens the same local help URL as the Console item; any failure is
          // silently ignored.
          if (e.getClickCount()==2) {
            String url="http://localhost:"+Cfg.singleton().picolan_cport()+"/help";
            Desktop.getDesktop().browse(new URI(url));
          }
        } catch (Exception ee) {}
      }
    });
    systemTray.add(trayIcon);
    this.setVisible(false);
    return true;
  }
  TrayIcon trayIcon=null;
  MenuItem menu_about,menu_console,menu_restart,menu_vnc,menu_exit,menu_usage;
  private PopupMenu build_popup() {
    PopupMenu popup = new PopupMenu();
    popup.add(menu_console=new MenuItem(I18n.s("Console"))); menu_console.addActionListener(this);
    popup.add(menu_restart=new MenuItem(I18n.s("Riconnetti"))); menu_restart.addActionListener(this);
    popup.add(menu_vnc=new MenuItem(I18n.s("Vnc viewer"))); menu_vnc.addActionListener(this);
    popup.addSeparator();
    popup.add(menu_about=new MenuItem(I18n.s("About"))); menu_about.addActionListener(this);
    popup.add(menu_usage=new MenuItem(I18n.s("Usage"))); menu_usage.addActionListener(this);
    popup.addSeparator();
    popup.add(menu_exit=new MenuItem(I18n.s("Esci"))); menu_exit.addActionListener(this);
    return popup;
  }

  /* --------------------------------------
   * gestione eventi - exit
   */
  private void ask_quit_esrv() {  
     // Only a Yes answer disconnects SSH; any other answer leaves everything running.
     if (JOptionPane.showConfirmDialog(this,
       "<html>"+I18n.s("Sei sicuro di chiudere l'applicazione?")+"<br/><br/>",Cfg.PICOLAN_VERSION,
         JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE)==JOptionPane.YES_OPTION)
     {
       SshManager.singleSsh().ssh_disconnect_ifn(true);
     }
  }
  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      if ( e.getSource().equals(menu_exit) ) {
        ask_quit_esrv();
      } 
      else if ( e.getSource().equals(menu_console) ) {
        String url="http://localhost:"+Cfg.singleton().picolan_cport()+"/help";
        Desktop.getDesktop().browse(new URI(url));
      } 
      else if ( e.getSource().equals(menu_restart) ) {
        SshManager.singleSsh().restart();
      } 
      else if ( e.getSource().equals(menu_vnc) ) {
        Cfg cfg=Cfg.singleton();
        // An empty vnc alias means no VNC service was imported, so an information message is shown
        // instead of the viewer.
        if (!cfg.getProperty("picolan.import.vnc.alias","").equals("")) {
          // The confirmation shows the local port and the base password the user will need in the
          // viewer.
          if (JOptionPane.showConfirmDialog(this,
            "<html>"+I18n.s("Eseguo vncviewer?")+"<br/><br/>localhost:"+cfg.getProperty("picolan.import.vnc.localport")
            +"<br/>password: "+cfg.getProperty("picolan.gwbase.password"),
              Cfg.PICOLAN_VERSION, JOptionPane.YES_NO_OPTION,JOptionPane.WARNING_MESSAGE)==JOptionPane.YES_OPTION)
            PrepareEnvironment.singleEnv().run_vncviewer();
        }
        else {
          JOptionPane.showMessageDialog(this,I18n.s("non trovo nessun servizio vnc standard"),
            Cfg.PICOLAN_VERSION,JOptionPane.INFORMATION_MESSAGE);
        }
      } 
      else if (e.getSource().equals(menu_about)) {
        JOptionPane.showMessageDialog(this,"<html>"+Cfg.PICOLAN_DESC+"<br/><br/>"+Cfg.COPYRIGHT,
          Cfg.PICOLAN_VERSION,JOptionPane.INFORMATION_MESSAGE);
      }
      else if (e.getSource().equals(menu_usage)) {
        // The usage text goes into a read-only 9x80 text area inside a scroll pane, so long text
        // can be scrolled.
        JTextArea txt=new JTextArea(9,80);
        txt.setText(Cfg.USAGE);
        txt.setEditable(false);
        JOptionPane.showMessageDialog(this,new JScrollPane(txt),Cfg.PICOLAN_VERSION,JOptionPane.INFORMATION_MESSAGE);
      }

    } catch (Exception exc) { GuiUtils.showException(this,exc); }
  }

  /**
   * aggiorna l'icona della system tray in base allo stato
   */
  @Override
  public void msg_notify(String code, String msg) {
    // Any exception here is shown to the user and not passed back to the caller.
    try {
      log.fine("msg_notify(code="+code+",msg="+msg+")");
      // Does nothing when code is null or no tray icon exists; codes other than "up" and "down"
      // leave the icon as it is.
      if (code!=null && trayIcon!=null) {
        if (code=="up") trayIcon.setImage(image_on);
        else if (code=="down") trayIcon.setImage(image_off);
      }
    } catch (Exception e) { GuiUtils.showException(this,e); }
  }

}
