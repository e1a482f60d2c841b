// Stand-in for the game's pay and user server (another program): a small HTTP server on this machine's
// loopback, port 30002, that the SDK's host names reach through stubs/hosts. Bodies are base64 JSON both
// ways. Apps, users, coins and orders are kept in memory; an order stays unpaid (status 0) unless a
// test's own call to setNextPaid(true) made the next order paid.
package com.selmetix.gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import stub.NextPayment;

public final class GameServer {
    public static final int PORT = 30002;
    private static final String NOTIFY_ADDRESS = "http://pay.example:30002/notify";

    private static class User {
        String id;
        String name;
        String token;
        String imei;
        int coins;
    }

    private static class Order {
        String userId;
        int price;
        int status;
    }

    private static HttpServer server;
    private static String alipayKey;
    private static final Map<String, String> apps = new HashMap<>();
    private static final Map<String, User> users = new HashMap<>();
    private static final Map<String, Order> orders = new HashMap<>();
    private static int orderCount = 0;
    private static final NextPayment NEXT = new NextPayment();

    private GameServer() {
    }

    /** Starts the server once; later calls leave it running. */
    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (server != null) {
            return;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        alipayKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        for (String api : new String[]{"get_order", "check_order", "spend", "get_userinfo", "get_userid"}) {
            server.createContext("/" + api, exchange -> handle(exchange, api));
        }
        server.start();
    }

    /** Forgets every app, user and order. */
    public static synchronized void reset() {
        apps.clear();
        users.clear();
        orders.clear();
        NEXT.setPaid(false);
    }

    public static synchronized void addApp(String appId, String appKey) {
        apps.put(appId, appKey);
    }

    public static synchronized void addUser(String id, String name, String token, String imei, int coins) {
        User user = new User();
        user.id = id;
        user.name = name;
        user.token = token;
        user.imei = imei;
        user.coins = coins;
        users.put(id, user);
    }

    public static void setNextPaid(boolean paid) {
        NEXT.setPaid(paid);
    }

    private static void handle(HttpExchange exchange, String api) throws IOException {
        byte[] answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
            JSONObject request = new JSONObject(new String(Base64.getMimeDecoder().decode(body), StandardCharsets.UTF_8));
            answer = Base64.getEncoder().encode(answer(api, request).toString().getBytes(StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, answer.length);
        } catch (JSONException | IllegalArgumentException e) {
            answer = new byte[0];
            exchange.sendResponseHeaders(400, -1);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static synchronized JSONObject answer(String api, JSONObject request) throws JSONException {
        switch (api) {
            case "get_order":
                return getOrder(request);
            case "check_order":
                return checkOrder(request);
            case "spend":
                return spend(request);
            case "get_userinfo":
                return getUserInfo(request);
            default:
                return getUserId(request);
        }
    }

    private static boolean isAppKnown(JSONObject request) {
        String key = apps.get(request.optString("appId"));
        return key != null && key.equals(request.optString("appKey"));
    }

    private static User loggedInUser(JSONObject request) {
        User user = users.get(request.optString("userId"));
        return user != null && user.token.equals(request.optString("token")) ? user : null;
    }

    private static JSONObject result(int result) throws JSONException {
        return new JSONObject().put("result", result);
    }

    private static String newOrder(User user, int price, int status) {
        String id = String.format("QF%08d", ++orderCount);
        Order order = new Order();
        order.userId = user.id;
        order.price = price;
        order.status = status;
        orders.put(id, order);
        return id;
    }

    /** 1 order made, 2 unknown app, 3 user not logged in, 4 bad price or channel, 5 prepaid card without number or password. */
    private static JSONObject getOrder(JSONObject request) throws JSONException {
        if (!isAppKnown(request)) {
            return result(2);
        }
        User user = loggedInUser(request);
        if (user == null) {
            return result(3);
        }
        int price = request.optInt("price");
        int channel = request.optInt("payChannelId");
        if (price <= 0 || channel <= 0) {
            return result(4);
        }
        if (channel >= 4 && channel <= 6
                && (request.optString("cardCode").isEmpty() || request.optString("cardPwd").isEmpty())) {
            return result(5);
        }
        String orderId = newOrder(user, price, NEXT.take() ? 1 : 0);
        String appId = request.optString("appId");
        JSONObject extra = new JSONObject();
        JSONObject answer = result(1).put("order", orderId);
        if (channel == 7) {
            extra.put("appId", appId).put("notifyAddress", NOTIFY_ADDRESS).put("key", alipayKey);
        } else if (channel == 8) {
            extra.put("MerchantId", appId).put("MerchOrderId", orderId).put("Amount", String.valueOf(price));
        } else if (channel <= 3) {
            // China Mobile through Skymobi (4), China Unicom through Wo (3), China Telecom through Ehoo (5)
            int smsPayType = channel == 1 ? 4 : channel == 2 ? 3 : 5;
            answer.put("smsPayType", smsPayType);
            String payPoint = String.format("%03d", price);
            if (smsPayType == 3) {
                extra.put("appName", appId).put("product", request.optString("product"))
                        .put("company", "游戏开发商").put("money", String.valueOf(price))
                        .put("payMessage", "购买" + request.optString("product") + "，" + price + "元")
                        .put("developerServicePhone", "4000000000");
            } else if (smsPayType == 4) {
                extra.put("key", apps.get(appId)).put("MerchantId", appId).put("appId", appId)
                        .put("notifyAddress", NOTIFY_ADDRESS).put("payPointNum", payPoint);
            } else {
                extra.put("payPointNum", payPoint).put("date", new SimpleDateFormat("yyyyMMdd").format(new Date()));
            }
        }
        return answer.put("extraParams", extra.toString());
    }

    /** 1 with status 0 unpaid, 1 paid, 2 no such order of this user and price; 2 unknown app, 3 user not logged in. */
    private static JSONObject checkOrder(JSONObject request) throws JSONException {
        if (!isAppKnown(request)) {
            return result(2);
        }
        User user = loggedInUser(request);
        if (user == null) {
            return result(3);
        }
        Order order = orders.get(request.optString("order"));
        boolean mine = order != null && order.userId.equals(user.id) && order.price == request.optInt("price");
        return result(1).put("status", mine ? order.status : 2);
    }

    /** 1 spent, 2 too few coins, 3 no coins asked, 4 user not logged in, 5 unknown app. */
    private static JSONObject spend(JSONObject request) throws JSONException {
        if (!isAppKnown(request)) {
            return result(5);
        }
        User user = loggedInUser(request);
        if (user == null) {
            return result(4);
        }
        int coins = request.optInt("coins");
        if (coins <= 0) {
            return result(3);
        }
        if (user.coins < coins) {
            return result(2);
        }
        user.coins -= coins;
        return result(1).put("order", newOrder(user, coins, 1)).put("product", request.optInt("product"))
                .put("coins", coins).put("finalCoins", user.coins).put("gameorder", request.opt("gameOrder"));
    }

    /** 1 with the account, 2 not logged in. */
    private static JSONObject getUserInfo(JSONObject request) throws JSONException {
        User user = loggedInUser(request);
        if (user == null) {
            return result(2);
        }
        return result(1).put("userId", Integer.parseInt(user.id)).put("token", user.token)
                .put("nickName", user.name).put("coins", user.coins)
                .put("avatar", "http://user.gamehall.example:30002/avatar/" + request.optString("avatarNo") + ".png");
    }

    /** 1 with the user whose device has this IMEI, 2 none. */
    private static JSONObject getUserId(JSONObject request) throws JSONException {
        String imei = request.optString("imei");
        for (User user : users.values()) {
            if (!imei.isEmpty() && imei.equals(user.imei)) {
                return result(1).put("userId", Integer.parseInt(user.id)).put("userName", user.name)
                        .put("token", user.token);
            }
        }
        return result(2);
    }
}
