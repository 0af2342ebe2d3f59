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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Server replacement, on 127.0.0.1, for what the app and its SDK call and can't reach here: the
 * app's backend (events, lists, tickets, users, pages), the image host that AddEventActivity
 * uploads posters to, and the SDK's API (actions, uploads and the API-key check, a licence server
 * that always refuses). Its state is seeded from stubs/data and changed by the calls.
 */
public final class StandInServer {

    public static final int PORT = 18080;
    private static final String BASE = "http://127.0.0.1:" + PORT;

    private final HttpServer server;
    private final Path dataDir;
    private final Random random = new Random();

    // state
    private JSONObject seed;
    private List<JSONObject> events, ticketTypes, tickets, users, actions;
    /** What the calls sent that the app only logs: each route's received form, in order. */
    public final Map<String, List<Map<String, String>>> received = new HashMap<>();
    public final Map<String, byte[]> images = new HashMap<>();
    public final List<JSONObject> transactions = new ArrayList<>(), messageLogs = new ArrayList<>();
    private int nextId;

    public StandInServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on the settings' port with the data files in stubs/data. */
    public static StandInServer start() throws IOException {
        StandInServer s = new StandInServer(Paths.get(System.getProperty("standin.data", "stubs/data")));
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Server replacement listening on " + BASE);
    }

    /** Back to the seeded state. */
    public synchronized void reset() throws IOException {
        try {
            seed = new JSONObject(new String(Files.readAllBytes(dataDir.resolve("seed.json")), StandardCharsets.UTF_8));
            events = new ArrayList<>();
            ticketTypes = new ArrayList<>();
            tickets = new ArrayList<>();
            users = new ArrayList<>();
            actions = list(new JSONArray(new String(Files.readAllBytes(dataDir.resolve("actions.json")), StandardCharsets.UTF_8)));
            nextId = 100;
            for (JSONObject event : list(seed.getJSONArray("events"))) addEvent(event, event.getJSONArray("tickets"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        received.clear();
        images.clear();
        images.put("poster.png", Files.readAllBytes(dataDir.resolve("poster.png")));
        transactions.clear();
        messageLogs.clear();
    }

    // ---- state access for the tests

    public synchronized List<JSONObject> tickets() {
        return new ArrayList<>(tickets);
    }

    public synchronized List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    public synchronized JSONObject user(String userId) {
        return find(users, "userid", userId);
    }

    public synchronized List<Map<String, String>> received(String path) {
        return received.containsKey(path) ? new ArrayList<>(received.get(path)) : new ArrayList<Map<String, String>>();
    }

    /** Adds a ticket as the server would have it after a reservation, for tests that start there. */
    public synchronized JSONObject addTicket(String userId, String ticketCountId, String payStatus) throws JSONException {
        JSONObject type = find(ticketTypes, "ticket_count_id", ticketCountId);
        JSONObject ticket = new JSONObject().put("ticket_id", String.valueOf(nextId++)).put("reference", newCode(8))
                .put("ticket_count_id", ticketCountId).put("event_id", type.getString("event_id")).put("userid", userId)
                .put("pay_status", payStatus).put("event_status", "pending").put("note", "").put("acknowledged", false);
        tickets.add(ticket);
        return ticket;
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (contentType.startsWith("application/x-www-form-urlencoded"))
                form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            Object reply;
            synchronized (this) {
                received.computeIfAbsent(path, k -> new ArrayList<>()).add(form);
                reply = route(path, form, body, exchange);
            }
            if (reply == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (reply instanceof byte[]) {
                send(exchange, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", (byte[]) reply);
            } else {
                String text = reply.toString();
                send(exchange, 200, text.startsWith("<") ? "text/html" : "text/plain", text.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object route(String path, Map<String, String> p, byte[] body, HttpExchange exchange) throws JSONException {
        switch (path) {
            // events
            case "/events/get":
            case "/events/district": return eventsIn(parseList(p.get("district")), parseList(p.get("types")));
            case "/events/suggested": return suggested(p);
            case "/events/hot": return hot();
            case "/events/ticket_count": return ticketCount(p.get("event_id"));
            case "/events/add": return addEventFromForm(p);
            case "/events/media_link": return updateMediaLink(p);
            // lists
            case "/lists/payment_providers": return withImageHost(seed.getJSONArray("payment_providers"));
            case "/lists/commission": return filter(seed.getJSONArray("commissions"), "provider_id", p.get("provider_id"));
            case "/lists/locations": return seed.getJSONArray("locations");
            case "/lists/organisers": return seed.getJSONArray("organisers");
            case "/lists/event_types": return seed.getJSONArray("event_types");
            // tickets
            case "/tickets/reserve": return reserve(p);
            case "/tickets/user": return userTickets(p.get("userid"));
            case "/tickets/qr_details": return qrDetails(p.get("reference"));
            case "/tickets/check_paid": return checkPaid(p.get("userid"));
            case "/tickets/check_unpaid": return new JSONArray().put("0").put(count(p.get("userid"), "reserved"));
            case "/tickets/complete_payment": return completePayment(p);
            case "/tickets/complete_transfer": return completeTransfer(p);
            case "/tickets/redeem": return redeem(p);
            case "/tickets/ussd_checkout":
            case "/tickets/ussd_checkout_error":
            case "/tickets/incomplete_sms": return "success";
            // users and device
            case "/users/register": return register(p);
            case "/users/device_model": // "name" is the phone's market name, kept apart from the user's
                p.put("device_name", p.getOrDefault("name", ""));
                return updateUser(p, "manufacturer", "model", "device_name");
            case "/users/app_version": return updateUser(p, "version_name");
            case "/users/mobile_operator": return updateUser(p, "operator");
            case "/users/fcm_token": return updateUser(p, "token");
            case "/users/feedback": return p.getOrDefault("feedback", "").trim().isEmpty() ? "failed" : "success";
            case "/users/share_count": return shareCount(p.get("userid"));
            // pages
            case "/pages/privacy_policy": return page("Privacy policy", "Phwando keeps your name, e-mail and tickets to sell and check tickets.");
            case "/pages/terms_of_service": return page("Terms of service", "Tickets are sold by the organisers; reserved tickets expire after 48 hours.");
            case "/pages/tickets_help": return page("Tickets help", "Reserve a ticket, pay with mobile money, and show its QR at the gate.");
            case "/pages/facebook": return page("Phwando on Facebook", "News about events and tickets.");
            case "/app": return page("Phwando", "Find events and buy tickets.");
            // image host
            case "/imagehost/token": return new JSONArray().put(new JSONObject().put("access_token", "token-" + newCode(12)));
            case "/imagehost/upload": return upload(p, exchange);
            // SDK API
            case "/sdk/actions": return sdkActions(exchange.getRequestURI().getRawQuery());
            case "/sdk/transactions": return sdkTransactions(body);
            case "/sdk/message_logs": return sdkMessageLogs(body);
            case "/sdk/api_key_check": return new JSONObject().put("is_valid", false);
            default:
                if (path.startsWith("/images/")) return images.get(path.substring("/images/".length()));
                return null;
        }
    }

    // ---- events

    private void addEvent(JSONObject event, JSONArray types) throws JSONException {
        events.add(event);
        for (int i = 0; i < types.length(); i++) {
            JSONObject type = types.getJSONObject(i);
            ticketTypes.add(new JSONObject().put("ticket_count_id", String.valueOf(ticketTypes.size() + 1))
                    .put("event_id", event.getString("event_id")).put("ticket_type", type.getString("ticket_type"))
                    .put("price", type.getInt("price")).put("tickets_left", type.getInt("tickets_left")));
        }
    }

    /** The event as the app reads it: its location, organiser and type joined in. */
    private JSONObject eventOut(JSONObject e) throws JSONException {
        JSONObject location = find(list(seed.getJSONArray("locations")), "location_id", e.getString("location_id"));
        JSONObject organiser = find(list(seed.getJSONArray("organisers")), "organiser_id", e.getString("organiser_id"));
        JSONObject type = find(list(seed.getJSONArray("event_types")), "event_type_id", e.getString("event_type_id"));
        JSONObject out = new JSONObject();
        for (String key : new String[]{"event_id", "title", "event_description", "start_date", "end_date", "start_time",
                "end_time", "price", "location_id", "organiser_id", "event_type_id", "mode", "has_link"})
            out.put(key, e.getString(key));
        out.put("media_link", e.optString("media_link", BASE + "/images/poster.png"));
        out.put("location_name", location.getString("location_name"));
        out.put("district", location.getString("district"));
        out.put("coordinates", location.getString("coordinates"));
        out.put("organiser_name", organiser.getString("organiser_name"));
        out.put("email_address", organiser.getString("email_address"));
        out.put("type", type.getString("type"));
        out.put("type_description", type.getString("type_description"));
        out.put("has_tickets", filter(new JSONArray(ticketTypes), "event_id", e.getString("event_id")).length() > 0 ? "yes" : "no");
        return out;
    }

    private JSONArray eventsIn(List<String> districts, List<String> types) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject e : events) {
            JSONObject event = eventOut(e);
            if (containsIgnoreCase(districts, event.getString("district")) && types.contains(event.getString("event_type_id")))
                out.put(event);
        }
        return out;
    }

    private JSONArray suggested(Map<String, String> p) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject e : events) {
            if (e.getString("event_id").equals(p.get("event_id"))) continue;
            if (e.getString("location_id").equals(p.get("location_id")) || e.getString("organiser_id").equals(p.get("organiser_id"))
                    || e.getString("event_type_id").equals(p.get("event_type_id")))
                out.put(eventOut(e));
        }
        return out;
    }

    /** The events with the most tickets sold first. */
    private JSONArray hot() throws JSONException {
        List<JSONObject> sorted = new ArrayList<>(events);
        Map<String, Integer> sold = new HashMap<>();
        for (JSONObject t : tickets) sold.merge(t.getString("event_id"), 1, Integer::sum);
        sorted.sort((a, b) -> sold.getOrDefault(b.optString("event_id"), 0) - sold.getOrDefault(a.optString("event_id"), 0));
        JSONArray out = new JSONArray();
        for (JSONObject e : sorted) out.put(eventOut(e));
        return out;
    }

    private JSONArray ticketCount(String eventId) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject t : ticketTypes) {
            if (!t.getString("event_id").equals(eventId)) continue;
            out.put(new JSONObject().put("ticket_count_id", Integer.parseInt(t.getString("ticket_count_id")))
                    .put("ticket_type", t.getString("ticket_type")).put("price", t.getInt("price"))
                    .put("tickets_left", String.valueOf(t.getInt("tickets_left"))));
        }
        return out;
    }

    private JSONArray addEventFromForm(Map<String, String> p) throws JSONException {
        String[] required = {"title", "price", "event_description", "start_date", "end_date", "start_time", "end_time",
                "location_id", "organiser_id", "event_type_id"};
        for (String key : required)
            if (p.getOrDefault(key, "").isEmpty()) return new JSONArray().put("1").put("failed: " + key + " missing");
        JSONObject event = new JSONObject();
        for (String key : required) event.put(key, p.get(key));
        String id = String.valueOf(nextId++);
        event.put("event_id", id).put("mode", p.get("start_date").equals(p.get("end_date")) ? "single" : "multiple")
                .put("has_link", "no").put("submitted_by", p.getOrDefault("email_address", ""));
        addEvent(event, new JSONArray());
        return new JSONArray().put("0").put("success").put(id);
    }

    private String updateMediaLink(Map<String, String> p) throws JSONException {
        JSONObject event = find(events, "event_id", p.get("event_id"));
        if (event == null || p.getOrDefault("media_link", "").isEmpty()) return "failed";
        event.put("media_link", p.get("media_link"));
        return "success";
    }

    // ---- tickets

    private JSONArray reserve(Map<String, String> p) throws JSONException {
        JSONObject type = find(ticketTypes, "ticket_count_id", p.get("ticket_count_id"));
        if (type == null) return new JSONArray().put("1").put("failed: no such ticket");
        if (type.getInt("tickets_left") <= 0) return new JSONArray().put("1").put("failed: sold out");
        type.put("tickets_left", type.getInt("tickets_left") - 1);
        JSONObject ticket = addTicket(p.get("userid"), p.get("ticket_count_id"), "reserved");
        return new JSONArray().put("0").put("success").put(ticket.getString("reference"));
    }

    private JSONObject ticketOut(JSONObject t) throws JSONException {
        JSONObject type = find(ticketTypes, "ticket_count_id", t.getString("ticket_count_id"));
        JSONObject event = eventOut(find(events, "event_id", t.getString("event_id")));
        JSONObject user = find(users, "userid", t.getString("userid"));
        return new JSONObject().put("ticket_id", t.getString("ticket_id")).put("reference", t.getString("reference"))
                .put("event_id", t.getString("event_id")).put("title", event.getString("title"))
                .put("location_name", event.getString("location_name")).put("organiser_name", event.getString("organiser_name"))
                .put("start_date", event.getString("start_date")).put("end_date", event.getString("end_date"))
                .put("mode", event.getString("mode")).put("ticket_type", type.getString("ticket_type"))
                .put("price", type.getInt("price")).put("pay_status", t.getString("pay_status"))
                .put("event_status", t.getString("event_status")).put("userid", t.getString("userid"))
                .put("name", user == null ? "" : user.getString("name")).put("note", t.getString("note"));
    }

    /** Listing the tickets counts as the user having seen the paid ones (check_paid). */
    private String userTickets(String userId) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject t : tickets) {
            if (!t.getString("userid").equals(userId)) continue;
            out.put(ticketOut(t));
            if (t.getString("pay_status").equals("paid")) t.put("acknowledged", true);
        }
        return out.length() == 0 ? "" : out.toString();
    }

    private String qrDetails(String reference) throws JSONException {
        JSONObject t = find(tickets, "reference", reference);
        return t == null ? "" : new JSONArray().put(ticketOut(t)).toString();
    }

    /** [status, paid tickets, unpaid tickets, paid tickets the user has already listed]. */
    private JSONArray checkPaid(String userId) throws JSONException {
        int acknowledged = 0;
        for (JSONObject t : tickets)
            if (t.getString("userid").equals(userId) && t.getString("pay_status").equals("paid") && t.getBoolean("acknowledged")) acknowledged++;
        return new JSONArray().put("0").put(count(userId, "paid")).put(count(userId, "reserved")).put(acknowledged);
    }

    private int count(String userId, String payStatus) throws JSONException {
        int n = 0;
        for (JSONObject t : tickets)
            if (t.getString("userid").equals(userId) && t.getString("pay_status").equals(payStatus)) n++;
        return n;
    }

    private JSONArray completePayment(Map<String, String> p) throws JSONException {
        JSONObject t = find(tickets, "reference", p.get("reference"));
        if (t == null || !t.getString("pay_status").equals("reserved")) return new JSONArray().put("1").put("failed: no reserved ticket");
        int price = find(ticketTypes, "ticket_count_id", t.getString("ticket_count_id")).getInt("price");
        if (Integer.parseInt(p.getOrDefault("price", "0")) < price) return new JSONArray().put("1").put("failed: amount too low");
        t.put("pay_status", "paid").put("provider_reference", p.get("provider_reference")).put("acknowledged", false);
        return new JSONArray().put("0").put("success");
    }

    /** The ticket leaves its owner and waits for the recipient, who redeems it with the code. */
    private JSONArray completeTransfer(Map<String, String> p) throws JSONException {
        JSONObject t = find(tickets, "reference", p.get("reference"));
        if (t == null || !t.getString("pay_status").equals("paid") || !t.getString("userid").equals(p.get("userid")))
            return new JSONArray().put("1").put("failed: no paid ticket of this user");
        String code = newCode(5);
        t.put("userid", "").put("recipient", p.get("recipient")).put("redeem_code", code).put("transferred_by", p.get("userid"));
        return new JSONArray().put("0").put("success").put(code);
    }

    private JSONArray redeem(Map<String, String> p) throws JSONException {
        JSONObject t = find(tickets, "redeem_code", p.get("redeem_code"));
        if (t == null) return new JSONArray().put("0").put("failed").put("This code is not valid.");
        if (t.has("redeemed_at")) {
            JSONObject by = find(users, "userid", t.getString("userid"));
            return new JSONArray().put("0").put("duplicate").put("This code was already redeemed.")
                    .put(by == null ? t.getString("userid") : by.getString("name")).put(t.getString("redeemed_at"));
        }
        t.put("userid", p.get("userid")).put("redeemed_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        return new JSONArray().put("0").put("success").put("Ticket " + t.getString("reference") + " is now yours.");
    }

    // ---- users

    private JSONArray register(Map<String, String> p) throws JSONException {
        if (p.getOrDefault("firebase_id", "").isEmpty()) return new JSONArray().put("1").put("failed: no firebase id");
        JSONObject user = find(users, "firebase_id", p.get("firebase_id"));
        if (user == null) {
            user = new JSONObject().put("userid", String.valueOf(nextId++)).put("firebase_id", p.get("firebase_id")).put("share_count", 0);
            users.add(user);
        }
        user.put("name", p.getOrDefault("name", "")).put("email_address", p.getOrDefault("email_address", ""));
        return new JSONArray().put("0").put("success").put(user.getString("userid"));
    }

    private String updateUser(Map<String, String> p, String... keys) throws JSONException {
        JSONObject user = find(users, "userid", p.get("userid"));
        if (user == null) return "failed: no such user";
        for (String key : keys) user.put(key, p.getOrDefault(key, ""));
        return "success";
    }

    private String shareCount(String userId) throws JSONException {
        JSONObject user = find(users, "userid", userId);
        if (user == null) return "failed: no such user";
        user.put("share_count", user.getInt("share_count") + 1);
        return "success";
    }

    // ---- image host

    private Object upload(Map<String, String> p, HttpExchange exchange) throws JSONException {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!auth.startsWith("Bearer token-") || !p.containsKey("image")) return new JSONObject().put("success", false);
        String name = newCode(10) + ".jpg";
        images.put(name, Base64.getMimeDecoder().decode(p.get("image")));
        return new JSONObject().put("data", new JSONObject().put("link", BASE + "/images/" + name)).put("success", true);
    }

    // ---- SDK API

    private JSONArray sdkActions(String rawQuery) throws JSONException {
        List<String> hnis = new ArrayList<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && decode(kv[0]).equals("hni_list[]")) hnis.add(decode(kv[1]));
            }
        }
        JSONArray out = new JSONArray();
        for (JSONObject action : actions) {
            List<String> own = strings(action.getJSONArray("hni_list"));
            boolean match = hnis.isEmpty();
            for (String hni : hnis) match |= own.contains(hni);
            if (match) out.put(action);
        }
        return out;
    }

    private JSONObject sdkTransactions(byte[] body) throws JSONException {
        JSONArray sent = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("transactions");
        for (int i = 0; i < sent.length(); i++) transactions.add(sent.getJSONObject(i));
        return new JSONObject().put("created_or_updated", sent.length());
    }

    private String sdkMessageLogs(byte[] body) throws JSONException {
        messageLogs.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
        return "true";
    }

    // ---- helpers

    private JSONArray withImageHost(JSONArray providers) throws JSONException {
        JSONArray out = new JSONArray(providers.toString());
        for (int i = 0; i < out.length(); i++) out.getJSONObject(i).put("img_url", BASE + out.getJSONObject(i).getString("img_url"));
        return out;
    }

    private static String page(String title, String text) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
    }

    private String newCode(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) code.append(chars.charAt(random.nextInt(chars.length())));
        return code.toString();
    }

    /** "[a, b]" (a Java list's text) or ["a","b"] (JSON) as a list of trimmed values. */
    static List<String> parseList(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        for (String part : text.replaceAll("[\\[\\]\"]", "").split(","))
            if (!part.trim().isEmpty()) out.add(part.trim());
        return out;
    }

    private static boolean containsIgnoreCase(List<String> values, String value) {
        for (String v : values) if (v.equalsIgnoreCase(value)) return true;
        return false;
    }

    private static JSONArray filter(JSONArray rows, String key, String value) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).optString(key).equals(value)) out.put(rows.getJSONObject(i));
        return out;
    }

    private static JSONObject find(List<JSONObject> rows, String key, String value) {
        for (JSONObject row : rows) if (row.optString(key).equals(value)) return row;
        return null;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getString(i));
        return out;
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return form;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        return form;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
