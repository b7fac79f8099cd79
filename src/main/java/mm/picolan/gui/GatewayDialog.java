/*
 * A modal dialog collects the SSH gateway host, port, user and password. gateway_dialog fills the
 * fields from Cfg and blocks on the modal setVisible until the dialog hides, then returns
 * btn_return. Connect runs setting_config, which writes every non-empty field into Cfg, reports
 * all missing values at once and then tries an SSH connection through SshManager. Only a
 * successful attempt hides the dialog with true; Exit or Escape hides it with false.
 */
package mm.picolan.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import mm.picolan.biz.SshManager;
import mm.picolan.uty.Cfg;
import mm.picolan.uty.I18n;

public final class GatewayDialog extends JDialog implements ActionListener {
  private static Logger log=Logger.getLogger(GatewayDialog.class.getName());

  JButton jButtonOk;
  JButton jButtonCancel;
  JTextField jText_gwhost_name;
  JTextField jText_gwhost_port;
  JTextField jText_gwhost_user;
  /**
   * A password field masks what is typed, and its text is read as a char array in setting_config.
   */
  JPasswordField jText_gwhost_password;

  public GatewayDialog(JFrame frame) throws Exception {
    super(frame, true);
    build_dialog();
    this.setLocationRelativeTo(frame);
  }
  private void build_dialog() throws Exception {
    log.fine("build_dialog");

    this.setTitle(Cfg.PICOLAN_VERSION);
    // Closing the window hides it without setting btn_return, so gateway_dialog returns its last
    // value.
    this.setDefaultCloseOperation(HIDE_ON_CLOSE);
    this.setIconImage(new ImageIcon(getClass().getClassLoader().getResource("res/picolan16.png")).getImage());
    this.getContentPane().setLayout(new BorderLayout());

    JTabbedPane jTabbed=new JTabbedPane(JTabbedPane.TOP);
    jTabbed.addTab(I18n.s("SSH gateway"),null,build_gateway());
    this.getContentPane().add(jTabbed,BorderLayout.CENTER);

    // default button e escape
    this.getRootPane().setDefaultButton(jButtonOk);
    // Escape clicks the Exit button, which leads to the same hide-and-false path as a mouse click.
    this.getRootPane().getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(
      javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), "escape");
    this.getRootPane().getActionMap().put("escape", new javax.swing.AbstractAction() { 
      public void actionPerformed(java.awt.event.ActionEvent e) {
        jButtonCancel.doClick();
      }
    });
  }

  private JPanel build_gateway() throws Exception {
    log.fine("build_gateway");

    JPanel panel=new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS)); 
    panel.setBorder(new EmptyBorder(10,20,10,20));

    panel.add(new JLabel(I18n.s("server SSH")));
    jText_gwhost_name=new JTextField(20);
    jText_gwhost_name.addFocusListener(FocusSelectAllAdapter.singleton);
    panel.add(jText_gwhost_name);

    panel.add(new JLabel(I18n.s("porta")));
    jText_gwhost_port=new JTextField(20);
    jText_gwhost_port.addFocusListener(FocusSelectAllAdapter.singleton);
    panel.add(jText_gwhost_port);

    panel.add(new JLabel(I18n.s("nome utente")));
    jText_gwhost_user=new JTextField(20);
    jText_gwhost_user.addFocusListener(FocusSelectAllAdapter.singleton);
    panel.add(jText_gwhost_user);

    panel.add(new JLabel(I18n.s("password")));
    jText_gwhost_password=new JPasswordField(20);
    jText_gwhost_password.addFocusListener(FocusSelectAllAdapter.singleton);
    panel.add(jText_gwhost_password);

    panel.add(Box.createVerticalStrut(20));
    JPanel pbtn=new JPanel();
    panel.add(pbtn);
    jButtonOk=new JButton(I18n.s("Connetti"));
    jButtonOk.setDefaultCapable(true);
    jButtonOk.addActionListener(this);
    pbtn.add(jButtonOk);
    jButtonCancel=new JButton(I18n.s("Esci"));
    jButtonCancel.addActionListener(this);
    pbtn.add(jButtonCancel);

    return panel;
  }

  /**
   * Fills the fields, shows the modal dialog and returns true only after a successful connection
   * test.
   */
  public boolean gateway_dialog() throws Exception {
    log.fine("gateway_dialog");
    Cfg cfg=Cfg.singleton();

    jText_gwhost_name.setText(cfg.getProperty("picolan.gwhost.name",""));
    // The port defaults to "22" when Cfg has none.
    jText_gwhost_port.setText(cfg.getProperty("picolan.gwhost.port","22"));
    jText_gwhost_user.setText(cfg.getProperty("picolan.gwhost.user",""));
    // A stored "?" counts as no password, so the field starts empty.
    String pwd=cfg.getProperty("picolan.gwhost.password","?");
    if (pwd.equals("?")) pwd="";
    jText_gwhost_password.setText(pwd);
    // Focus is requested on the password field, the value most often missing.
    jText_gwhost_password.grabFocus();

    pack();
    setVisible(true);

    return btn_return;
  }

  /**
   * Gestione Pannello Configurazione
   */
  boolean btn_return;
  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      if ( e.getSource().equals(jButtonOk) ) {
        // gestione ssh gw default
        if (setting_config()) {
          setVisible(false);
          btn_return=true;
        }
      }
      else if (e.getSource().equals(jButtonCancel)) {
        setVisible(false);
        btn_return=false;
      }
    } catch (Exception exc) { GuiUtils.showException(this,exc); }
  }

  private boolean setting_config() throws Exception {
    log.fine("setting_config");
    Cfg cfg=Cfg.singleton();
    ArrayList errori=new ArrayList();

    // controllo parametri
    String name=jText_gwhost_name.getText().trim();
    // Each valid field is written to Cfg straight away, so a failed attempt can still change the
    // stored values of the other fields.
    if (name.equals(""))
    { errori.add(I18n.s("indicare il nome del server")); }
    else
    { cfg.setProperty("picolan.gwhost.name",name); }

    String port=jText_gwhost_port.getText().trim();
    // Only digits are accepted, with no range check; "2222" passes and "22a" or an empty field
    // fails.
    if (port.equals("") || port.matches(".*\\D.*"))
    { errori.add(I18n.s("indicare la porta ssh del server")); }
    else
    { cfg.setProperty("picolan.gwhost.port",port); }

    String user=jText_gwhost_user.getText().trim();
    if (user.equals(""))
    { errori.add(I18n.s("indicare il nome utente")); }
    else
    { cfg.setProperty("picolan.gwhost.user",user); }


    // The char array is turned into a String and trimmed, so leading and trailing spaces are never
    // stored.
    String password=(new String(jText_gwhost_password.getPassword())).trim();
    if (password.equals(""))
    { errori.add(I18n.s("indicare la password ssh")); }
    else
    { cfg.setProperty("picolan.gwhost.password",password); }

    // All messages are shown in one warning, and no connection is tried while any field is
    // missing.
    if (errori.size()>0) {
      String msg="";
      for (Iterator i=errori.iterator(); i.hasNext();) {
        String s=(String)i.next();
        msg+=s+"\n";
      }
      JOptionPane.showMessageDialog(this,msg,Cfg.PICOLAN_VERSION,JOptionPane.WARNING_MESSAGE);
      return false;
    }

    // controllo connessione
    try {
      // The connection test runs only after all fields are valid; the connection is closed again
      // at once, and only success lets the dialog close.
      SshManager.singleSsh().try_ssh_connection();
      SshManager.singleSsh().ssh_disconnect_ifn(false);
    } catch (Exception e) {
      // The exception's text is shown as it is, and false keeps the dialog open for corrections.
      JOptionPane.showMessageDialog(this,""+e,Cfg.PICOLAN_VERSION,JOptionPane.WARNING_MESSAGE);
      return false;
    }
    
    return true;
  }
}
