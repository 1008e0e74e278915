/*
 * Starts the stand-in servers for what can't be had here, on one local port that the app reaches
 * through the JVM's HTTP proxy settings (http.proxyHost/http.proxyPort): the proxied request names
 * the whole URL, and each stand-in takes its paths. Run alone after `mvn compile`:
 *   java -cp target/classes server.StandIns [port] [agents] [releases folder]
 * For tests, hits(path) counts the requests to a path (as "init", "lx/msglist", "app/check") and
 * refuse(path, n) answers the next n of them with HTTP 503, as a failing server would.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandIns {

    public final HttpServer http;
    public final KefuServer kefu;
    public final UpdateServer update;
    public final ReportServer report;
    private final Map<String, Integer> hits = new HashMap<>();
    private final Map<String, Integer> refusals = new HashMap<>();

    /** Port 0 takes a free port. */
    public StandIns(int port, int agents) throws IOException {
        this(port, agents, Path.of("stubs/server/releases"));
    }

    public StandIns(int port, int agents, Path releases) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        kefu = new KefuServer(agents, Path.of("stubs/server/faq.json"));
        update = new UpdateServer(releases);
        report = new ReportServer();
        serve("/kefu/", kefu);
        serve("/agent/", kefu);
        serve("/app/", update);
        serve("/monitor/", report);
        http.start();
    }

    private void serve(String prefix, HttpHandler handler) {
        http.createContext(prefix, ex -> {
            String op = ex.getRequestURI().getPath().replaceAll("^/(kefu/)?|/$", "");
            synchronized (this) {
                hits.merge(op, 1, Integer::sum);
                if (refusals.getOrDefault(op, 0) > 0) {
                    refusals.merge(op, -1, Integer::sum);
                    send(ex, 503, "refused");
                    return;
                }
            }
            handler.handle(ex);
        });
    }

    public synchronized int hits(String op) {
        return hits.getOrDefault(op, 0);
    }

    public synchronized void refuse(String op, int count) {
        refusals.put(op, count);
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
        Path releases = Path.of(args.length > 2 ? args[2] : "stubs/server/releases");
        StandIns s = new StandIns(port, agents, releases);
        System.out.println("stand-in servers on 127.0.0.1:" + s.port() + " with " + agents + " agent(s), releases in " + releases);
    }
}
