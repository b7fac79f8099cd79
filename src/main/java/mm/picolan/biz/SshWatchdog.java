package mm.picolan.biz;

import java.util.logging.Level;
import java.util.logging.Logger;

import mm.picolan.uty.Cfg;

final public class SshWatchdog implements Runnable
{
    static private Logger log = Logger.getLogger(SshWatchdog.class.getName());
    boolean running = true;

    public void run()
    {
        Cfg cfg = Cfg.singleton();
        int TIME_OUT_MILLI = cfg.intProperty("picolan.watchdog.secs", 9*60) * 1000; 
        
        while(running) {
            
            try {
                log.fine("sleep "+TIME_OUT_MILLI+" ms");
                Thread.sleep(TIME_OUT_MILLI);
            } catch(Exception e) {
                log.log(Level.SEVERE, "boh", e);
            }
            
            try {
                if( !SshManager.singleSsh().isSshConnected() ) 
                {
                    SshManager.singleSsh().restart();
                }
            } catch(Exception e) {
                log.log(Level.SEVERE, "aia", e);
            }
        }
    } 
}
