/*
 * Stand-in for Toppy's REST backend, which cannot be reached from here: a small in-memory
 * server on a localhost port with exactly the endpoints the app calls. Its answers are computed
 * from its state (users, the annual plan, subscriptions, received M-Pesa payments); M-Pesa itself
 * is not rebuilt: a received payment enters through receivePayment. start() points the app's
 * toppy.server setting at it.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Backend {

    public static final String PLAN_ID = "1";
    public static final double PRICE_PER_YEAR = 1000;
    private static final long YEAR_SECONDS = 365L * 24 * 60 * 60;
    private static Backend instance;

    private final Map<String, JSONObject> usersById = new LinkedHashMap<>();
    private final Map<String, String> passwordsById = new HashMap<>();
    private final List<JSONObject> subscriptions = new ArrayList<>();
    private final Map<String, Double> receivedPayments = new HashMap<>();
    private final Set<String> usedPayments = new HashSet<>();
    private int nextCode;
    private String nextText;

    /** Starts the backend once for this program on a free localhost port and points the app at it. */
    public static synchronized Backend start() throws IOException {
        if (instance == null) {
            instance = new Backend();
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", instance::handle);
            server.start();
            System.setProperty("toppy.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        }
        return instance;
    }

    /** An M-Pesa payment of the amount reached the business with this code. */
    public synchronized void receivePayment(String code, double amount) {
        receivedPayments.put(code, amount);
    }

    /** The next request gets this answer in place of its own, as from a failing server or a proxy in the way. */
    public synchronized void answerNext(int code, String text) {
        nextCode = code;
        nextText = text;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = nextCode;
        String text = nextText;
        nextText = null;
        if (text == null) {
            try {
                JSONObject body = "POST".equals(exchange.getRequestMethod())
                        ? new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        : new JSONObject();
                Answer answer = route(path, body);
                code = answer.code;
                text = answer.body.toString();
            } catch (JSONException e) {
                code = 400;
                text = "{\"message\":" + JSONObject.quote("Bad request: " + e.getMessage()) + "}";
            }
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Answer route(String path, JSONObject body) throws JSONException {
        switch (path) {
            case "/api/v1/users/":
                return signUp(body);
            case "/api/v1/login":
                return login(body, false);
            case "/api/v1/imei":
                return login(body, true);
            case "/api/v1/reset":
                return reset(body);
            case "/api/v1/payments/":
                return pay(body);
            case "/account":
                return renew(body);
            default:
                if (path.startsWith("/api/v1/user/")) {
                    JSONObject user = usersById.get(path.substring("/api/v1/user/".length()));
                    return user == null ? message(404, "User not found") : new Answer(200, user);
                }
                return message(404, "Not found");
        }
    }

    private Answer signUp(JSONObject body) throws JSONException {
        String phone = body.getString("phone_number");
        if (userByPhone(phone) != null) {
            return message(403, "The phone number " + phone + " is already registered");
        }
        String id = String.valueOf(usersById.size() + 1);
        JSONObject user = new JSONObject()
                .put("user_id", id)
                .put("email", body.getString("email"))
                .put("phone_number", phone)
                .put("balance", 0.0)
                .put("imei", body.optString("imei"))
                .put("api_token", UUID.randomUUID().toString());
        usersById.put(id, user);
        passwordsById.put(id, body.getString("password"));
        return new Answer(201, user);
    }

    private Answer login(JSONObject body, boolean changeImei) throws JSONException {
        JSONObject user = userByPhone(body.getString("phone_number"));
        if (user == null || !passwordsById.get(user.getString("user_id")).equals(body.getString("password"))) {
            return message(404, "Invalid phone number or password");
        }
        String imei = body.optString("imei");
        if (changeImei) {
            user.put("imei", imei);
        } else if (!user.getString("imei").equals(imei)) {
            return message(400, "This account is registered on another device. Proceed to use it on this one instead.");
        }
        JSONArray own = new JSONArray();
        for (JSONObject subscription : subscriptions) {
            if (subscription.getString("user_id").equals(user.getString("user_id"))) own.put(subscription);
        }
        JSONArray plans = new JSONArray().put(new JSONObject()
                .put("id", PLAN_ID).put("name", "Annual").put("price_per_year", PRICE_PER_YEAR));
        return new Answer(200, new JSONObject().put("user", user).put("subscriptions", own).put("plans", plans));
    }

    private Answer reset(JSONObject body) throws JSONException {
        JSONObject user = userByPhone(body.getString("phone_number"));
        if (user == null) {
            return message(404, "No account has this phone number");
        }
        if (body.has("password")) {
            passwordsById.put(user.getString("user_id"), body.getString("password"));
            return message(200, "Your password has been changed");
        }
        return message(200, "A new password has been sent to " + user.getString("phone_number"));
    }

    private Answer pay(JSONObject body) throws JSONException {
        String code = body.getString("payment_code");
        JSONObject user = usersById.get(body.getString("user_id"));
        if (user == null || !receivedPayments.containsKey(code) || usedPayments.contains(code)) {
            return message(404, "The payment code " + code + " is not valid");
        }
        usedPayments.add(code);
        user.put("balance", user.getDouble("balance") + receivedPayments.get(code));
        Answer subscribed = subscribe(user, body.getString("plan_id"));
        return subscribed != null ? subscribed : new Answer(200, new JSONObject().put("user", user));
    }

    private Answer renew(JSONObject body) throws JSONException {
        JSONObject user = usersById.get(body.getString("user_id"));
        Answer subscribed = user == null ? null : subscribe(user, body.getString("plan_id"));
        return subscribed != null ? subscribed : message(404, "Your balance does not cover the subscription");
    }

    /** Takes a year's price from the balance and starts a year's subscription, if the balance covers it. */
    private Answer subscribe(JSONObject user, String planId) throws JSONException {
        if (user.getDouble("balance") < PRICE_PER_YEAR) {
            return null;
        }
        user.put("balance", user.getDouble("balance") - PRICE_PER_YEAR);
        long now = System.currentTimeMillis() / 1000;
        JSONObject subscription = new JSONObject()
                .put("id", String.valueOf(subscriptions.size() + 1))
                .put("user_id", user.getString("user_id"))
                .put("plan_id", planId)
                .put("start_date", now)
                .put("end_date", now + YEAR_SECONDS);
        subscriptions.add(subscription);
        return new Answer(201, new JSONObject().put("user", user).put("subscription", subscription));
    }

    private JSONObject userByPhone(String phone) throws JSONException {
        for (JSONObject user : usersById.values()) {
            if (user.getString("phone_number").equals(phone)) return user;
        }
        return null;
    }

    private static Answer message(int code, String message) throws JSONException {
        return new Answer(code, new JSONObject().put("message", message));
    }

    private static class Answer {
        final int code;
        final JSONObject body;

        Answer(int code, JSONObject body) {
            this.code = code;
            this.body = body;
        }
    }
}
