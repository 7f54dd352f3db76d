// Plain stand-in for the game server and the controller key-map server, on loopback at the
// address that the manifest's com.seltatro.server names. It answers the requests that RTVGameApi's
// callers send (POSTs of URL-encoded key=value& pairs, plus session= once logged in) with JSON or a
// plain-text message, keeps its state in memory and prints each request on one line. It is billing
// here, so an order stays unpaid ("waiting"): only code among the tests may set one paid.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GameServer {

    public static final int PORT = 18848;
    private static final String BASE = "http://127.0.0.1:" + PORT + "/";

    private static GameServer running;

    private final HttpServer http;
    private final Random random = new Random();
    private final JSONObject products;
    private final JSONObject questionnaires;
    private final String keymap;
    /** Whether login tells the client to pay through its channel module ("3rdpay"). */
    boolean thirdPay = true;
    final Map<String, Map<String, String>> accounts = new HashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, Map<String, String>> orders = new HashMap<>();
    final Map<String, String[]> smsCodes = new HashMap<>();
    public final List<Map<String, String>> notifications = new ArrayList<>();
    public final Map<String, String> answers = new HashMap<>();

    /**
     * Starts the server once in this class loader, or returns the one already running.
     */
    public static synchronized GameServer start(boolean thirdPay) throws Exception {
        if (running == null) {
            running = new GameServer();
        }
        running.thirdPay = thirdPay;
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running = null;
        }
    }

    private GameServer() throws Exception {
        products = new JSONObject(text("products.json"));
        questionnaires = new JSONObject(text("ques.json"));
        keymap = text("controller_keymap.xml");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", this::handle);
        http.start();
        System.out.println("server: listening on " + BASE);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            respond(exchange);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void respond(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> params = parse(read(exchange.getRequestBody()));
        System.out.println("server: " + exchange.getRequestMethod() + " " + path + " " + params);
        byte[] body;
        String type = "application/json; charset=utf-8";
        if ("poster.png".equals(path)) {
            body = bytes("poster.png");
            type = "image/png";
        } else if ("keymap/time".equals(path)) {
            Matcher m = Pattern.compile("time=\"(\\d+)\"").matcher(keymap);
            m.find();
            body = new JSONObject().put("controllerKeyMapTime", Long.parseLong(m.group(1))).toString().getBytes(StandardCharsets.UTF_8);
        } else if ("keymap/file".equals(path)) {
            body = keymap.getBytes(StandardCharsets.UTF_8);
            type = "text/xml";
        } else {
            Object answer = answer(path, params);
            if (answer instanceof String) {
                type = "text/plain; charset=utf-8";
            }
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized Object answer(String api, Map<String, String> p) throws JSONException {
        if ("game/login".equals(api)) {
            return login(p);
        }
        String uuid = sessions.get(p.get("session"));
        if (uuid == null || !uuid.equals(p.get("uuid"))) {
            return "session check failed";
        }
        Map<String, String> account = accounts.get(uuid);
        switch (api) {
            case "game/purchase":
                return purchase(p);
            case "game/order": {
                Map<String, String> order = orders.get(p.get("order"));
                if (order == null || !uuid.equals(order.get("uuid"))) {
                    return done().put("result", "failed");
                }
                return done().put("order", new JSONObject(order));
            }
            case "notify/client":
                notifications.add(p);
                return done();
            case "game/register":
                return register(account, p);
            case "game/ques": {
                JSONObject ques = questionnaires.optJSONObject(String.valueOf(p.get("item")));
                return ques == null ? done().put("result", "failed") : done().put("ques", ques);
            }
            case "game/answer":
                answers.put(p.get("item"), p.get("answer"));
                return done();
            default:
                return "unknown api " + api;
        }
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        Map<String, String> account = accounts.get(p.get("uuid"));
        if (account == null) {
            account = new HashMap<>();
            account.put("uuid", UUID.randomUUID().toString());
            account.put("identifier", "G" + (100000 + random.nextInt(900000)));
            account.put("createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            account.put("visitor", "true");
            accounts.put(account.get("uuid"), account);
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, account.get("uuid"));
        return done().put("game", p.get("game"))
                .put("uuid", account.get("uuid"))
                .put("session", session)
                .put("identifier", account.get("identifier"))
                .put("createtime", account.get("createtime"))
                .put("visitor", Boolean.parseBoolean(account.get("visitor")))
                .put("ads", new JSONArray().put(new JSONObject().put("type", "poster").put("url", BASE + "poster.png")))
                .put("3rdpay", thirdPay);
    }

    private JSONObject purchase(Map<String, String> p) throws JSONException {
        JSONObject product = products.optJSONObject(String.valueOf(p.get("item")));
        if (product == null) {
            return done().put("result", "failed");
        }
        Map<String, String> order = new HashMap<>();
        order.put("uuid", p.get("uuid"));
        order.put("method", p.get("method"));
        order.put("item", p.get("item"));
        order.put("amount", p.get("amount"));
        order.put("state", "waiting");
        String id = "O" + System.currentTimeMillis() + random.nextInt(10);
        orders.put(id, order);
        JSONObject answer = done().put("order", id).put("product", product)
                // what the channel modules read: the price in yuan, the method of the order
                .put("com.seltatro.price", String.format("%.2f", product.getInt("price") / 100.0))
                .put("com.seltatro.channel", p.get("method"));
        if ("true".equals(p.get("weixin"))) {
            answer.put("weixin", "weixin://wxpay/bizpayurl?pr=" + id);
        }
        return answer;
    }

    private Object register(Map<String, String> account, Map<String, String> p) throws JSONException {
        String option = String.valueOf(p.get("option"));
        if ("mobile".equals(option)) {
            String mobile = String.valueOf(p.get("mobile"));
            if (!mobile.matches("1\\d{10}")) {
                return "手机号码格式不正确";
            }
            String code = String.valueOf(1000 + random.nextInt(9000));
            smsCodes.put(account.get("uuid"), new String[]{mobile, code});
            System.out.println("server: SMS to " + mobile + ": code " + code);
            return done();
        }
        String[] sent = smsCodes.get(account.get("uuid"));
        if (sent == null || !sent[1].equals(p.get("verifycode"))) {
            return "验证码错误";
        }
        Map<String, String> holder = null;
        for (Map<String, String> other : accounts.values()) {
            if (sent[0].equals(other.get("mobile"))) {
                holder = other;
            }
        }
        if ("mobileverify".equals(option) && holder != null && holder != account) {
            return done().put("replace", new JSONObject().put("uuid", holder.get("uuid")).put("identifier", holder.get("identifier")));
        }
        if (!"mobileverify".equals(option) && !"forcebind".equals(option)) {
            return "unknown option " + option;
        }
        if (holder != null) {
            holder.remove("mobile");
        }
        account.put("mobile", sent[0]);
        account.put("visitor", "false");
        account.put("identifier", sent[0].substring(0, 3) + "****" + sent[0].substring(7));
        smsCodes.remove(account.get("uuid"));
        return done().put("identifier", account.get("identifier"));
    }

    private static JSONObject done() throws JSONException {
        return new JSONObject().put("result", "done");
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String name) throws IOException {
        try (InputStream in = GameServer.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    private static String text(String name) throws IOException {
        return new String(bytes(name), StandardCharsets.UTF_8);
    }
}
