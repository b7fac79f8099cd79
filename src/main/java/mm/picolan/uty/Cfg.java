/*
 * Application configuration kept as string keys and values in one shared map. init_by_cmdline
 * first writes defaults that depend on the operating system, then applies the options in the order
 * given, so a later -cfg file, -setcfg or option overwrites an earlier value for the same key. It
 * finally checks that the gateway settings are present. The typed getters parse the strings on
 * each call, and the setters write straight back into the map. Code obtains the instance through
 * singleton(), which creates it on the first call.
 */
package mm.picolan.uty;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Cfg - configurazione applicazione
public final class Cfg {
    private static Logger log = Logger.getLogger(Cfg.class.getName());

    public static String PICOLAN_VERSION = "Picolan 0.3.1dev" ;
    public static String PICOLAN_DESC = "Permette la teleassistenza tra 2 reti nattate per mezzo di un gateway ssh (~VPN)";
    public static String COPYRIGHT = PICOLAN_VERSION +" - Copyright (c) 2012 Luca Bianchi - http://www.lucabianchi.example";
    public static String USAGE = "Sintassi: java -jar picolan.jar [-help] [-gwhost user:password@host:port] ...\n" +
            "\n" +
            "Opzioni:\n" +
            "    -help\n" +
            "            parametri di usage\n" +
            "    -gwhost user:password@host:port\n" +
            "            server ssh con ip pubblico (gateway) al quale connettersi\n" +
            "            se password vale ? viene chiesta all'utente\n" +
            "    -gwpkey id_dsa.pkey\n" +
            "            utilizza il file con la chiave privata al posto della password\n" +
            "    -gwbase port:password\n" +
            "            porta del server ssh sulla quale esporre la web console\n" +
            "            protetta da password\n" +
            "            se password vale ? viene chiesta all'utente\n" +
            "\n" +
            "    -export alias gwport:host:port\n" +
            "            espone una porta lan sul gwhost\n" +
            "            se gwport 0 utilizza gwbase.port++\n" +
            "            -export vnc 0:localhost:5900\n" +
            "    -exportdefault\n" +
            "            esporta la web console picolan e la porta vnc [gui default]\n" +
            "    -vncserver [N|embed|cmd]\n" +
            "            esegue il cmd vnc server\n" +
            "            embed esegue quello incorporato + gwbase.password [windows default]\n" +
            "            N non visualizza l'opzione a gui\n" +
            "\n" +
            "    -import alias localport:gwhost:port\n" +
            "            importa una porta del gwhost sul pc locale\n" +
            "            -import psql 5432:localhost:5432\n" +
            "    -importall [gw|pc]\n" +
            "            importa tutti i servizi esposti su gwbase.port da un'altro picolan\n" +
            "            gw usa la mappatura del gw [gui default]\n" +
            "            pc usa la mappatura del pc (postazione dell'altro picolan)\n" +
            "    -vncviewer [N|cmd]\n" +
            "            esegue il cmd vnc viewer passandogli /password xxx e l'indirizzo\n" +
            "            se N non visualizza l'opzione a gui\n" +
            "            -vncviewer \"C:\\Program Files\\UltraVNC\\vncviewer.exe\"\n" +
            "\n" +
            "    -cfg filename\n" +
            "            load file.properties di configurazione\n" +
            "            elenco su web console /map_json\n" +
            "    -setcfg param valore\n" +
            "            setta un parametro di configurazione\n" +
            "            elenco su web console /map_json\n" +
            "    -setcfg picolan.watchdog.secs 60\n" +
            "            imposta il tempo di controllo connessione ssh per un eventuale\n" +
            "            riavvio del servizio\n" +
            "    -nogui\n" +
            "            senza gui grafica\n" +
            "    -cport port\n" +
            "            indica la porta della web console comandi [default 7300]\n" +
            "    java -Dlogging -jar picolan.jar ...\n" +
            "            ottiene informazioni di debug\n" +
            "            -Djava.util.logging.config.file=./logging.properties\n" +
            "\n" +
            PICOLAN_DESC + "\n" +
            "\n" +
            COPYRIGHT + "\n"+
            "\n";

    // singleton
    private static Cfg singleton = null;

    /**
     * Creates the instance on the first call without locking; every later call returns that same
     * object.
     */
    public static Cfg singleton(){
        if (singleton == null)
            singleton = new Cfg();
        return singleton;
    }

    /**
     * Insertion order is kept, so the config dump logged by init_by_cmdline and the ids from
     * filterProperties follow the order in which keys were first set. Overwriting a key keeps its
     * original position.
     */
    public Map<String, String> cfgmap = new LinkedHashMap<String, String>();

    /**
     * Returns false for -help, for an unknown option, or when a required gateway option is missing
     * outside GUI mode; a malformed option value throws instead. Each option that takes values
     * advances i past them, so such an option given last without its value throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean init_by_cmdline(String args[]) throws Exception{
        cfgmap.put("picolan.gui.yn", "Y");
        cfgmap.put("picolan.console.port", "7300");
        cfgmap.put("picolan.console.hostname", InetAddress.getLocalHost().getHostName());
        cfgmap.put("picolan.console.osname", System.getProperty("os.name"));
        // Defaults depend on the OS name: a name containing "win" in any case, e.g. "Windows 10",
        // starts the embedded VNC server; other names leave it off.
        if (getProperty("picolan.console.osname","").toLowerCase().indexOf("win") == -1){
            cfgmap.put("picolan.vncserver.run", "N");
        }else{
            cfgmap.put("picolan.vncserver.run", "Y");
            cfgmap.put("picolan.vncserver.cmd", "embed");
        }
        cfgmap.put("picolan.vncviewer.run", "N");
        boolean ok = true;
        boolean b_gwhost_aready_set = false;
        boolean b_gwbase_aready_set = false;
        //carico i parametri dalla command line
        for (int i=0;i<args.length;i++){
            if (args[i].equals("-help")){
                ok = false;
            }else if (args[i].equals("-cport")){
                // Stored unchecked; a non-numeric port only fails later, when picolan_cport parses
                // it.
                cfgmap.put("picolan.console.port", args[++i]);
            }else if (args[i].equals("-nogui")){
                cfgmap.put("picolan.gui.yn", "N");

            }else if (args[i].equals("-gwhost")){
                String v=args[++i];
                // Splits user:password@host:port; "root:pw@gw:22" yields user root, password pw,
                // host gw and port 22. The password group may be empty.
                Matcher m = Pattern.compile("(\\S+):(.*)@(\\S+):(\\S+)", Pattern.CASE_INSENSITIVE|Pattern.DOTALL).matcher(v);
                if (!m.matches()) throw new Exception(I18n.s("Parametro non valido gwhost ["+v+"]"));
                cfgmap.put("picolan.gwhost.user", m.group(1));
                cfgmap.put("picolan.gwhost.password", m.group(2));
                cfgmap.put("picolan.gwhost.name", m.group(3));
                cfgmap.put("picolan.gwhost.port", m.group(4));
                b_gwhost_aready_set = true;
            }else if (args[i].equals("-gwpkey")){
                String v=args[++i];
                cfgmap.put("picolan.gwhost.pkey.path", v);
            }else if (args[i].equals("-gwbase")){
                String v=args[++i];
                // The port group is greedy, so the split falls at the last colon: "8000:se:cret"
                // gives port "8000:se" and password "cret".
                Matcher m = Pattern.compile("(\\S+):(.*)", Pattern.CASE_INSENSITIVE|Pattern.DOTALL).matcher(v);
                if (!m.matches()) throw new Exception(I18n.s("Parametro non valido gwbase ["+v+"]"));
                cfgmap.put("picolan.gwbase.port", m.group(1));
                cfgmap.put("picolan.gwbase.password", m.group(2));
                b_gwbase_aready_set = true;

            }else if (args[i].equals("-export")) {
                String alias=args[++i];
                // Each export writes four keys under its alias. "-export vnc 0:localhost:5900"
                // sets picolan.export.vnc.alias=vnc, .gwport=0, .host=localhost and .port=5900.
                // Reusing an alias overwrites the earlier entry.
                cfgmap.put("picolan.export."+alias+".alias", alias);
                String v=args[++i];
                Matcher m = Pattern.compile("(\\d+):(\\S+):(\\d+)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(v);
                if (!m.matches())
                    throw new Exception(I18n.s("Parametro non valido export [" + v + "]"));
                cfgmap.put("picolan.export." + alias + ".gwport", m.group(1));
                cfgmap.put("picolan.export."+alias+".host", m.group(2));
                cfgmap.put("picolan.export."+alias+".port", m.group(3));
            }else if (args[i].equals("-exportdefault")){
                cfgmap.put("picolan.exportdefault", "Y");

            }else if (args[i].equals("-import")){
                String alias=args[++i];
                // Same key layout as -export, with localport in place of gwport.
                cfgmap.put("picolan.import."+alias+".alias", alias);
                String v=args[++i];
                Matcher m=Pattern.compile("(\\d+):(\\S+):(\\d+)", Pattern.CASE_INSENSITIVE|Pattern.DOTALL).matcher(v);
                if (!m.matches()) throw new Exception(I18n.s("Parametro non valido import ["+v+"]"));
                cfgmap.put("picolan.import."+alias+".localport", m.group(1));
                cfgmap.put("picolan.import."+alias+".host", m.group(2));
                cfgmap.put("picolan.import."+alias+".port", m.group(3));
            }else if (args[i].equals("-importall")){
                String v=args[++i];
                // N, in any case, turns importall off; any other word is stored as the mapping
                // mode.
                if (v.equalsIgnoreCase("N")){
                    cfgmap.put("picolan.importall.run", "N");
                }else{
                    cfgmap.put("picolan.importall.run", "Y");
                    cfgmap.put("picolan.importall.map", v); // gw | pc
                }

            }else if (args[i].equals("-cfg")){
                String filename=args[++i];
                log.info("loading "+filename);
                Properties prop=new Properties();
                // The file's properties are copied over whatever is already in the map. So options
                // after -cfg can still override them, while values set before it may be
                // overwritten.
                try (FileInputStream fis=new FileInputStream(filename)){
                    prop.load(fis);
                }
                Enumeration ekeys=prop.propertyNames();
                while (ekeys.hasMoreElements()){
                    String key=(String)ekeys.nextElement();
                    cfgmap.put(key, prop.getProperty(key));
                }

            }else if (args[i].equals("-setcfg")){
                String key=args[++i];
                String value=args[++i];
                cfgmap.put(key, value);

            }else if (args[i].equals("-vncserver")){
                String v=args[++i];
                if (v.equalsIgnoreCase("N")){
                    cfgmap.put("picolan.vncserver.run", "N");
                }else{
                    cfgmap.put("picolan.vncserver.run", "Y");
                    cfgmap.put("picolan.vncserver.cmd", v); // cmd.exe | embed
                }
            }else if (args[i].equals("-vncviewer")){
                String v=args[++i];
                if (v.equalsIgnoreCase("N")){
                    cfgmap.put("picolan.vncviewer.run", "N");
                }else{
                    cfgmap.put("picolan.vncviewer.run", "Y");
                    cfgmap.put("picolan.vncviewer.cmd", v); // cmd.exe
                }

            }else{
                ok = false;
            }
        }

        // Without -gwhost in GUI mode, the password is set to "?", which the usage text describes
        // as asking the user; without the GUI the run is rejected. GUI mode is on unless -nogui or
        // a loaded value turned picolan.gui.yn off.
        if (!b_gwhost_aready_set){
            if (isProperty("picolan.gui.yn")){
                cfgmap.put("picolan.gwhost.password", "?");
            }else{
                log.severe(I18n.s("manca il parametro -gwhost"));
                ok = false;
            }
        }

        if (!b_gwbase_aready_set){
            if (isProperty("picolan.gui.yn")){
                cfgmap.put("picolan.gwbase.password", "?");
            }else{
                log.severe(I18n.s("manca il parametro -gwbase"));
                ok = false;
            }
        }
        log.fine("config:\n"+cfgmap);
        return ok;
    }

    // === picolan ===

    public int picolan_cport(){
        // Throws NumberFormatException if -cport or a loaded value set a non-numeric port.
        return intProperty("picolan.console.port");
    }

    // === hostname ===

    private String hostname=null;

    /**
     * Resolved on the first call and cached on this instance.
     */
    public String getHostName() throws Exception{
        if (hostname==null){
            hostname=InetAddress.getLocalHost().getHostName();
        }
        return hostname;
    }

    // === ipaddr ===

    private static String ipaddr=null;

    /**
     * Cached in a static field, so the address is resolved once and then shared by every caller.
     */
    public static String getHostIPaddr() throws Exception{
        if (ipaddr==null){
            ipaddr=InetAddress.getLocalHost().getHostAddress();
        }
        return ipaddr;
    }

    // === property ===

    public String[] filterProperties(String regex){
        // Each key must match the whole regex, ignoring case, and the regex needs a capture group,
        // whose text is returned. "picolan\.export\.(.*)\.alias" returns "vnc" for
        // picolan.export.vnc.alias. A regex without a group throws IndexOutOfBoundsException on
        // the first matching key.
        Pattern p=Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        ArrayList<String> ids = new ArrayList<String>();
        for(String key : cfgmap.keySet()){
            Matcher m=p.matcher(key);
            if (!m.matches()) continue;
            String id=m.group(1);
            ids.add(id);
        }
        return ids.toArray(new String[0]);
    }

    public String getProperty(String key){
        return cfgmap.get(key);
    }

    /**
     * Only a missing key falls back; an empty string is returned as stored.
     */
    public String getProperty(String key, String defvalue){
        String value = cfgmap.get(key);
        if (value == null) return defvalue;
        else  return value;
    }

    public int intProperty(String key){
        // A missing key passes null to parseInt, which throws NumberFormatException, as does any
        // non-numeric value.
        return Integer.parseInt(cfgmap.get(key));
    }

    public int intProperty(String key, int defvalue){
        String sval = cfgmap.get(key);
        // Missing, empty or non-numeric values all fall back; "abc" returns defvalue.
        if (sval == null || sval.equals("")) return defvalue;
        try{
            return Integer.parseInt(sval);
        }catch(Exception ex){
            return defvalue;
        }
    }

    public int intProperty(String prefix, String key, int defvalue){
        // Looks up prefix.key first and then the bare key; with prefix "picolan.export.vnc" and
        // key "gwport" it reads picolan.export.vnc.gwport before gwport. Only a missing value
        // falls back, so an empty or non-numeric one throws.
        String sval = cfgmap.get(prefix + "." + key);
        if (sval == null){
            sval = cfgmap.get(key);
            if (sval == null) return defvalue;
        }
        return Integer.parseInt(sval);
    }

    public boolean isProperty(String key){
        String value=getProperty(key);
        if (value==null) return false;
        // Only true, on, y and 1, ignoring case, count as set; "yes" or "N" give false.
        return (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on") ||
                value.equalsIgnoreCase("y") || value.equalsIgnoreCase("1"));
    }

    public boolean isProperty(String prefix, String key, boolean defvalue){
        // Same prefix-then-bare-key lookup as the three-argument intProperty, with defvalue used
        // only when both keys are absent.
        String sval = cfgmap.get(prefix + "." + key);
        if (sval == null){
            sval = cfgmap.get(key);
            if (sval == null) return defvalue;
        }
        return (sval.equalsIgnoreCase("true") || sval.equalsIgnoreCase("on") ||
                sval.equalsIgnoreCase("y") || sval.equalsIgnoreCase("1"));
    }

    public void setProperty(String key, String value){
        cfgmap.put(key, value);
    }

    public int postincProperty(String key, int defvalue){
        // Returns the current value and stores it plus one: a missing key with defvalue 5901
        // returns 5901 and leaves "5902" in the map.
        int val=intProperty(key, defvalue);
        setProperty(key, ""+(val+1));
        return val; // post increment
    }

}
