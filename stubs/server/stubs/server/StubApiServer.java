package stubs.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Replaces the plug-in's own API server, which cannot be had, for the start example and the tests:
 * it serves every endpoint of LivekitP2PServiceManager and MeetingServiceManager on 127.0.0.1.
 *
 * Every request is a POST with a JSON body; every answer is {code, message, data, timestamp,
 * token}, sent with HTTP status = code. Paths and bodies (uid = the other party):
 *   /p2p/call     {uid, type: "voice"|"video"} -> data {tag, token, messageId}
 *   /p2p/accept   {uid, tag, messageId}        -> data = the callee's token
 *   /p2p/reject   {uid, messageId}
 *   /p2p/cancel   {uid}
 *   /p2p/busy     {uid, messageId}
 *   /p2p/finish   {uid, tag, messageId}
 *   /meeting/create {name, title}              -> data = new tag, token = host's, timestamp = now
 *   /meeting/token  {tag}                      -> data = tag, token = sender's, timestamp = now
 *   /meeting/invite {roomTag, member: {id: name}}
 *   /meeting/ring   {roomTag, member: {id: name}}
 *   /meeting/reject {tag}
 *   /meeting/remove {tag, uid}
 *   /meeting/finish {tag}
 *
 * Rules:
 * - The sender is the x-uid header when sent, else the user that addToken gave the access-token
 *   (the real server knows it from the app's sign-in); with neither, or an unknown token, the
 *   answer is 500. Anything but POST is 405, an unknown path 404, a malformed body 500.
 * - call: type other than voice/video -> 500; callee already in a ringing or accepted call -> 403;
 *   else a new call (new tag and message id) is ringing.
 * - accept: the call with messageId must be ringing, sent by uid to the sender, in room tag,
 *   else 500; it becomes accepted.
 * - reject, busy: the call with messageId must be ringing, sent by uid to the sender, else 500; it
 *   becomes rejected, busy.
 * - cancel: the sender's ringing call to uid must exist, else 500; it becomes cancelled.
 * - finish (p2p): the call with messageId must be accepted, between the sender and uid, in room
 *   tag, else 500; it becomes finished.
 * - create: a new meeting hosted by the sender, who is its first member.
 * - create, token: timestamp is the server's time of the answer (epoch ms), the sender's join time.
 * - token, invite, ring, reject, remove, finish: unknown or finished meeting -> 500.
 * - invite, ring: the members are added (their names are then used in their tokens).
 * - reject: the sender must be a member, else 500; they leave the members.
 * - remove: the sender must be the host and uid a member, else 500; uid leaves the members.
 * - finish (meeting): the sender must be the host, else 500; the meeting is finished.
 *
 * Tokens are LiveKit access tokens: HS256 JWTs signed with the API secret, iss = API key,
 * sub = the sender's id, name = the name last given for that id (else the id), nbf = now,
 * exp = now + 6 h, video = {room: tag, roomJoin: true}. The defaults are those of a LiveKit
 * server started with --dev: key "devkey", secret "secret".
 */
public class StubApiServer {

    public static final String DEFAULT_API_KEY = "devkey";
    public static final String DEFAULT_API_SECRET = "secret";
    private static final long TOKEN_TTL_SECONDS = 6 * 3600;
    /** The headers OkHttpFactory adds, as recorded. */
    private static final String[] RECORDED_HEADERS = {"x-uid", "access-token", "x-app-type", "x-app-version", "x-app-language"};

    /** One served request; headers holds those of RECORDED_HEADERS that came, by lower-case name. */
    public record Recorded(String method, String path, Map<String, String> headers, String body) {
    }

    private static class ServerError extends Exception {
        final int code;

        ServerError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class P2PCall {
        long caller;
        long callee;
        String tag;
        long messageId;
        String state;
    }

    private static class Meeting {
        String tag;
        long host;
        String title;
        final Map<Long, String> members = new LinkedHashMap<>();
        boolean finished;
    }

    private final String apiKey;
    private final String apiSecret;
    private final List<Recorded> requests = new ArrayList<>();
    private final Map<Long, P2PCall> calls = new HashMap<>();
    private final Map<String, Meeting> meetings = new HashMap<>();
    private final Map<Long, String> names = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private long nextMessageId = 1000;
    private HttpServer server;

    public StubApiServer() {
        this(DEFAULT_API_KEY, DEFAULT_API_SECRET);
    }

    public StubApiServer(String apiKey, String apiSecret) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
    }

    /**
     * Listens on 127.0.0.1:port, any free port when port is 0.
     */
    public StubApiServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/", the value for AppConfig.API_SERVER_URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** Requests with this access-token (and no x-uid) are sent by uid. */
    public synchronized void addToken(String token, long uid) {
        tokens.put(token, uid);
    }

    public synchronized List<Recorded> requests() {
        return new ArrayList<>(requests);
    }

    /** The last request served on path (e.g. "/p2p/call"), or null. */
    public synchronized Recorded last(String path) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path().equals(path)) {
                return requests.get(i);
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> headers = new LinkedHashMap<>();
        for (String name : RECORDED_HEADERS) {
            String value = exchange.getRequestHeaders().getFirst(name);
            if (value != null) {
                headers.put(name, value);
            }
        }
        String path = exchange.getRequestURI().getPath();
        requests.add(new Recorded(exchange.getRequestMethod(), path, headers, body));

        JSONObject answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new ServerError(405, "POST only");
            }
            Long sender = headers.containsKey("x-uid") ? Long.valueOf(headers.get("x-uid")) : tokens.get(headers.get("access-token"));
            if (sender == null) {
                throw new ServerError(500, "unknown user: no x-uid or known access-token");
            }
            answer = serve(path, sender, JSON.parseObject(body));
            answer.put("code", 200);
            answer.put("message", "ok");
        } catch (ServerError e) {
            answer = new JSONObject().fluentPut("code", e.code).fluentPut("message", e.getMessage());
        } catch (RuntimeException e) {
            answer = new JSONObject().fluentPut("code", 500).fluentPut("message", "bad request: " + e);
        }
        byte[] out = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer.getIntValue("code"), out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JSONObject serve(String path, long sender, JSONObject body) throws ServerError {
        switch (path) {
            case "/p2p/call":
                return call(sender, body.getLongValue("uid"), body.getString("type"));
            case "/p2p/accept": {
                P2PCall call = ringingCallFrom(body, sender);
                require(call.tag.equals(body.getString("tag")), "wrong room tag");
                call.state = "accepted";
                return new JSONObject().fluentPut("data", token(sender, call.tag));
            }
            case "/p2p/reject":
                ringingCallFrom(body, sender).state = "rejected";
                return new JSONObject();
            case "/p2p/busy":
                ringingCallFrom(body, sender).state = "busy";
                return new JSONObject();
            case "/p2p/cancel":
                return cancel(sender, body.getLongValue("uid"));
            case "/p2p/finish":
                return finishCall(sender, body);
            case "/meeting/create":
                return createMeeting(sender, body);
            case "/meeting/token": {
                Meeting meeting = meeting(body.getString("tag"));
                return new JSONObject().fluentPut("data", meeting.tag).fluentPut("token", token(sender, meeting.tag))
                        .fluentPut("timestamp", System.currentTimeMillis());
            }
            case "/meeting/invite":
            case "/meeting/ring": {
                Meeting meeting = meeting(body.getString("roomTag"));
                for (Map.Entry<String, Object> member : body.getJSONObject("member").entrySet()) {
                    long uid = Long.parseLong(member.getKey());
                    meeting.members.put(uid, (String) member.getValue());
                    names.put(uid, (String) member.getValue());
                }
                return new JSONObject();
            }
            case "/meeting/reject": {
                Meeting meeting = meeting(body.getString("tag"));
                require(meeting.members.remove(sender) != null, "not a member of the meeting");
                return new JSONObject();
            }
            case "/meeting/remove": {
                Meeting meeting = hostedMeeting(body.getString("tag"), sender);
                require(meeting.members.remove(body.getLongValue("uid")) != null, "not a member of the meeting");
                return new JSONObject();
            }
            case "/meeting/finish":
                hostedMeeting(body.getString("tag"), sender).finished = true;
                return new JSONObject();
            default:
                throw new ServerError(404, "no such endpoint: " + path);
        }
    }

    private JSONObject call(long caller, long callee, String type) throws ServerError {
        require("voice".equals(type) || "video".equals(type), "unknown call type: " + type);
        for (P2PCall call : calls.values()) {
            boolean live = call.state.equals("ringing") || call.state.equals("accepted");
            if (live && (call.caller == callee || call.callee == callee)) {
                throw new ServerError(403, "the user is in another call");
            }
        }
        P2PCall call = new P2PCall();
        call.caller = caller;
        call.callee = callee;
        call.tag = UUID.randomUUID().toString();
        call.messageId = nextMessageId++;
        call.state = "ringing";
        calls.put(call.messageId, call);
        JSONObject data = new JSONObject().fluentPut("tag", call.tag).fluentPut("token", token(caller, call.tag))
                .fluentPut("messageId", call.messageId);
        return new JSONObject().fluentPut("data", data);
    }

    /** The ringing call body.messageId from body.uid to callee. */
    private P2PCall ringingCallFrom(JSONObject body, long callee) throws ServerError {
        P2PCall call = calls.get(body.getLong("messageId"));
        require(call != null && call.state.equals("ringing"), "no such ringing call");
        require(call.caller == body.getLongValue("uid") && call.callee == callee, "not a call between these users");
        return call;
    }

    private JSONObject cancel(long caller, long callee) throws ServerError {
        for (P2PCall call : calls.values()) {
            if (call.caller == caller && call.callee == callee && call.state.equals("ringing")) {
                call.state = "cancelled";
                return new JSONObject();
            }
        }
        throw new ServerError(500, "no ringing call to cancel");
    }

    private JSONObject finishCall(long sender, JSONObject body) throws ServerError {
        P2PCall call = calls.get(body.getLong("messageId"));
        require(call != null && call.state.equals("accepted"), "no such accepted call");
        long other = body.getLongValue("uid");
        require(call.caller == sender && call.callee == other || call.callee == sender && call.caller == other,
                "not a call between these users");
        require(call.tag.equals(body.getString("tag")), "wrong room tag");
        call.state = "finished";
        return new JSONObject();
    }

    private JSONObject createMeeting(long host, JSONObject body) {
        Meeting meeting = new Meeting();
        meeting.tag = UUID.randomUUID().toString();
        meeting.host = host;
        meeting.title = body.getString("title");
        meeting.members.put(host, body.getString("name"));
        meetings.put(meeting.tag, meeting);
        names.put(host, body.getString("name"));
        return new JSONObject().fluentPut("data", meeting.tag).fluentPut("token", token(host, meeting.tag))
                .fluentPut("timestamp", System.currentTimeMillis());
    }

    /** The meeting tag, which must exist and not be finished. */
    private Meeting meeting(String tag) throws ServerError {
        Meeting meeting = meetings.get(tag);
        require(meeting != null && !meeting.finished, "no such meeting: " + tag);
        return meeting;
    }

    private Meeting hostedMeeting(String tag, long sender) throws ServerError {
        Meeting meeting = meeting(tag);
        require(meeting.host == sender, "only the host may do this");
        return meeting;
    }

    private static void require(boolean condition, String message) throws ServerError {
        if (!condition) {
            throw new ServerError(500, message);
        }
    }

    private String token(long uid, String room) {
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject(true)
                .fluentPut("iss", apiKey)
                .fluentPut("sub", String.valueOf(uid))
                .fluentPut("name", names.getOrDefault(uid, String.valueOf(uid)))
                .fluentPut("nbf", now)
                .fluentPut("exp", now + TOKEN_TTL_SECONDS)
                .fluentPut("video", new JSONObject(true).fluentPut("room", room).fluentPut("roomJoin", true));
        String unsigned = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64Url(claims.toJSONString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return unsigned + "." + base64Url(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
