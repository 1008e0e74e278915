/*
 * Stand-in for the report (monitor) server, which can't be had: POST /monitor/report takes the
 * JSON that Repoter sends, checks its sign (the MD5 of the sorted non-empty key=value pairs
 * joined by '&', then "&REPORT_SIGN_SECRET"), keeps a report whose sign holds (answer 200,
 * X-Error-Code 0) and refuses one whose sign does not (403).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ReportServer implements HttpHandler {

    private final List<Map<String, String>> reports = new ArrayList<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> report = Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!ex.getRequestMethod().equals("POST") || !sign(report).equals(report.get("sign"))) {
            StandIns.send(ex, 403, "bad sign");
            return;
        }
        synchronized (this) {
            reports.add(report);
        }
        ex.getResponseHeaders().set("X-Error-Code", "0");
        StandIns.send(ex, 200, "ok");
    }

    /** The reports kept so far, oldest first. */
    public synchronized List<Map<String, String>> reports() {
        return new ArrayList<>(reports);
    }

    private static String sign(Map<String, String> report) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(report).entrySet()) {
            if (e.getKey().equals("sign") || e.getValue().isEmpty()) {
                continue;
            }
            sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        sb.append("&REPORT_SIGN_SECRET");
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
