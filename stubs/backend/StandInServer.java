/*
 * Stand-in for the game's backend server (the sign-in and payment API at the sdkHost that
 * GC_InitSDK hands to GCCore.apiBaseURL), which is not rebuilt here. A plain JDK HttpServer on
 * 127.0.0.1 and a free port; it answers every path the SDK uses from the request and what it holds
 * (users, linked accounts, sessions, email accounts and codes, orders). Mail is not sent: each
 * verification code is printed and kept for mailedCode(). JSON goes through the small reader and
 * writer at the end, so the server runs in plain Java as well as under Robolectric. Products come
 * from the file stubs/products.json, relative to the working directory (Maven's basedir).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
    private static final long ACCESS_SECONDS = 3600;
    private static final long REFRESH_SECONDS = 30L * 24 * 3600;
    private static final long STAMP_WINDOW = 600;
    private static final long CODE_SECONDS = 600;
    private static final long DAILY_SECONDS = 2 * 3600;
    private static final String REGION = "US";
    private static final List<Object> LOGIN_TYPES = List.of("guest", "device", "email", "google", "line");
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    private static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final long code;

        Fail(int status, long code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private static class User {
        final String id = UUID.randomUUID().toString();
        final Map<String, String> links = new LinkedHashMap<>();
        int ageType;
        String idNumber = "";
        String idName = "";
        long onlineDay;
        long usedSeconds;
        long lastOnline;
    }

    private static class Order {
        String id, userId, productID, channelProductID, currency, goodsName, roleID, serverID, purchaseToken;
        double amount;
        boolean paid;
        long paidAt;
    }

    private record Product(String productID, String channelProductID, String goodsName, double amount,
                           String currency, String storeType, String version, String requestPurchase) { }

    private record Code(String code, long issued) { }

    private record Stamp(String id, long time) { }

    private final SecretKeySpec aesKey;
    private final byte[] jwtSecret = new byte[32];
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Product> catalog = new LinkedHashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, String> mailed = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Set<String> usedPurchaseTokens = new HashSet<>();
    private final Set<String> activeDays = new HashSet<>();
    private final Map<String, String> apps = new HashMap<>();
    private HttpServer http;
    private int orderSeq;

    private StandInServer(String configKey, Path catalogFile) throws IOException, GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(configKey.getBytes(StandardCharsets.UTF_8));
        aesKey = new SecretKeySpec(digest, 0, 16, "AES");
        random.nextBytes(jwtSecret);
        for (Object item : (List<?>) parse(new String(Files.readAllBytes(catalogFile), StandardCharsets.UTF_8))) {
            Map<?, ?> p = (Map<?, ?>) item;
            Map<?, ?> option = (Map<?, ?>) p.get("option");
            catalog.put((String) p.get("productID"), new Product((String) p.get("productID"),
                    (String) p.get("channelProductID"), (String) p.get("goodsName"), ((Number) p.get("amount")).doubleValue(),
                    (String) p.get("currency"), (String) p.get("storeType"),
                    (String) option.get("version"), (String) option.get("requestPurchase")));
        }
    }

    /** Starts with the blank config key of src/main/assets/gocross-sdk.json. */
    public static StandInServer start() {
        return start("");
    }

    /** Starts with the config key the SDK encrypts with, and the catalog stubs/products.json. */
    public static StandInServer start(String configKey) {
        return start(configKey, Paths.get("stubs", "products.json"));
    }

    public static StandInServer start(String configKey, Path catalogFile) {
        try {
            StandInServer server = new StandInServer(configKey, catalogFile);
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.http.createContext("/", server::handle);
            server.http.start();
            System.out.println("[backend] listening on " + server.url());
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last verification code mailed to that address, or null if none was. */
    public synchronized String mailedCode(String email) {
        return mailed.get(email);
    }

    /** Registers an app: a /v1/auth/sign for that package with another sign is then refused. */
    public synchronized void registerApp(String packageName, String sign) {
        apps.put(packageName, sign);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String reply;
        try {
            reply = route(method, path, ex.getRequestURI().getRawQuery(), body,
                    ex.getRequestHeaders().getFirst("Authorization"));
        } catch (Fail f) {
            status = f.status;
            reply = write(obj("message", f.getMessage(), "code", f.code));
        } catch (RuntimeException e) {
            // a value of the wrong type somewhere in the request
            status = 400;
            reply = write(obj("message", "bad request: " + e, "code", 1001L));
        }
        System.out.println("[backend] " + method + " " + ex.getRequestURI() + " -> " + status);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String route(String method, String path, String query, String body, String authorization) {
        switch (method + " " + path) {
            case "POST /v1/auth/login/guest":
                return login("guest", stamp(field(json(body), "device")).id());
            case "POST /v1/auth/login/device":
                return login("device", stamp(field(json(body), "device")).id());
            case "POST /v1/auth/login/google":
                return login("google", account(field(json(body), "idToken")));
            case "POST /v1/auth/login/line":
                return login("line", account(field(json(body), "accessToken")));
            case "POST /v1/auth/login/email":
                return emailLogin(json(body));
            case "POST /v1/auth/email/code":
                return sendCode(json(body));
            case "POST /v1/auth/signup/email":
                return signUp(json(body));
            case "POST /v1/auth/email/passwd":
                return editPassword(json(body));
            case "POST /v1/auth/token/refresh":
                return refresh(authorization);
            case "POST /v1/auth/link/google":
                return link(user(authorization), "google", account(field(json(body), "idToken")));
            case "POST /v1/auth/link/line":
                return link(user(authorization), "line", account(field(json(body), "accessToken")));
            case "POST /v1/auth/link/email":
                return linkEmail(user(authorization), json(body));
            case "DELETE /v1/auth/link/google":
                return unlink(user(authorization), "google");
            case "DELETE /v1/auth/link/line":
                return unlink(user(authorization), "line");
            case "DELETE /v1/auth/link/email":
                return unlink(user(authorization), "email");
            case "GET /v1/auth/linked":
                return write(new ArrayList<Object>(user(authorization).links.keySet()));
            case "GET /v1/auth/user":
                return userInfo(user(authorization));
            case "POST /v1/auth/user":
                return setAgeType(user(authorization), json(body));
            case "POST /v1/auth/logout":
                return logout(user(authorization));
            case "GET /v1/auth/user/time_left":
                return timeLeft(user(authorization));
            case "POST /v1/auth/user/id_number":
                return idNumber(user(authorization), json(body));
            case "GET /v1/auth/config":
                return write(obj("loginType", LOGIN_TYPES, "unlink", true));
            case "POST /v1/auth/dau":
                return dau(json(body));
            case "POST /v1/auth/online":
                return online(json(body));
            case "POST /v1/auth/sign":
                return sign(json(body));
            case "GET /v1/payment/product/play_store":
            case "GET /v1/payment/product/test":
                return products(query);
            case "POST /v1/payment/orders/gwallet":
                return createGwalletOrder(user(authorization), json(body));
            case "POST /v1/payment/verify/gwallet":
                return verifyGwallet(user(authorization), json(body));
            case "POST /v1/payment/orders/test":
                return createTestOrder(user(authorization), json(body));
            default:
                throw new Fail(404, 1025, "no such path: " + method + " " + path);
        }
    }

    // ---- helpers ----

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A request body as a JSON object (an empty body is an empty object). */
    private static Map<?, ?> json(String body) {
        Object value = body.isEmpty() ? new HashMap<>() : parse(body);
        if (!(value instanceof Map)) {
            throw new Fail(400, 1001, "body is not a JSON object");
        }
        return (Map<?, ?>) value;
    }

    private static String field(Map<?, ?> o, String name) {
        Object value = o.get(name);
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw new Fail(400, 1001, "missing " + name);
        }
        return (String) value;
    }

    private static String text(Map<?, ?> o, String name) {
        Object value = o.get(name);
        return value instanceof String ? (String) value : "";
    }

    /** Decrypts an `id + "." + unixSeconds` field and checks the time is recent. */
    private Stamp stamp(String cipherText) {
        String plain;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey);
            plain = new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Fail(400, 1002, "cannot decrypt");
        }
        int dot = plain.lastIndexOf('.');
        long time;
        try {
            time = Long.parseLong(plain.substring(dot + 1));
        } catch (NumberFormatException e) {
            throw new Fail(400, 1002, "no time stamp");
        }
        if (dot < 1 || Math.abs(now() - time) > STAMP_WINDOW) {
            throw new Fail(400, 1002, "stale or empty stamp");
        }
        return new Stamp(plain.substring(0, dot), time);
    }

    /** A provider token names its account: the `sub` of a JWT-shaped token, else the whole text. */
    private static String account(String token) {
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                Object claims = parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
                if (claims instanceof Map && !text((Map<?, ?>) claims, "sub").isEmpty()) {
                    return text((Map<?, ?>) claims, "sub");
                }
            } catch (IllegalArgumentException | Fail e) {
                // not a JWT: the text itself names the account
            }
        }
        return token;
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(jwtSecret, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String jwt(Map<String, Object> claims) {
        String head = base64Url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64Url(write(claims).getBytes(StandardCharsets.UTF_8));
        return head + "." + base64Url(hmac(head));
    }

    /** The claims of a token this server signed, of that kind and not expired; else 401. */
    private Map<?, ?> claims(String authorization, String kind) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            throw new Fail(401, 1301, "missing Bearer token");
        }
        String[] parts = authorization.substring(7).trim().split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(base64Url(hmac(parts[0] + "." + parts[1])).getBytes(StandardCharsets.UTF_8),
                parts[2].getBytes(StandardCharsets.UTF_8))) {
            throw new Fail(401, 1301, "invalid token");
        }
        Map<?, ?> claims = (Map<?, ?>) parse(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        if (!kind.equals(claims.get("typ"))) {
            throw new Fail(401, 1301, "not " + kind + " token");
        }
        if (((Number) claims.get("exp")).longValue() <= now()) {
            throw new Fail(401, 1302, "token expired");
        }
        return claims;
    }

    private String token(String userId, String sessionId, String kind, long seconds) {
        long now = now();
        Map<String, Object> claims = obj("sub", userId, "typ", kind, "iat", now, "exp", now + seconds,
                kind.equals("refresh") ? "jti" : "sid", sessionId);
        return write(obj("accessToken", jwt(claims), "tokenType", "Bearer", "expiresIn", seconds));
    }

    /** Opens a session for the user: a refresh Token. */
    private String session(User user) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, user.id);
        return token(user.id, id, "refresh", REFRESH_SECONDS);
    }

    /** The user an access token names, while its session lasts. */
    private User user(String authorization) {
        Map<?, ?> claims = claims(authorization, "access");
        if (!text(claims, "sub").equals(sessions.get(text(claims, "sid")))) {
            throw new Fail(401, 1301, "session ended");
        }
        return users.get(text(claims, "sub"));
    }

    private static String hash(String email, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((email + ":" + password).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(d);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- sign-in ----

    /** Signs in the user linked to that provider account, creating one on first use. */
    private String login(String provider, String account) {
        String userId = accounts.get(provider + ":" + account);
        User user = userId == null ? null : users.get(userId);
        if (user == null) {
            user = new User();
            user.links.put(provider, account);
            users.put(user.id, user);
            accounts.put(provider + ":" + account, user.id);
            System.out.println("[backend] new user " + user.id + " (" + provider + ")");
        }
        return session(user);
    }

    private static String checkEmail(Map<?, ?> o) {
        String email = field(o, "email");
        if (!email.matches("^[^@\\s]+@[^@\\s]+\\.[A-Za-z]+$")) {
            throw new Fail(400, 1105, "invalid email");
        }
        return email;
    }

    private static String checkPassword(Map<?, ?> o) {
        String password = field(o, "password");
        if (password.length() < 6 || password.length() > 32) {
            throw new Fail(400, 1105, "password must be 6 to 32 characters");
        }
        return password;
    }

    /** Uses up the code last mailed to the address; any other code is refused. */
    private void useCode(String email, String code) {
        Code sent = codes.get(email);
        if (sent == null || !sent.code().equals(code) || now() - sent.issued() > CODE_SECONDS) {
            throw new Fail(400, 1104, "wrong or expired verification code");
        }
        codes.remove(email);
    }

    private String emailLogin(Map<?, ?> o) {
        String email = field(o, "email");
        String password = field(o, "password");
        String userId = accounts.get("email:" + email);
        if (userId == null) {
            throw new Fail(400, 1101, "email not registered");
        }
        if (!hash(email, password).equals(passwords.get(email))) {
            throw new Fail(400, 1102, "wrong password");
        }
        return session(users.get(userId));
    }

    private String sendCode(Map<?, ?> o) {
        String email = checkEmail(o);
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(email, new Code(code, now()));
        mailed.put(email, code);
        System.out.println("[backend] mail to " + email + ": your verification code is " + code);
        return "{}";
    }

    private String signUp(Map<?, ?> o) {
        String email = checkEmail(o);
        String password = checkPassword(o);
        if (accounts.containsKey("email:" + email)) {
            throw new Fail(400, 1103, "email already registered");
        }
        useCode(email, field(o, "code"));
        passwords.put(email, hash(email, password));
        return login("email", email);
    }

    private String editPassword(Map<?, ?> o) {
        String email = checkEmail(o);
        String password = checkPassword(o);
        if (!accounts.containsKey("email:" + email)) {
            throw new Fail(400, 1101, "email not registered");
        }
        useCode(email, field(o, "code"));
        passwords.put(email, hash(email, password));
        return "{}";
    }

    private String refresh(String authorization) {
        Map<?, ?> claims = claims(authorization, "refresh");
        String sessionId = text(claims, "jti");
        if (!text(claims, "sub").equals(sessions.get(sessionId))) {
            throw new Fail(401, 1301, "unknown refresh token");
        }
        return token(text(claims, "sub"), sessionId, "access", ACCESS_SECONDS);
    }

    private String logout(User user) {
        sessions.values().removeIf(user.id::equals);
        return "{}";
    }

    // ---- linked accounts ----

    private String link(User user, String provider, String account) {
        String owner = accounts.get(provider + ":" + account);
        if (owner != null && !owner.equals(user.id)) {
            throw new Fail(400, 1201, provider + " account is linked to another user");
        }
        if (owner == null && user.links.containsKey(provider)) {
            throw new Fail(400, 1202, "another " + provider + " account is already linked");
        }
        user.links.put(provider, account);
        accounts.put(provider + ":" + account, user.id);
        return "{}";
    }

    private String linkEmail(User user, Map<?, ?> o) {
        String email = checkEmail(o);
        String password = checkPassword(o);
        if (accounts.containsKey("email:" + email)) {
            throw new Fail(400, 1103, "email already registered");
        }
        if (user.links.containsKey("email")) {
            throw new Fail(400, 1202, "another email is already linked");
        }
        useCode(email, field(o, "code"));
        passwords.put(email, hash(email, password));
        return link(user, "email", email);
    }

    private String unlink(User user, String provider) {
        if (!user.links.containsKey(provider)) {
            throw new Fail(400, 1203, provider + " is not linked");
        }
        if (user.links.size() == 1) {
            throw new Fail(400, 1204, "cannot unlink the only sign-in");
        }
        String account = user.links.remove(provider);
        accounts.remove(provider + ":" + account);
        if (provider.equals("email")) {
            passwords.remove(account);
        }
        return "{}";
    }

    // ---- user ----

    private static String userInfo(User user) {
        return write(obj("uuid", user.id, "region", REGION, "ageType", user.ageType));
    }

    private static String setAgeType(User user, Map<?, ?> o) {
        Object ageType = o.get("ageType");
        if (!(ageType instanceof Long) || (Long) ageType < 1 || (Long) ageType > Integer.MAX_VALUE) {
            throw new Fail(400, 1401, "invalid ageType");
        }
        user.ageType = ((Long) ageType).intValue();
        return "{}";
    }

    private static String idNumber(User user, Map<?, ?> o) {
        String number = field(o, "number").toUpperCase();
        String name = field(o, "name");
        int sum = 0;
        for (int i = 0; i < 17 && number.matches("\\d{17}[\\dX]"); i++) {
            sum += (number.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        if (!number.matches("\\d{17}[\\dX]") || "10X98765432".charAt(sum % 11) != number.charAt(17)) {
            throw new Fail(400, 1402, "invalid id number");
        }
        user.idNumber = number;
        user.idName = name;
        return "{}";
    }

    private static void newDay(User user, long time) {
        if (user.onlineDay != time / 86400) {
            user.onlineDay = time / 86400;
            user.usedSeconds = 0;
            user.lastOnline = 0;
        }
    }

    /** Seconds of today's play time left, less what the online reports have counted. */
    private static String timeLeft(User user) {
        newDay(user, now());
        return write(obj("timeLeft", Math.max(0, DAILY_SECONDS - user.usedSeconds)));
    }

    private User reporter(Stamp stamp) {
        User user = users.get(stamp.id());
        if (user == null) {
            throw new Fail(400, 1003, "unknown user");
        }
        return user;
    }

    private String dau(Map<?, ?> o) {
        Stamp stamp = stamp(field(o, "uuid"));
        User user = reporter(stamp);
        if (activeDays.add(stamp.time() / 86400 + ":" + user.id)) {
            System.out.println("[backend] daily active: " + user.id);
        }
        return "{}";
    }

    /** Counts the time since the user's last online report (at most a minute) as played. */
    private String online(Map<?, ?> o) {
        Stamp stamp = stamp(field(o, "uuid"));
        User user = reporter(stamp);
        newDay(user, stamp.time());
        if (user.lastOnline > 0 && stamp.time() > user.lastOnline) {
            user.usedSeconds += Math.min(60, stamp.time() - user.lastOnline);
        }
        user.lastOnline = Math.max(user.lastOnline, stamp.time());
        return "{}";
    }

    private String sign(Map<?, ?> o) {
        String sign = field(o, "sign");
        String registered = apps.get(field(o, "packageName"));
        if (registered != null && !registered.equals(sign)) {
            throw new Fail(400, 267, "invalid signature");
        }
        return "{}";
    }

    // ---- payment ----

    private String products(String query) {
        String ids = "";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("ids=")) {
                ids = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
            }
        }
        if (ids.isEmpty()) {
            throw new Fail(400, 1001, "missing ids");
        }
        List<Object> reply = new ArrayList<>();
        for (String id : ids.split(",")) {
            Product p = catalog.get(id);
            if (p == null) {
                throw new Fail(400, 2001, "unknown product: " + id);
            }
            reply.add(obj("productID", p.productID(), "channelProductID", p.channelProductID(), "amount", p.amount(),
                    "currency", p.currency(), "storeType", p.storeType(),
                    "option", obj("version", p.version(), "requestPurchase", p.requestPurchase())));
        }
        return write(reply);
    }

    /** An order from CreateOrder JSON, checked against the catalog. */
    private Order order(User user, Map<?, ?> o) {
        if (!(o.get("products") instanceof List) || ((List<?>) o.get("products")).isEmpty()) {
            throw new Fail(400, 1001, "missing products");
        }
        double total = 0;
        List<String> names = new ArrayList<>();
        Product first = null;
        for (Object item : (List<?>) o.get("products")) {
            Map<?, ?> line = item instanceof Map ? (Map<?, ?>) item : Map.of();
            Product p = catalog.get(text(line, "productID"));
            if (p == null || !p.channelProductID().equals(line.get("channelProductID"))) {
                throw new Fail(400, 2001, "unknown product: " + text(line, "productID"));
            }
            long quantity = line.get("quantity") instanceof Long ? (Long) line.get("quantity") : 1;
            if (quantity < 1 || !p.currency().equals(o.get("payCurrency")) || !p.storeType().equals(o.get("storeType"))) {
                throw new Fail(400, 2002, "order does not match product " + p.productID());
            }
            total += p.amount() * quantity;
            names.add(quantity == 1 ? p.goodsName() : p.goodsName() + " x" + quantity);
            first = first == null ? p : first;
        }
        if (!(o.get("payAmount") instanceof Number) || Math.abs(total - ((Number) o.get("payAmount")).doubleValue()) > 0.005) {
            throw new Fail(400, 2002, "payAmount should be " + total);
        }
        Order order = new Order();
        order.id = String.format("GC%d%04d", now(), ++orderSeq);
        order.userId = user.id;
        order.productID = first.productID();
        order.channelProductID = first.channelProductID();
        order.amount = Math.round(total * 100) / 100.0;
        order.currency = first.currency();
        order.goodsName = String.join(" + ", names);
        order.roleID = text(o, "roleID");
        order.serverID = text(o, "serverID");
        orders.put(order.id, order);
        System.out.println("[backend] order " + order.id + ": " + order.goodsName + " for " + user.id);
        return order;
    }

    private String pay(Order order, String purchaseToken) {
        order.paid = true;
        order.paidAt = now();
        order.purchaseToken = purchaseToken;
        usedPurchaseTokens.add(purchaseToken);
        return receipt(order);
    }

    private static String receipt(Order order) {
        String receipt = write(obj("orderID", order.id, "productID", order.productID,
                "channelProductID", order.channelProductID, "amount", order.amount, "currency", order.currency,
                "roleID", order.roleID, "serverID", order.serverID, "purchaseToken", order.purchaseToken,
                "paidAt", order.paidAt));
        return write(obj("receiptData", receipt));
    }

    private String createGwalletOrder(User user, Map<?, ?> o) {
        Order order = order(user, o);
        String gwalletOrder = write(obj("orderID", order.id, "productID", order.productID));
        return write(obj("goodsName", order.goodsName, "orderID", order.id, "gwalletOrder", gwalletOrder));
    }

    private String createTestOrder(User user, Map<?, ?> o) {
        return pay(order(user, o), "test-" + UUID.randomUUID());
    }

    /** Verifies a stored order (it must be paid) or a wallet purchase (pays the newest open order). */
    private String verifyGwallet(User user, Map<?, ?> o) {
        if (o.containsKey("orderID")) {
            Order order = orders.get(text(o, "orderID"));
            if (order == null || !order.userId.equals(user.id)) {
                throw new Fail(400, 2003, "no such order");
            }
            if (!order.paid) {
                throw new Fail(400, 2004, "order is not paid");
            }
            return receipt(order);
        }
        String request = field(o, "requestPurchase");
        String purchaseToken = field(o, "purchaseToken");
        Product product = null;
        for (Product p : catalog.values()) {
            product = p.requestPurchase().equals(request) ? p : product;
        }
        if (product == null) {
            throw new Fail(400, 2001, "purchase of no known product");
        }
        if (usedPurchaseTokens.contains(purchaseToken)) {
            throw new Fail(400, 2005, "purchase token already used");
        }
        Order open = null;
        for (Order order : orders.values()) {
            if (order.userId.equals(user.id) && !order.paid && order.productID.equals(product.productID())) {
                open = order;
            }
        }
        if (open == null) {
            throw new Fail(400, 2006, "no open order for " + product.productID());
        }
        return pay(open, purchaseToken);
    }

    // ---- JSON: objects are Maps, arrays Lists, numbers Long or Double ----

    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(Object value, StringBuilder out) {
        if (value instanceof Map) {
            out.append('{');
            String comma = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.append(comma);
                write(e.getKey(), out);
                out.append(':');
                write(e.getValue(), out);
                comma = ",";
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            String comma = "";
            for (Object item : (List<?>) value) {
                out.append(comma);
                write(item, out);
                comma = ",";
            }
            out.append(']');
        } else if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                if (c == '"' || c == '\\') {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        } else {
            // numbers (a Double keeps its ".0", so it reads back as a Double) and booleans; null
            out.append(value);
        }
    }

    /** Parses JSON text; malformed text is a 400. */
    private static Object parse(String text) {
        int[] at = {0};
        Object value = parse(text, at);
        if (skip(text, at) < text.length()) {
            throw new Fail(400, 1001, "malformed JSON");
        }
        return value;
    }

    private static int skip(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) {
            at[0]++;
        }
        return at[0];
    }

    private static void expect(String s, int[] at, char c) {
        if (skip(s, at) >= s.length() || s.charAt(at[0]) != c) {
            throw new Fail(400, 1001, "malformed JSON: '" + c + "' expected at " + at[0]);
        }
        at[0]++;
    }

    private static Object parse(String s, int[] at) {
        if (skip(s, at) >= s.length()) {
            throw new Fail(400, 1001, "malformed JSON: value expected at " + at[0]);
        }
        char c = s.charAt(at[0]);
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            at[0]++;
            if (skip(s, at) < s.length() && s.charAt(at[0]) == '}') {
                at[0]++;
                return map;
            }
            do {
                skip(s, at);
                Object key = parse(s, at);
                if (!(key instanceof String)) {
                    throw new Fail(400, 1001, "malformed JSON: key expected at " + at[0]);
                }
                expect(s, at, ':');
                map.put((String) key, parse(s, at));
            } while (skip(s, at) < s.length() && s.charAt(at[0]) == ',' && ++at[0] > 0);
            expect(s, at, '}');
            return map;
        }
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            at[0]++;
            if (skip(s, at) < s.length() && s.charAt(at[0]) == ']') {
                at[0]++;
                return list;
            }
            do {
                list.add(parse(s, at));
            } while (skip(s, at) < s.length() && s.charAt(at[0]) == ',' && ++at[0] > 0);
            expect(s, at, ']');
            return list;
        }
        if (c == '"') {
            StringBuilder out = new StringBuilder();
            for (at[0]++; at[0] < s.length() && s.charAt(at[0]) != '"'; at[0]++) {
                char ch = s.charAt(at[0]);
                if (ch == '\\' && at[0] + 1 < s.length()) {
                    char e = s.charAt(++at[0]);
                    int u = "\"\\/bfnrt".indexOf(e);
                    if (u >= 0) {
                        out.append("\"\\/\b\f\n\r\t".charAt(u));
                    } else if (e == 'u' && at[0] + 4 < s.length()) {
                        out.append((char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16));
                        at[0] += 4;
                    } else {
                        throw new Fail(400, 1001, "malformed JSON: bad escape at " + at[0]);
                    }
                } else {
                    out.append(ch);
                }
            }
            expect(s, at, '"');
            return out.toString();
        }
        for (String word : Arrays.asList("true", "false", "null")) {
            if (s.startsWith(word, at[0])) {
                at[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = at[0];
        while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) {
            at[0]++;
        }
        String number = s.substring(start, at[0]);
        try {
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        } catch (NumberFormatException e) {
            throw new Fail(400, 1001, "malformed JSON at " + start);
        }
    }
}
