// Replacement for the comic site's server API, which can't be reached from here. It serves the paths and
// form fields that network.BillingApi and network.TriggerRetrofitCallbacks send, on 127.0.0.1 at a free
// port, with the site's rules: a purchase check opens an order for a signed-in user, a purchase report
// closes it once, and a push-token report is kept per user. records() tells what reached it.
package site;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SiteServer {
    private final HttpServer server;
    private final Set<String> openOrders = new HashSet<>(); // userId + " " + pId
    private final Set<String> seenTokens = new HashSet<>();
    private final Map<String, Map<String, String>> pushTokens = new HashMap<>(); // by userIdx
    private final List<String> records = new ArrayList<>();

    public SiteServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tool/billing_before", exchange -> answer(exchange, this::billingBefore));
        server.createContext("/tool/billing_after", exchange -> answer(exchange, this::billingAfter));
        server.createContext("/tool/push_token", exchange -> answer(exchange, this::pushToken));
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** What reached the server, a line a request, with its answer. */
    public synchronized List<String> records() {
        return new ArrayList<>(records);
    }

    public synchronized Map<String, String> pushToken(String userIdx) {
        return pushTokens.get(userIdx);
    }

    public synchronized boolean hasOpenOrder(String userId, String pId) {
        return openOrders.contains(userId + " " + pId);
    }

    private Map<String, Object> billingBefore(Map<String, String> form) {
        if (form.getOrDefault("userId", "").isEmpty() || form.getOrDefault("authKey", "").isEmpty()) {
            return result(400, "Please log in to buy.", "/member/login");
        }
        openOrders.add(form.get("userId") + " " + form.get("pId"));
        return result(200, "OK", "");
    }

    private Map<String, Object> billingAfter(Map<String, String> form) {
        String order = form.get("userId") + " " + form.get("pId");
        String token = form.getOrDefault("purchaseToken", "");
        if (!"1".equals(form.get("purchaseState")) || !openOrders.contains(order) || token.isEmpty()
                || !seenTokens.add(token)) {
            return result(400, "The purchase could not be confirmed.", "");
        }
        openOrders.remove(order);
        return result(200, form.get("pId") + " (" + form.get("priceText") + ") is yours.", "/mypage/coins");
    }

    private Map<String, Object> pushToken(Map<String, String> form) {
        Map<String, String> kept = new LinkedHashMap<>();
        for (String key : new String[] {"token", "androidKey", "deviceKey", "gaid"}) kept.put(key, form.get(key));
        pushTokens.put(form.get("userIdx"), kept);
        return result(200, "OK", "");
    }

    private static Map<String, Object> result(int code, String message, String redirect) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        result.put("message", message);
        result.put("redirect", redirect);
        return result;
    }

    private void answer(HttpExchange exchange, java.util.function.Function<Map<String, String>, Map<String, Object>> rule)
            throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        Map<String, Object> result;
        synchronized (this) {
            result = rule.apply(form);
            records.add(exchange.getRequestURI().getPath() + " " + form + " -> " + result);
        }
        byte[] json = new Gson().toJson(result).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }
}
