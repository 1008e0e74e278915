/*
 * Stand-in for the kefu (customer-service) server, which can't be had. It keeps the state that
 * the plug-in's requests build: clients, one queue of connect requests, a fixed number of agents,
 * and the talk sessions with their messages, pictures and votes. Every answer is URL-encoded JSON,
 * as the client decodes every body. The agents' side is a few GET endpoints:
 *   /agent/sessions                       the queue and the sessions, as JSON
 *   /agent/say?sessionId=S&text=T         the agent says T in session S
 *   /agent/askvote?sessionId=S            the agent asks the user for a vote
 *   /agent/close?sessionId=S              the agent closes the talk
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class KefuServer implements HttpHandler {

    static class Session {
        final String id, clientId, agentId, agentName;
        final List<String[]> agentMessages = new ArrayList<>(); // {time, content}
        final List<String> userMessages = new ArrayList<>();
        final List<String> pictures = new ArrayList<>();
        boolean open = true, closedByAgent, voteAsked, votePushed;
        String rating, comments;
        long lastTime;

        Session(String id, String clientId, String agentId, String agentName) {
            this.id = id;
            this.clientId = clientId;
            this.agentId = agentId;
            this.agentName = agentName;
        }
    }

    private final Path faqFile;
    private final String[] agentBusy; // agent index -> session id, or null when free
    private final Map<String, String> clients = new HashMap<>(); // uid -> clientId
    private final LinkedList<String[]> queue = new LinkedList<>(); // {requestId, clientId}
    private final Map<String, String> requestStatus = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private int nextId = 1;

    public KefuServer(int agents, Path faqFile) {
        this.agentBusy = new String[agents];
        this.faqFile = faqFile;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String answer;
        synchronized (this) {
            if (path.startsWith("/agent/")) {
                answer = agent(path.substring("/agent/".length()), query(ex.getRequestURI().getRawQuery()));
            } else {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answer = kefu(path.replaceAll("^/kefu/|/$", ""), Json.parse(body));
            }
        }
        if (answer == null) {
            StandIns.send(ex, 404, "no such path");
        } else {
            StandIns.send(ex, 200, path.startsWith("/agent/") ? answer : StandIns.urlEncode(answer));
        }
    }

    private String kefu(String op, Map<String, String> in) throws IOException {
        switch (op) {
            case "feedback/getfaq.php": {
                String faq = Files.readString(faqFile, StandardCharsets.UTF_8).trim();
                return "{\"code\":0," + faq.substring(1);
            }
            case "init": {
                String uid = in.get("uid");
                if (uid == null || uid.isEmpty()) {
                    return "{\"code\":0,\"msg\":\"uid missing\"}";
                }
                String clientId = clients.computeIfAbsent(uid, u -> "client" + nextId++);
                return "{\"code\":1,\"clientId\":" + Json.quote(clientId) + ",\"msg\":\"ok\"}";
            }
            case "createcon": {
                String clientId = in.get("clientId");
                if (!clients.containsValue(clientId)) {
                    return result(0, "unknown client");
                }
                String requestId = "req" + nextId++;
                queue.add(new String[] {requestId, clientId});
                requestStatus.put(requestId, "waiting");
                return "{\"result\":1,\"queueLength\":" + waitingFor(requestId)
                        + ",\"requestId\":" + Json.quote(requestId) + "}";
            }
            case "lx/getque": {
                String requestId = in.get("requestId");
                String status = requestStatus.get(requestId);
                if (status == null) {
                    return result(0, "unknown request");
                }
                return "{\"result\":1,\"requestStatus\":" + Json.quote(status)
                        + ",\"queueLength\":" + waitingFor(requestId) + "}";
            }
            case "lx/createcon": {
                String clientId = in.get("clientId");
                int agent = freeAgent();
                if (queue.isEmpty() || !queue.getFirst()[1].equals(clientId) || agent < 0) {
                    return result(0, "waiting");
                }
                String[] request = queue.removeFirst();
                requestStatus.put(request[0], "talking");
                Session s = new Session("session" + nextId++, clientId, "agent" + (agent + 1), "客服" + (agent + 1));
                agentBusy[agent] = s.id;
                sessions.put(s.id, s);
                return "{\"result\":1,\"agentId\":" + Json.quote(s.agentId) + ",\"agentName\":" + Json.quote(s.agentName)
                        + ",\"clientId\":" + Json.quote(clientId) + ",\"sessionId\":" + Json.quote(s.id)
                        + ",\"time\":" + Json.quote(String.valueOf(System.currentTimeMillis() / 1000)) + "}";
            }
            case "sendmsg":
            case "sendpic": {
                Session s = sessions.get(in.get("sessionId"));
                if (s == null || !s.open || !s.clientId.equals(in.get("clientId"))) {
                    return result(0, "no open talk");
                }
                if (op.equals("sendmsg")) {
                    s.userMessages.add(in.get("text"));
                } else {
                    // a picture comes as a data URI: data:image/TYPE;base64,DATA
                    String data = String.valueOf(in.get("imgData"));
                    int comma = data.indexOf(";base64,");
                    if (!data.startsWith("data:image/") || comma < 0
                            || Base64.getDecoder().decode(data.substring(comma + 8)).length == 0) {
                        return result(0, "bad image");
                    }
                    s.pictures.add(in.get("imgName"));
                }
                return result(1, "ok");
            }
            case "lx/msglist": {
                Session s = sessions.get(in.get("sessionId"));
                if (s == null) {
                    return result(0, "unknown session");
                }
                StringBuilder sb = new StringBuilder("{\"result\":1,\"msglist\":[");
                for (int i = 0; i < s.agentMessages.size(); i++) {
                    String[] m = s.agentMessages.get(i);
                    sb.append(i == 0 ? "" : ",").append("{\"time\":").append(m[0])
                            .append(",\"agentId\":").append(Json.quote(s.agentId))
                            .append(",\"sessionId\":").append(Json.quote(s.id))
                            .append(",\"content\":").append(Json.quote(m[1])).append('}');
                }
                return sb.append("]}").toString();
            }
            case "lx/pushvote": {
                Session s = sessions.get(in.get("sessionId"));
                if (s == null || !s.voteAsked || s.votePushed) {
                    return result(0, "no vote asked");
                }
                s.votePushed = true;
                return result(1, "vote");
            }
            case "vote": {
                Session s = sessions.get(in.get("sessionId"));
                if (s == null || !s.open) {
                    return result(0, "no open talk");
                }
                s.rating = in.get("ratingId");
                s.comments = in.get("ratingComments");
                return result(1, "ok");
            }
            case "closecon": {
                Session s = sessions.get(in.get("sessionId"));
                if (s == null || !s.open) {
                    return result(0, "no open talk");
                }
                end(s);
                return result(1, "ok");
            }
            case "closeque": {
                String requestId = in.get("requestId");
                if (!queue.removeIf(r -> r[0].equals(requestId))) {
                    return result(0, "not queued");
                }
                requestStatus.put(requestId, "closed");
                return result(1, "ok");
            }
            case "lx/closecon": {
                Session s = sessions.get(in.get("sessionId"));
                return s != null && s.closedByAgent ? result(1, "closed by agent") : result(0, "open");
            }
            default:
                return null;
        }
    }

    private String agent(String op, Map<String, String> in) {
        if (op.equals("sessions")) {
            StringBuilder sb = new StringBuilder("{\"queue\":[");
            for (int i = 0; i < queue.size(); i++) {
                sb.append(i == 0 ? "" : ",").append(Json.quote(queue.get(i)[0]));
            }
            sb.append("],\"sessions\":[");
            int i = 0;
            for (Session s : sessions.values()) {
                sb.append(i++ == 0 ? "" : ",").append("{\"sessionId\":").append(Json.quote(s.id))
                        .append(",\"clientId\":").append(Json.quote(s.clientId))
                        .append(",\"agentName\":").append(Json.quote(s.agentName))
                        .append(",\"open\":").append(s.open)
                        .append(",\"userMessages\":").append(list(s.userMessages))
                        .append(",\"pictures\":").append(list(s.pictures))
                        .append(",\"rating\":").append(s.rating == null ? "null" : Json.quote(s.rating))
                        .append(",\"comments\":").append(s.comments == null ? "null" : Json.quote(s.comments))
                        .append('}');
            }
            return sb.append("]}").toString();
        }
        Session s = sessions.get(in.get("sessionId"));
        if (s == null || !s.open) {
            return result(0, "no open talk");
        }
        switch (op) {
            case "say":
                s.lastTime = Math.max(System.currentTimeMillis(), s.lastTime + 1);
                s.agentMessages.add(new String[] {String.valueOf(s.lastTime), in.get("text")});
                return result(1, "ok");
            case "askvote":
                s.voteAsked = true;
                s.votePushed = false;
                return result(1, "ok");
            case "close":
                s.closedByAgent = true;
                end(s);
                return result(1, "ok");
            default:
                return null;
        }
    }

    private void end(Session s) {
        s.open = false;
        for (int i = 0; i < agentBusy.length; i++) {
            if (s.id.equals(agentBusy[i])) {
                agentBusy[i] = null;
            }
        }
    }

    private int freeAgent() {
        for (int i = 0; i < agentBusy.length; i++) {
            if (agentBusy[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * How many users are served before this request: those ahead of it in the queue, and one more
     * while no agent is free; 0 once it has left the queue.
     */
    private int waitingFor(String requestId) {
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i)[0].equals(requestId)) {
                return i + (freeAgent() < 0 ? 1 : 0);
            }
        }
        return 0;
    }

    private static String result(int code, String message) {
        return "{\"result\":" + code + ",\"message\":" + Json.quote(message) + "}";
    }

    private static String list(List<String> items) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(Json.quote(String.valueOf(items.get(i))));
        }
        return sb.append(']').toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }
}
