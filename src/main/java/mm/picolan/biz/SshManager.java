package mm.picolan.biz;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mm.picolan.net.WGet;
import mm.picolan.uty.Cfg;
import mm.picolan.uty.InternalMsg;

import org.json.JSONObject;

final public class SshManager 
{
    static private Logger log = Logger.getLogger(SshManager.class.getName());	

    public static SshManager singleSsh()
    {
        if(ssh_SshManager == null) ssh_SshManager=new SshManager();
        return ssh_SshManager;
    }
    private SshManager() { }
    private static SshManager ssh_SshManager = null;
    
    private Session ssh_session = null;
    
    public void try_ssh_connection() throws Exception
    {
        Cfg cfg = Cfg.singleton();
        JSch jsch=new JSch();
        String gwhost_name = cfg.getProperty("picolan.gwhost.name");
        int gwhost_port = cfg.intProperty("picolan.gwhost.port");
        String gwhost_user = cfg.getProperty("picolan.gwhost.user");
        String gwhost_password = cfg.getProperty("picolan.gwhost.password");
        String gwhost_pkey_path = cfg.getProperty("picolan.gwhost.pkey.path", "");
        if(!gwhost_pkey_path.equals("")) {
            jsch.addIdentity(gwhost_pkey_path);
        }
        ssh_session=jsch.getSession(gwhost_user, gwhost_name, gwhost_port);
        if(gwhost_pkey_path.equals("")) // password only when no private key is configured
            ssh_session.setPassword(gwhost_password);
        ssh_session.setServerAliveInterval(cfg.intProperty("picolan.gwhost.alive.msec", 12300));
        
        Properties config = new Properties();
        config.put("StrictHostKeyChecking", "no");
        config.put("Compression", "yes");
        ssh_session.setConfig(config);
            
        log.info("ssh connecting to " + gwhost_name+":"+gwhost_port);
        ssh_session.connect();
        
        log.info("getServerAliveInterval="+ssh_session.getServerAliveInterval());
        log.info("getTimeout="+ssh_session.getTimeout());
        log.info("isConnected="+ssh_session.isConnected());
    }
    
    public void connect_by_ssh() throws Exception 
    {
        log.fine("connect_by_ssh");
        
        try_ssh_connection();
        
        start_listening();

        send_msg_notify("up", "ssh running");
    }
        
    public void start_listening() throws Exception 
    {
        log.fine("start_listening");
        
        Cfg cfg = Cfg.singleton();
        
        if(cfg.isProperty("picolan.exportdefault")) {
            start_exportdefault();
        }
        
        if(cfg.isProperty("picolan.importall.run")) {
            start_importall();
        }
        
        PrepareEnvironment.singleEnv().prepare_env();
        
        // picolan.export.vnc1.port =
        for(String export : cfg.filterProperties("picolan.export.(\\w+).alias")) {
            
            String prefix = "picolan.export."+export;
            
            if(cfg.intProperty(prefix+".gwport", 0)<=0) {
                cfg.setProperty(prefix+".gwport", "" + cfg.postincProperty("picolan.gwbase.nextport", 
                        cfg.intProperty("picolan.gwbase.port", 0)));
            }
            
            // WIN = local R SERVER
            log.info( String.format("- export %s %s:%d -> %s:%d\n", export, 
                            cfg.getProperty(prefix+".host"), cfg.intProperty(prefix+".port"),
                            cfg.getProperty("picolan.gwhost.name"), cfg.intProperty(prefix+".gwport")) );
            ssh_session.setPortForwardingR(
                cfg.intProperty(prefix+".gwport"), 
                cfg.getProperty(prefix+".host"), 
                cfg.intProperty(prefix+".port"));     
        }
        
        // import lclport <- host:port (via gw)  
        for(String importName : cfg.filterProperties("picolan.import.(\\w+).alias")) {
            
            String prefix = "picolan.import."+importName;
            
            // WIN = local L CLIENT  ssh -L 3336:localhost:5901
            log.info(String.format("- import %s %s:%d -> %s:%d\n", importName, 
                    cfg.getProperty("picolan.gwhost.name"), cfg.intProperty(prefix+".port"), 
                    "localhost",cfg.intProperty(prefix+".localport")) );
            
            ssh_session.setPortForwardingL(
                    cfg.intProperty(prefix+".localport"), 
                    cfg.getProperty(prefix+".host"), 
                    cfg.intProperty(prefix+".port") );        
        }

        // jsch may interrupt the thread that asked for a -R forwarding after it has read the reply:
        // clear it, or the console thread that ran /restart can no longer answer
        Thread.interrupted();

        PrepareEnvironment.singleEnv().after_env();
    }

    public void start_exportdefault() throws Exception
    {
        Cfg cfg = Cfg.singleton();
        log.info("start_exportdefault");
        cfg.setProperty("picolan.export.picolan.alias", "picolan");
        cfg.setProperty("picolan.export.picolan.gwport", "0");
        cfg.setProperty("picolan.export.picolan.host", "localhost");
        cfg.setProperty("picolan.export.picolan.port", cfg.getProperty("picolan.console.port"));
        cfg.setProperty("picolan.export.vnc.alias", "vnc");
        cfg.setProperty("picolan.export.vnc.gwport", "0");
        cfg.setProperty("picolan.export.vnc.host", "localhost");
        cfg.setProperty("picolan.export.vnc.port", "5900");
        cfg.setProperty("picolan.exportdefault", "N");
    }
    
    public void start_importall() throws Exception
    {
        Cfg cfg = Cfg.singleton();
        log.fine("start_importall");
        
        String r=null;
        
        int gwbase_port = cfg.intProperty("picolan.gwbase.port", 0);
        if(gwbase_port<=0) 
        {
            log.warning("invalid gwbase_port="+gwbase_port);
            return;    
        }
        else
        {
            String gwbase_password = cfg.getProperty("picolan.gwbase.password", "");
            String URL = "http://localhost:"+gwbase_port+"/map_json";
            log.info("import on " + URL);
            ssh_session.setPortForwardingL(gwbase_port, "localhost", gwbase_port);
            try {
                r=WGet.wget_post_data(URL, false, "" + gwbase_port, gwbase_password, null);
            } finally {
                ssh_session.delPortForwardingL(gwbase_port);
            }
        }
        log.fine("buf="+r);

        String importall_map = cfg.getProperty("picolan.importall.map", "gw");
      
        JSONObject json = new JSONObject(r);
        json = json.getJSONObject("cfg");
        
        Pattern pt = Pattern.compile("picolan.export.(\\w+).alias", Pattern.DOTALL | Pattern.CASE_INSENSITIVE );
        Iterator<String> keys = json.keys();
	    while(keys.hasNext())
	    {
	        Matcher mt = pt.matcher(keys.next());
	        if(mt.matches()==false) continue;
	        
            String alias = mt.group(1);
            log.fine("found alias="+alias);
            
            cfg.setProperty("picolan.import."+alias+".alias", json.getString("picolan.export."+alias+".alias") );
            if(importall_map.equals("gw")) {
                cfg.setProperty("picolan.import."+alias+".localport", json.getString("picolan.export."+alias+".gwport"));
            } else {
                cfg.setProperty("picolan.import."+alias+".localport", json.getString("picolan.export."+alias+".port"));
            }
            cfg.setProperty("picolan.import."+alias+".host", "localhost");
            cfg.setProperty("picolan.import."+alias+".port", json.getString("picolan.export."+alias+".gwport"));
	    }	    
        
        cfg.setProperty("picolan.importall.run", "N");
    }

    /**********************************************************************/
    
    public boolean isSshConnected()
    {
        return ssh_session!=null && ssh_session.isConnected();
    }
    
    public void ssh_disconnect_ifn(boolean shutdown_major_ife)
    {
        try {
            if(ssh_session!=null && ssh_session.isConnected()) {
                log.info("ssh_session.disconnect");
                ssh_session.disconnect();
                ssh_session=null;
            } 
            send_msg_notify("down", "ssh not running");
            
            Thread.sleep(1000); // wait for vncserver to detect "connection to host:5901 lost" and to terminate 
            PrepareEnvironment.singleEnv().kill_winvnc_ife();
                        
        } catch(Exception e) {
            log.warning("restart exc="+e);
        }
        
        if(shutdown_major_ife)
        {   
            new Thread( new Runnable() { 
                public void run() { 
                    try { Thread.sleep(1000); System.exit(0); } catch(Exception e) {} 
                }
            }).start();
        }
    }
    public void restart() throws Exception
    {
        ssh_disconnect_ifn(false);
        connect_by_ssh();
    }

    /*************************************************************************************************************/
    
    public void add_msg_notify(InternalMsg msg)
    {
        msglist.add(msg);
    }
    ArrayList<InternalMsg> msglist = new ArrayList<InternalMsg>();
    
    public void send_msg_notify(String what, String subject)
    {
        for(InternalMsg msg: msglist)
            msg.msg_notify(what, subject);
    }
}
