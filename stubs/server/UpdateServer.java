/*
 * Stand-in for the app update server, which can't be had. It holds releases in a folder, one
 * sub-folder per version (named by it) with update.properties (update_type=0 general, 1
 * compulsory) and patch (the bsdiff patch from the installed APK to that version's APK).
 *   GET /app/check?...&version=V   the newest release when it is newer than V, else no patch_url
 *   GET /app/patch/V               the patch file; "Range: bytes=N-" resumes it
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.stream.Stream;

public class UpdateServer implements HttpHandler {

    private final Path releases;

    public UpdateServer(Path releases) {
        this.releases = releases;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/app/check")) {
            check(ex);
        } else if (path.startsWith("/app/patch/")) {
            patch(ex, path.substring("/app/patch/".length()));
        } else {
            StandIns.send(ex, 404, "");
        }
    }

    private void check(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String client = query == null ? "" : Arrays.stream(query.split("&"))
                .filter(p -> p.startsWith("version=")).map(p -> p.substring(8)).findFirst().orElse("");
        String newest = null;
        if (Files.isDirectory(releases)) {
            try (Stream<Path> dirs = Files.list(releases)) {
                newest = dirs.filter(d -> Files.isRegularFile(d.resolve("patch")))
                        .map(d -> d.getFileName().toString())
                        .max(UpdateServer::compareVersions).orElse(null);
            }
        }
        if (newest == null || compareVersions(newest, client) <= 0) {
            StandIns.send(ex, 200, "{\"patch_url\":[]}");
            return;
        }
        Properties props = new Properties();
        try (Reader r = Files.newBufferedReader(releases.resolve(newest).resolve("update.properties"))) {
            props.load(r);
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        StandIns.send(ex, 200, "{\"patch_url\":[" + Json.quote("http://" + host + "/app/patch/" + newest) + "]"
                + ",\"version\":" + Json.quote(newest)
                + ",\"size\":" + Files.size(releases.resolve(newest).resolve("patch"))
                + ",\"update_type\":" + Json.quote(props.getProperty("update_type", "0")) + "}");
    }

    private void patch(HttpExchange ex, String version) throws IOException {
        Path file = releases.resolve(version).resolve("patch").normalize();
        if (!file.startsWith(releases.normalize()) || !Files.isRegularFile(file)) {
            StandIns.send(ex, 404, "");
            return;
        }
        byte[] data = Files.readAllBytes(file);
        int from = 0;
        boolean partial = false;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                StandIns.send(ex, 416, "");
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            partial = true;
        }
        ex.sendResponseHeaders(partial ? 206 : 200, data.length - from);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data, from, data.length - from);
        }
    }

    /** Compares dotted version numbers part by part: 1.10 is newer than 1.9. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int number(String part) {
        return part.matches("\\d+") ? Integer.parseInt(part) : 0;
    }
}
