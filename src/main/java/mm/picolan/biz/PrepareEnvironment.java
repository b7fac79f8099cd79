package mm.picolan.biz;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.logging.Logger;

import mm.picolan.uty.Cfg;

import org.vnc.DesCipher;

public class PrepareEnvironment 
{
    static private Logger log = Logger.getLogger(PrepareEnvironment.class.getName());

    public static PrepareEnvironment singleEnv()
    {
        if(prepareEnvironment == null)
            prepareEnvironment=new PrepareEnvironment();
        return prepareEnvironment;
    }
    private PrepareEnvironment() { }
    private static PrepareEnvironment prepareEnvironment = null;
    
    
    public void prepare_env() throws Exception // called by start_listening before the port forwardings are set up
    {
        Cfg cfg = Cfg.singleton();
        
        if(cfg.isProperty("picolan.vncserver.run")) {
            String cmd = cfg.getProperty("picolan.vncserver.cmd");
            if(cmd.equals("embed")) {
                // extract vncserver and matching file from resource
                File f = extract_winvnc();
                extract_ultravnc_ini(f);
                cmd = f.getPath();
            }
            run_winvnc(cmd);
        }
    }
    
    public void after_env() throws Exception // called by start_listening after the port forwardings are set up
    {
        Cfg cfg = Cfg.singleton();
        
        if(cfg.isProperty("picolan.vncviewer.run")) {
            run_vncviewer();
        }
    }

    // ================================================================================================

    // throws SecurityException, IllegalArgumentException, IOException
    private File extract_winvnc() throws Exception 
    {
        log.info("extract_and_run_winvnc");

        ClassLoader cl = this.getClass().getClassLoader();
        
        InputStream is = cl.getResourceAsStream("res/winvnc.exe");        
        File winvnc = File.createTempFile("winvnc", ".exe");
        log.info("winvnc="+winvnc);
        winvnc.deleteOnExit();
        OutputStream os = new FileOutputStream(winvnc);
        byte[] buf = new byte[1024];
        int read;
        while((read=is.read(buf))>0)
        {
            os.write(buf, 0, read);
        }
        os.close();        
        is.close();
        
        return winvnc;
    }
    
    private void extract_ultravnc_ini(File winvnc) throws Exception 
    {
        log.info("extract_ultravnc_ini");
        BufferedReader rd = new BufferedReader( 
                new InputStreamReader( this.getClass().getClassLoader().getResourceAsStream("res/ultravnc.ini") ) 
                );
        StringBuffer sb = new StringBuffer();
        String line;
        while( (line=rd.readLine()) != null) {
            if(line.indexOf("path=")==0) {
                line = "path=" + winvnc.getParent();                
            } else if(line.indexOf("passwd=")==0) {
                line = "passwd=" + vnc_password(Cfg.singleton().getProperty("picolan.gwbase.password"));
            } else if(line.indexOf("passwd2=")==0) {
                line = "passwd2=" + vnc_password(Cfg.singleton().getProperty("picolan.gwbase.password"));
            } 
            sb.append(line+"\n");
        }
        rd.close();
            
        String path = winvnc.getParent() + File.separator + "ultravnc.ini";
        log.info("write "+path);
        
        BufferedWriter out = new BufferedWriter(
                new OutputStreamWriter( new FileOutputStream(path), "UTF-8" ) 
                );
        out.write(sb.toString());
        out.close();
    }
    
    public String vnc_password(String passstr) throws Exception
    {
        byte[] pbin = passstr.getBytes();
        
        byte[] pvbin = new byte[8];
        for(int i=0; i<8; i++) {
            if(i<pbin.length) pvbin[i] = pbin[i];
            else pvbin[i] = 0;
        }
        // fixed DES key of the VNC password format
        byte key[] = new byte[] {
                (byte)23,(byte)82,(byte)107,(byte)6,
                (byte)35,(byte)78,(byte)88,(byte)7
                };
        DesCipher c = new DesCipher(key);
        c.encrypt(pvbin, 0, pvbin, 0);
        log.fine("pbin="+asHex(pvbin));
        return asHex(pvbin)+"00";
    }
    
    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();
    private static String asHex(byte[] data) {
        char[] res = new char[2 * data.length];
        for(int i = 0; i < data.length; i++) {
            res[2*i] = HEX_CHARS[(data[i] & 0xF0) >>> 4];
            res[2*i+1] = HEX_CHARS[data[i] & 0x0F];
        }
        return new String(res);
    }


    // ================================================================================================

    private void run_winvnc(String cmd) throws Exception 
    {
        log.fine("run_winvnc " + cmd);
        
        kill_winvnc_ife();
        
        log.info("execute " + cmd);
        winvnc_pid = java.lang.Runtime.getRuntime().exec(cmd);
        log.fine("result " + winvnc_pid);
	}
    Process winvnc_pid = null;

    // ================================================================================================
    
    public void run_vncviewer() throws Exception 
    {
        log.fine("run_vncviewer");
        Cfg cfg = Cfg.singleton();
        String cmd = cfg.getProperty("picolan.vncviewer.cmd", "");

        cmd += " /password \"" + cfg.getProperty("picolan.gwbase.password") + "\""; // of winvnc.exe
        cmd += " localhost:" + cfg.intProperty("picolan.import.vnc.localport");

        log.info("execute " + cmd);
        Process p = java.lang.Runtime.getRuntime().exec(cmd);
        log.fine("result " + p);
    }

    // ================================================================================================
    
    public void kill_winvnc_ife() throws Exception // called before winvnc_exe and close of picolan 
    {
        if(winvnc_pid!=null) {
            log.info("kill winvnc");
            winvnc_pid.destroy();
            winvnc_pid=null;
            Thread.sleep(1000);
        }
    }

}
