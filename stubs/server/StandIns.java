/*
 * Starts the stand-in servers for what can't be had here, on one local port that the app reaches
 * through the JVM's HTTP proxy settings (http.proxyHost/http.proxyPort): the proxied request names
 * the whole URL, and each stand-in takes its paths. Run alone after `mvn compile`:
 *   java -cp target/classes server.StandIns [port] [agents]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.Executors;

public class StandIns {

    public final HttpServer http;
    public final KefuServer kefu;

    /** Port 0 takes a free port. */
    public StandIns(int port, int agents) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        kefu = new KefuServer(agents, Path.of("stubs/server/faq.json"));
        http.createContext("/kefu/", kefu);
        http.createContext("/agent/", kefu);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Points this JVM's HTTP traffic at the stand-ins. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public void stop() {
        http.stop(0);
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static String urlEncode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8003;
        int agents = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        StandIns s = new StandIns(port, agents);
        System.out.println("stand-in servers on 127.0.0.1:" + s.port() + " with " + agents + " agent(s)");
    }
}
