/*
 * A modal two-tab dialog collects a base port and a password, either to ask for assistance on the
 * first tab or to offer it on the second. The first tab can also choose to run a VNC server. The
 * second tab can choose to run a VNC viewer and how published ports are imported. deport_dialog
 * fills both tabs from the shared Cfg and then blocks on the modal setVisible until
 * actionPerformed hides the dialog. actionPerformed validates through setting_config, writes Cfg
 * properties and stores the outcome in btn_return, which deport_dialog then returns. The build
 * methods create the fields, so they must run before deport_dialog writes into them.
 */
package mm.picolan.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import mm.picolan.uty.Cfg;
import mm.picolan.uty.I18n;

public final class DeportDialog extends JDialog implements ActionListener {
  private static Logger log=Logger.getLogger(DeportDialog.class.getName());

  /**
   * Fields of the request tab; actionPerformed compares event sources against these buttons.
   */
  JButton jButton_pc_ok;
  JButton jButton_pc_cancel;
  JTextField jText_pc_base;
  JTextField jText_pc_password;
  JCheckBox jCheck_pc_vnc;

  /**
   * Fields of the offer tab; the radio buttons below choose the import mapping.
   */
  JButton jButton_op_ok;
  JButton jButton_op_cancel;
  JTextField jText_op_base;
  JTextField jText_op_password;
  JCheckBox jCheck_op_vncviewer;
  /**
   * The three radios share one ButtonGroup, so at most one is selected; the gateway mapping is
   * selected at start.
   */
  JRadioButton jRadio_N;
  JRadioButton jRadio_gw;
  JRadioButton jRadio_pc;

  /**
   * Passing true to the JDialog constructor makes the dialog modal, which lets deport_dialog block
   * until a button hides it.
   */
  public DeportDialog(JFrame frame) throws Exception {
    super(frame, true);
    build_dialog();
    this.setLocationRelativeTo(frame);
  }
  private void build_dialog() throws Exception {
    log.fine("build_dialog");

    this.setTitle(Cfg.PICOLAN_VERSION);
    // Closing the window only hides it and leaves btn_return untouched, so deport_dialog returns
    // whatever value it last held.
    this.setDefaultCloseOperation(HIDE_ON_CLOSE);
    this.setIconImage(new ImageIcon(getClass().getClassLoader().getResource("res/picolan16.png")).getImage());
    this.getContentPane().setLayout(new BorderLayout());

    JTabbedPane jTabbed=new JTabbedPane(JTabbedPane.TOP);
    jTabbed.addTab(I18n.s("Postazione"),null,build_pc());
    jTabbed.addTab(I18n.s("Operatore"),null,build_op());
    this.getContentPane().add(jTabbed,BorderLayout.CENTER);

    // default button e escape
    this.getRootPane().setDefaultButton(jButton_pc_ok);
    // Enter triggers the request tab's OK button, whichever tab is shown. Escape clicks the
    // request tab's cancel button, and both cancel buttons share one branch in actionPerformed, so
    // Escape cancels from either tab.
    this.getRootPane().getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(
      javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), "escape");
    this.getRootPane().getActionMap().put("escape", new javax.swing.AbstractAction() { 
      public void actionPerformed(java.awt.event.ActionEvent e) {
        // doClick sends the event through actionPerformed just as a mouse click would.
        jButton_pc_cancel.doClick();
      }
    });
  }

  private JPanel build_pc() throws Exception {
    log.fine("build_pc");

    JPanel panel=new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS)); 
    panel.setBorder(new EmptyBorder(10,20,10,20));

    panel.add(new JLabel(I18n.s("porta base")));
    jText_pc_base=new JTextField(20);
    jText_pc_base.addFocusListener(FocusSelectAllAdapter.singleton);
    panel.add(jText_pc_base);

    panel.add(new JLabel(I18n.s("password")));
    jText_pc_password=new JTextField(20);
    jText_pc_password.addFocusListener(FocusSelectAllAdapter.singleton);
    panel.add(jText_pc_password);

    panel.add(new JLabel(I18n.s("vnc")));
    // Starts checked; deport_dialog unchecks and disables it when Cfg does not enable the VNC
    // server.
    jCheck_pc_vnc=new JCheckBox(I18n.s("esegui vnc server"),true);
    panel.add(jCheck_pc_vnc);

    panel.add(Box.createVerticalStrut(20));
    JPanel pbtn=new JPanel();
    panel.add(pbtn);
    jButton_pc_ok=new JButton(I18n.s("Richiedi assistenza"));
    jButton_pc_ok.setDefaultCapable(true);
    jButton_pc_ok.addActionListener(this);
    pbtn.add(jButton_pc_ok);
    jButton_pc_cancel=new JButton(I18n.s("Annulla"));
    jButton_pc_cancel.addActionListener(this);
    pbtn.add(jButton_pc_cancel);

    return panel;
  }
  private JPanel build_op() throws Exception {
    log.fine("build_op");

    JPanel panel=new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS)); 
    panel.setBorder(new EmptyBorder(10,20,10,20));

    panel.add(new JLabel(I18n.s("base")));
    jText_op_base=new JTextField(20);
    jText_op_base.addFocusListener(FocusSelectAllAdapter.singleton);
    panel.add(jText_op_base);

    panel.add(new JLabel(I18n.s("password")));
    jText_op_password=new JTextField(20);
    jText_op_password.addFocusListener(FocusSelectAllAdapter.singleton);
    panel.add(jText_op_password);

    panel.add(new JLabel(I18n.s("vnc")));
    jCheck_op_vncviewer=new JCheckBox(I18n.s("esegui vncviewer"),true);
    panel.add(jCheck_op_vncviewer);

    panel.add(new JLabel(I18n.s("importa automaticamente le porte pubblicate")));
    JPanel pradio=new JPanel();
    // Each radio is assigned to its field inside add, so actionPerformed can read it later.
    pradio.add(jRadio_N=new JRadioButton(I18n.s("no"),false));
    pradio.add(jRadio_gw=new JRadioButton(I18n.s("usa la mappatura del gw"),true));
    pradio.add(jRadio_pc=new JRadioButton(I18n.s("usa la mappatura del pc"),false));
    panel.add(pradio);
    ButtonGroup pbg=new ButtonGroup();
    pbg.add(jRadio_N); pbg.add(jRadio_gw); pbg.add(jRadio_pc);

    panel.add(Box.createVerticalStrut(20));
    JPanel pbtn=new JPanel();
    panel.add(pbtn);
    jButton_op_ok=new JButton(I18n.s("Offri assistenza"));
    jButton_op_ok.setDefaultCapable(true);
    jButton_op_ok.addActionListener(this);
    pbtn.add(jButton_op_ok);
    jButton_op_cancel=new JButton(I18n.s("Annulla"));
    jButton_op_cancel.addActionListener(this);
    pbtn.add(jButton_op_cancel);

    return panel;
  }

  /**
   * Proposes the stored base port and password, or generated ones, to both tabs. It shows the
   * dialog and returns true only if an OK button passed validation.
   */
  public boolean deport_dialog(boolean request) throws Exception {
    log.fine("gateway_dialog");
    Cfg cfg=Cfg.singleton();
    Random r=new SecureRandom();

    int rport=0;
    // A failing intProperty is ignored and leaves 0, which the next line replaces with a random
    // port.
    try { rport=cfg.intProperty("picolan.gwbase.port",0); } catch (Exception e) { } 
    // nextInt(40000) yields 0..39999, so the port lies in 10000..49999, inside the range
    // setting_config accepts; a draw of 123 gives 10123.
    if (rport<=0) rport=10000+r.nextInt(40000);
    String pwd=cfg.getProperty("picolan.gwbase.password","");
    // Empty or "?" counts as unset. The generated password is 8 random hex digits, as many
    // characters as the VNC password format keeps.
    if (pwd.equals("") || pwd.equals("?")) pwd=String.format("%08x",r.nextInt());

    // Both tabs receive the same values, so whichever tab is confirmed starts from identical
    // defaults.
    jText_pc_base.setText(""+rport);
    jText_pc_password.setText(""+pwd);
    jText_op_base.setText(""+rport);
    jText_op_password.setText(""+pwd);

    // When Cfg does not report the run property, the checkbox is forced off and disabled, so
    // actionPerformed will store "N".
    if (!Cfg.singleton().isProperty("picolan.vncserver.run"))
    { jCheck_pc_vnc.setSelected(false); jCheck_pc_vnc.setEnabled(false); }
    if (!Cfg.singleton().isProperty("picolan.vncviewer.run"))
    { jCheck_op_vncviewer.setSelected(false); jCheck_op_vncviewer.setEnabled(false); }

    // pack sizes the dialog to its components; setVisible blocks here, because the dialog is
    // modal, until actionPerformed hides it.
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
      if ( e.getSource().equals(jButton_pc_ok) ) {
        // On failed validation the dialog stays open and btn_return is not changed.
        if (setting_config(true)) {
          setVisible(false);
          // The request side runs the VNC server as the checkbox says, always turns the viewer off
          // and sets exportdefault to "Y".
          if (jCheck_pc_vnc.isSelected()) Cfg.singleton().setProperty("picolan.vncserver.run","Y");
          else Cfg.singleton().setProperty("picolan.vncserver.run","N");
          Cfg.singleton().setProperty("picolan.vncviewer.run","N");
          Cfg.singleton().setProperty("picolan.exportdefault","Y");
          btn_return=true;
        }
      }
      else if ( e.getSource().equals(jButton_op_ok) ) {
        if (setting_config(false)) {
          setVisible(false);
          // The offer side runs the viewer as the checkbox says and always turns the server off.
          if (jCheck_op_vncviewer.isSelected()) Cfg.singleton().setProperty("picolan.vncviewer.run","Y");
          else Cfg.singleton().setProperty("picolan.vncviewer.run","N");
          Cfg.singleton().setProperty("picolan.vncserver.run","N");
          // The gateway and PC radios enable importall with their mapping name; the "no" radio
          // disables it and leaves the stored map value as it was.
          if (jRadio_gw.isSelected())
          { Cfg.singleton().setProperty("picolan.importall.run","Y");
            Cfg.singleton().setProperty("picolan.importall.map","gw"); }
          else if (jRadio_pc.isSelected())
          { Cfg.singleton().setProperty("picolan.importall.run","Y");
            Cfg.singleton().setProperty("picolan.importall.map","pc"); }
          else
          { Cfg.singleton().setProperty("picolan.importall.run","N"); }
          btn_return=true;
        }
      }
      else if (e.getSource().equals(jButton_pc_cancel) || e.getSource().equals(jButton_op_cancel)) {
        // Cancel hides the dialog, which releases deport_dialog, and makes it return false.
        setVisible(false);
        btn_return=false;
      }
    } catch (Exception exc) { GuiUtils.showException(this,exc); }
  }

  /**
   * Reads the request tab when pc is true and the offer tab otherwise. Each valid value is written
   * to Cfg at once, even if another field fails, and all error texts are shown together.
   */
  private boolean setting_config(boolean pc) throws Exception {
    log.fine("setting_config");
    Cfg cfg=Cfg.singleton();
    ArrayList errori=new ArrayList();

    // controllo parametri
    String port=(pc?jText_pc_base:jText_op_base).getText().trim();
    // The pattern matches any non-digit character, so "12a", "-5" and "1 2" are rejected, and
    // "20000" is stored.
    if (port.equals("") || port.matches(".*\\D.*"))
    { errori.add(I18n.s("indicare la porta base numerica di connessione [10000-50000]")); }
    else
    { cfg.setProperty("picolan.gwbase.port",port); }
    // The range check reads the stored port back from Cfg, so a rejected field is checked against
    // the earlier stored value; entering "5000" is stored and then fails here.
    if (cfg.intProperty("picolan.gwbase.port",0)<10000 || cfg.intProperty("picolan.gwbase.port",0)>50000)
    { errori.add(I18n.s("indicare la porta base numerica di connessione [10000-50000]")); }

    String pwd=(pc?jText_pc_password:jText_op_password).getText().trim();
    if (pwd.equals("")) errori.add(I18n.s("indicare la password di connessione"));
    else cfg.setProperty("picolan.gwbase.password",pwd);

    // The messages are joined one per line into a single warning, and false keeps the dialog open.
    if (errori.size()>0) {
      String msg="";
      for (Iterator i=errori.iterator(); i.hasNext();) {
        String s=(String)i.next();
        msg+=s+"\n";
      }
      JOptionPane.showMessageDialog(this,msg,Cfg.PICOLAN_VERSION,JOptionPane.WARNING_MESSAGE);
      return false;
    }

    return true;
  }

}
