package mm.picolan;

import java.util.logging.Level;
import java.util.logging.Logger;

import mm.picolan.biz.SshManager;
import mm.picolan.biz.SshWatchdog;
import mm.picolan.gui.DeportDialog;
import mm.picolan.gui.GatewayDialog;
import mm.picolan.gui.GuiUtils;
import mm.picolan.gui.PicolanFrame;
import mm.picolan.uty.Cfg;
import mm.picolan.web.PicolanAuthenticator;
import mm.picolan.web.PicolanWebApp;
import mm.picolan.web.WebApp;

final public class Run 
{
    static private Logger log = Logger.getLogger(Run.class.getName());	

    public static void main(String[] args) 
    {
        try {
            System.out.println("\n" + Cfg.COPYRIGHT + "\n"); 
        
                Cfg cfg = Cfg.singleton();
                boolean gui = cfg.init_by_cmdline(args);
                if(!gui) {
                    System.out.println(Cfg.USAGE); 
                    System.exit(1); 
                }
            
                System.out.println("- run webserver on http://localhost:" + Cfg.singleton().picolan_cport());
                WebApp.startWebApp( Cfg.singleton().picolan_cport(), new PicolanWebApp(), new PicolanAuthenticator("picolan realm") );
            
                if(cfg.isProperty("picolan.gui.yn")) {
                    GuiUtils.setNativeLookAndFeel();
                
                    PicolanFrame frame = new PicolanFrame();
                    SshManager.singleSsh().add_msg_notify(frame);
                
                    if(cfg.getProperty("picolan.gwhost.password", "?").equals("?")) {
                        gui = new GatewayDialog(null).gateway_dialog();
                        if(gui==false) System.exit(1);                
                    }
                    if(cfg.getProperty("picolan.gwbase.password", "?").equals("?")) {
                        gui = new DeportDialog(null).deport_dialog(true);
                        if(gui==false) System.exit(1);
                    }
                }

                try {
                SshManager.singleSsh().connect_by_ssh();
                } catch(Exception e) {
                    System.err.println("Unable to connect exc=" + e);
                    log.warning("Unable to connect exc="+e);
                }
            
                Thread T = new Thread( new SshWatchdog() );
                T.start();            
            
            System.out.println("\nReady\n");
            
        } catch(Exception e) {
            log.log(Level.SEVERE, "failure", e);	
            e.printStackTrace();
            System.err.println("Exit "+e);
            System.exit(1);    
        }
    }
}
