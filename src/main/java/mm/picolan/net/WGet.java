/*
 * HTTP client helpers: fetch a URL as newline-joined text, download raw bytes with optional Basic
 * authentication, send form fields by GET or POST, and upload a file by PUT. The static methods
 * keep no state between calls. wget_binary works through the instance fields readbuf, readcnt and
 * contentType instead. So contentType describes the last download only after that call returns,
 * and the download buffer carries over from one call to the next on the same instance.
 */
package mm.picolan.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;

public final class WGet {
    private static Logger log = Logger.getLogger(WGet.class.getName());
    private static final boolean SIMULATE = false;

    public WGet() throws Exception {
    }

    /**
     * Reads the response line by line with the platform default charset and appends "\n" after
     * each line. So CRLF endings become "\n", and the result always ends with "\n" unless the body
     * is empty.
     */
    public static String wget(String address) throws Exception{
        URL url = new URL(address);
        URLConnection con = url.openConnection();
        InputStream is = con.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line = null;
        StringBuffer res = new StringBuffer();
        while ((line = br.readLine()) != null) {
            res.append(line).append("\n");
        }
        br.close();
        return res.toString();
    }

    public byte[] wget_binary(String address, String username, String password) throws Exception{
        String encoderUserPassword = null;
        // A null username sends no Authorization header. A null password with a non-null user
        // becomes the text "null" after the colon, e.g. "bob:null".
        if (username != null)
        {
            //encode Basic authentication header
            String userPassword = username + ":" + password;
            encoderUserPassword = net.iharder.Base64.encodeBytes(userPassword.getBytes());
        }

        URL url = new URL(address);
        URLConnection con = url.openConnection();

        // Only the connect step is bounded here; no read timeout is set on this connection.
        con.setConnectTimeout(1000); // 1 sec.

        if (encoderUserPassword != null) {
            con.setRequestProperty("Authorization", "Basic " + encoderUserPassword);
        }

        con.connect();
        // Saved for the caller to read after the method returns; it is null when the server sends
        // no Content-Type.
        contentType = con.getContentType();
        log.finer("contentType="+contentType);

        InputStream is=con.getInputStream();
        // The buffer is allocated once per instance and kept afterwards, so a later call reuses
        // whatever size earlier downloads grew it to.
        if (readbuf == null) readbuf=new byte[2097152]; // 2MB

        //metodo che riesce a scaricare pezzo a pezzo
        readcnt=0;
        while (true){
            // Doubling before the read keeps the requested length above zero. With a full buffer
            // the read would ask for 0 bytes, get 0 back and never reach -1. A 3 MB body grows the
            // 2 MB buffer to 4 MB once.
            if (readcnt == readbuf.length) readbuf = Arrays.copyOf(readbuf, readbuf.length * 2);
            int cnt=is.read(readbuf, readcnt, readbuf.length-readcnt);
            log.finest("cnt="+cnt);
            if (cnt==-1) break;
            readcnt+=cnt;
        }
        is.close();

        // Copying exactly readcnt bytes gives the caller its own array, independent of the shared
        // buffer that the next call overwrites.
        byte[] bintext2 = new byte[readcnt];
        System.arraycopy(readbuf, 0, bintext2, 0, readcnt);
        return bintext2;
    }

    /**
     * Download state shared by wget_binary calls on one instance: readbuf is the growable buffer
     * and readcnt the byte count of the most recent download.
     */
    byte[] readbuf=null;
    int readcnt=0;
    String contentType=null;

    //upload dei file
    private int wget_put_file(String urlrest,String cookie,int max_size,File f) throws Exception {
        // urlrest is a format pattern whose %s receives the file's canonical path, URL-encoded in
        // ISO-8859-1; for example "/tmp/a b" becomes "%2Ftmp%2Fa+b".
        String fulluri=String.format(urlrest, URLEncoder.encode(f.getCanonicalPath(),"ISO-8859-1"));
        log.fine("fulluri="+fulluri);
        URL url=new URL(fulluri);
        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        if (cookie!=null) con.setRequestProperty("Cookie", cookie);
        con.setDoInput(true);
        con.setDoOutput(true);
        con.setUseCaches(false);
        con.setRequestMethod("PUT");
        int file_size=(int)f.length();
        log.fine("file size "+file_size);
        // Fixed-length streaming sends the body without buffering it, and the connection then
        // expects exactly file_size bytes to be written.
        con.setFixedLengthStreamingMode(file_size);
        con.connect();

        //put dei contenuti
        OutputStream os = con.getOutputStream();

        long speed_history_tm = new Date().getTime();
        long speed_history_tm_opz=0;
        long speed_history_size_opz=0;
        int  cnt = 0;
        // max_size sets the chunk size of each read and write; with 0 the first read returns 0 and
        // the loop ends before any byte is sent.
        byte b[]=new byte[max_size];
        int bufferPos = 0;
        FileInputStream fr = new FileInputStream(f);
        try {
            while ((cnt=fr.read(b,0,b.length))>0) {
                bufferPos += cnt;
                os.write(b,0,cnt);
                long ctm=new Date().getTime();
                long tmctm=ctm-speed_history_tm;
                // The remaining time is extrapolated from the rate so far: 250 of 1000 bytes after
                // 100 ms gives (1000 - 250) * 100 / 250 = 300 ms. The guard keeps the division
                // away from a zero byte count and skips a zero elapsed time.
                if (bufferPos > 0 && tmctm > 0) {
                    // stima dei msec residui
                    long eta_msecs = (file_size - bufferPos) * tmctm / bufferPos;
                }
            }
        } finally {
            fr.close();
        }

        // The connection, and with it the response stream, is released on every path, the
        // throwing ones included.
        try {
            //input dal server
            InputStream is = con.getInputStream();
            // Each byte of the reply becomes one char, so multi-byte text is not decoded; the text
            // is used only in the log and in the exception message.
            StringBuffer sb = new StringBuffer();
            while(true) {
                int ch = is.read();
                if (ch == -1) break;
                sb.append((char) ch);
            }

            //gestisco la response
            int stato = 0;
            int responsecode=con.getResponseCode();
            log.info("Status "+con.getResponseCode()+": "+f+" "+con.getResponseMessage()+" "+sb);
            // Status mapping: 304 returns 0 and 201 returns 1. A 200 and every other code throw,
            // carrying the reply text or the status.
            if (responsecode == HttpURLConnection.HTTP_OK) {
                throw new Exception("ERRORE generico di trasferimento file "+f+"\n"+sb);
            }else if (responsecode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                //ok file esistente
                log.fine("skip file, already exists");
                stato=0;
            }else if (responsecode != HttpURLConnection.HTTP_CREATED) {
                //ko questo non e' il messaggio di errore ATTESO
                throw new Exception("ERRORE generico di trasferimento file " + f + "\n" + "HTTP Status " + con.getResponseCode() + ": " + con.getResponseMessage());
            }else {
                //upload eseguito con successo
                stato=1;
            }
            return stato;
        } finally {
            con.disconnect();
        }
    }

    public static String wget_post_data(String address, boolean post, String username, String password, HashMap<String,String> map_data) throws Exception {
        URL url;
        StringBuffer bdata=new StringBuffer();
        if (map_data!=null){
            // Fields are joined as UTF-8 URL-encoded key=value pairs separated by "&", in HashMap
            // iteration order, which is not defined; {"q":"a b"} gives "q=a+b". For GET they go
            // into the query string, for POST into the body.
            for (String key:map_data.keySet()){
                if (bdata.length()>0) bdata.append("&");
                String value=map_data.get(key);
                bdata.append(URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8"));
            }
        }
        if (!post && bdata.length()>0) address+="?"+bdata;
        String encoderUserPassword = null;
        if (username != null)
        {
            //encode Basic authentication header
            String userPassword= username + ":" + password;
            encoderUserPassword=net.iharder.Base64.encodeBytes(userPassword.getBytes());
        }
        url = new URL(address);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(1000); // 1 sec.
        // Both connect and read are capped at one second, so a slow server ends the call with a
        // timeout exception rather than holding it.
        connection.setReadTimeout(1000); // 1 sec.
        if (post) connection.setRequestMethod("POST");
        if (encoderUserPassword != null) {
            connection.setRequestProperty("Authorization", "Basic " + encoderUserPassword);
        }
        connection.setDoOutput(true);

        OutputStreamWriter os=null;
        if (post){
            os=new OutputStreamWriter(connection.getOutputStream());
            os.write(bdata.toString());
            os.flush();
        }

        BufferedReader br = null;
        StringBuffer res = new StringBuffer();
        try {
            br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = null;
            while ((line = br.readLine()) != null) {
                res.append(line).append("\n");
            }
        } finally {
            // The writer stays open until the response has been read, or has failed.
            if (os!=null) os.close();
            if (br!=null) br.close();
            connection.disconnect();
        }
        return res.toString();
    }

    public String wget_invokeUrl(String address) throws Exception
    {
            // Same line-by-line reading as wget, but through URL.openStream and as an instance
            // method; no timeouts are configured.
            URL url = new URL(address);
            StringBuffer sb = new StringBuffer();
            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
            String line = null;
            while ((line = br.readLine()) != null)
            {
                sb.append(line).append("\n");
            }
            br.close();
        return sb.toString();
    }

}
