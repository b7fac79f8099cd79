package mm.picolan;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helper: runs the gateway stand-in and picolan instances in JVMs of their own, as a user
 * would, asks their web consoles and talks through their tunnels. Ends all it started in close().
 */
public class TestHosts implements AutoCloseable {
    public static final String JAVA = ProcessHandle.current().info().command().orElse("java");
    /** the gateway stand-in's own localhost (stubs/gateway/hosts) */
    public static final String GATEWAY_SIDE = "127.0.0.2";
    private static final String PASSWORD = "secret";

    private final List<Process> processes = new ArrayList<>();
    private final List<ServerSocket> servers = new ArrayList<>();

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** a JVM on the test classpath, its output in a temporary file */
    public Process java(String... args) throws IOException {
        List<String> cmd = new ArrayList<>(List.of(JAVA, "-cp", System.getProperty("java.class.path")));
        cmd.addAll(List.of(args));
        File out = File.createTempFile("picolan", ".log");
        out.deleteOnExit();
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
        processes.add(p);
        return p;
    }

    /** the gateway stand-in on port, user gw, password gwpass, and authorized_keys if given */
    public Process gateway(int port, String... authorized_keys) throws Exception {
        List<String> args = new ArrayList<>(List.of("-Djdk.net.hosts.file=stubs/gateway/hosts", "SshGateway", "" + port, "gw", "gwpass"));
        args.addAll(List.of(authorized_keys));
        Process p = java(args.toArray(new String[0]));
        await(() -> { try (Socket s = new Socket("localhost", port)) { return true; } });
        return p;
    }

    /** mm.picolan.Run -nogui -cport cport args..., once its console answers */
    public Process picolan(int cport, String... args) throws Exception {
        List<String> all = new ArrayList<>(List.of("mm.picolan.Run", "-nogui", "-cport", "" + cport));
        all.addAll(List.of(args));
        Process p = java(all.toArray(new String[0]));
        await(() -> http("GET", cport, "/version", PASSWORD).startsWith("200"));
        return p;
    }

    /** status code, a space, and the body */
    public static String http(String method, int port, String path, String password) throws IOException {
        return http(method, "localhost", port, path, password);
    }

    public static String http(String method, String host, int port, String path, String password) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL("http://" + host + ":" + port + path).openConnection();
        con.setRequestMethod(method);
        con.setReadTimeout(10000);
        con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(("any:" + password).getBytes()));
        int code = con.getResponseCode();
        InputStream is = code < 400 ? con.getInputStream() : con.getErrorStream();
        return code + " " + (is == null ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8));
    }

    public static String stus(int cport) throws IOException {
        return http("GET", cport, "/stus", PASSWORD);
    }

    /** a server on host:port that greets each connection with a line of text */
    public void greeter(String host, int port, String line) throws IOException {
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName(host));
        servers.add(ss);
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = ss.accept(); OutputStream os = s.getOutputStream()) {
                    os.write((line + "\n").getBytes());
                } catch (IOException e) {
                    if (ss.isClosed()) return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** the first line read from host:port, or null */
    public static String readLine(String host, int port) throws IOException {
        try (Socket s = new Socket(host, port)) {
            s.setSoTimeout(5000);
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        }
    }

    /** waits up to 30 s for the condition; exceptions count as false */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                if (condition.call()) return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(200);
        }
    }

    @Override
    public void close() throws Exception {
        for (Process p : processes) p.destroyForcibly().waitFor();
        for (ServerSocket s : servers) s.close();
    }
}
