/*
 * Stand-in for the content service that the app calls at ApiRequest.BASE_URL (it can't be had
 * here). It answers each method the app sends with the envelope ResponseCode / ErrorMessage /
 * Nonce and the codes of ServiceConstants, doing the work on its data file (stubs/service-data.json):
 * countries and their API keys, accounts, sessions that expire, vouchers, credits, owned titles,
 * one-time codes and download links that expire. It also serves what the answers point at:
 * posters, media files (with Range), trailers and the language pack (the app's own assets/en.json).
 * Tests and the start example start it in-process on a free port.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContentService {
    public static final String DATA_FILE = "stubs/service-data.json";
    private static final int SUCCESS = 10000;

    private final HttpServer server;
    private JSONObject data;
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, OneTimeCode> codes = new HashMap<String, OneTimeCode>();
    private final Map<String, Long> links = new HashMap<String, Long>();
    private final Map<String, String> outbox = new HashMap<String, String>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    private long clockOffset;
    private volatile int network;

    private static final class Session {
        final String email;
        long expires;

        Session(String email, long expires) {
            this.email = email;
            this.expires = expires;
        }
    }

    private static final class OneTimeCode {
        final String email;
        final int child;
        final String kind;

        OneTimeCode(String email, int child, String kind) {
            this.email = email;
            this.child = child;
            this.kind = kind;
        }
    }

    /** An answer that carries a service code other than success. */
    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public ContentService() throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The address that ApiRequest.BASE_URL takes. */
    public String serviceUrl() {
        return baseUrl() + "Service.svc/";
    }

    /** Reloads the data file and forgets sessions, codes, links and mail. */
    public synchronized void reset() throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        sessions.clear();
        codes.clear();
        links.clear();
        outbox.clear();
        received.clear();
        ranges.clear();
        clockOffset = 0;
        network++;
    }

    /** Forgets every session, as a service that lost its sessions would. */
    public synchronized void forgetSessions() {
        sessions.clear();
    }

    /** Moves the service's clock on, so that sessions and links expire. */
    public synchronized void advanceClock(long millis) {
        clockOffset += millis;
    }

    /** The last temporary password mailed to an address, or null. */
    public synchronized String mailedPassword(String email) {
        return outbox.get(email);
    }

    /** Stalls the transfers under way, as a network that goes down would. */
    public void cutTransfers() {
        network++;
    }

    /** The Range headers of the media requests received so far, in order. */
    public List<String> ranges() {
        synchronized (ranges) {
            return new ArrayList<String>(ranges);
        }
    }

    /** The methods received so far, in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<String>(received);
        }
    }

    public synchronized JSONObject account(String email) {
        JSONArray accounts = data.optJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++)
            if (accounts.optJSONObject(i).optString("email").equalsIgnoreCase(email))
                return accounts.optJSONObject(i);
        return null;
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.split("/");
            if (path.startsWith("/Service.svc/")) {
                received.add(parts[2]);
                send(exchange, 200, "application/json", api(parts[2], query(exchange)).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/media/")) {
                media(exchange, parts);
            } else if (path.startsWith("/posters/")) {
                send(exchange, 200, "image/png", poster(Integer.parseInt(parts[2].replace(".png", ""))));
            } else if (path.startsWith("/trailers/")) {
                ranged(exchange, Integer.parseInt(parts[2].replace(".mp4", "")), data.getJSONObject("media").getLong("trailer"), 0);
            } else if (path.startsWith("/packs/")) {
                send(exchange, 200, "application/json", Files.readAllBytes(Paths.get("src/main/assets/" + parts[2].toLowerCase(Locale.ENGLISH) + ".json")));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null)
            return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(name.toLowerCase(Locale.ENGLISH), URLDecoder.decode(value, "UTF-8"));
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject api(String method, Map<String, String> q) throws JSONException {
        JSONObject reply = new JSONObject();
        int code = SUCCESS;
        try {
            if (!method.equals("GetAPIKey"))
                checkApiKey(q);
            switch (method) {
                case "GetAPIKey": getApiKey(q, reply); break;
                case "RequestAppWordingContent": wording(reply); break;
                case "GetLanguageOptionsAvailable": languageOptions(reply); break;
                case "Login": code = login(q, reply); break;
                case "RegisterUser": register(q, reply); break;
                case "ForgottenPassword": forgottenPassword(q); break;
                case "ChangePassword": changePassword(q); break;
                case "ChangeTemporaryPassword": changeTemporaryPassword(q); break;
                case "RenewSession": renewSession(q, reply); break;
                case "GetAvailableCredits": reply.put("CreditsAvailable", account(q).optInt("credits")); break;
                case "AutomaticVoucherRedemption": automaticRedemption(q, reply); break;
                case "RedeemVoucherCode": redeemVoucher(q, reply); break;
                case "RequestProductList": productList(q, reply); break;
                case "RequestProductMetadata": metadata(q, reply); break;
                case "RedeemParentProducts": redeemProducts(q, reply); break;
                case "GetOneTimeDownloadRequestCode": reply.put("Code", issueCode(q, "download")); break;
                case "DownloadProduct": downloadProduct(q, reply); break;
                case "ReportDownloadState": account(q); break;
                case "GetOneTimeLicenseRequestCode": reply.put("Code", issueCode(q, "licence")); break;
                case "RequestLicenseUrl": licenceData(q, reply); break;
                default: throw new Refusal(20000, "Unknown method " + method);
            }
            reply.put("ResponseCode", code);
            reply.put("ErrorMessage", "");
        } catch (Refusal refusal) {
            reply = new JSONObject();
            reply.put("ResponseCode", refusal.code);
            reply.put("ErrorMessage", refusal.getMessage());
        }
        reply.put("Nonce", UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH));
        return reply;
    }

    private void checkApiKey(Map<String, String> q) throws Refusal {
        String key = q.get("apikey");
        JSONObject countries = data.optJSONObject("countries");
        for (java.util.Iterator<String> it = countries.keys(); it.hasNext(); )
            if (countries.optJSONObject(it.next()).optString("apiKey").equals(key))
                return;
        throw new Refusal(30001, "Invalid API key");
    }

    private void getApiKey(Map<String, String> q, JSONObject reply) throws Refusal, JSONException {
        if (!data.optString("masterApiKey").equals(q.get("masterapikey")))
            throw new Refusal(30001, "Invalid API key");
        String country = q.containsKey("country") ? q.get("country").toUpperCase(Locale.ENGLISH) : "";
        JSONObject served = data.optJSONObject("countries").optJSONObject(country);
        if (served == null)
            throw new Refusal(40010, "Country not served");
        reply.put("ApiKey", served.optString("apiKey"));
        reply.put("WhiteLabelCampaign", served.optInt("campaign", 1));
    }

    private void wording(JSONObject reply) throws JSONException {
        JSONArray urls = new JSONArray();
        for (String language : new String[] {"EN"}) {
            if (!Files.exists(Paths.get("src/main/assets/" + language.toLowerCase(Locale.ENGLISH) + ".json")))
                continue;
            urls.put(new JSONObject().put("Url", baseUrl() + "packs/" + language).put("Language", language));
        }
        reply.put("UrlList", urls);
    }

    private void languageOptions(JSONObject reply) throws JSONException {
        reply.put("UpToDate", "false");
        reply.put("ApplicationLanguage", languages(data.optJSONArray("appLanguages")));
        reply.put("MovieLanguage", languages(data.optJSONArray("movieLanguages")));
    }

    private static JSONArray languages(JSONArray codes) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < codes.length(); i++)
            out.put(new JSONObject().put("Language", codes.optString(i)));
        return out;
    }

    private String openSession(String email) {
        String token = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        sessions.put(token, new Session(email, now() + data.optLong("sessionMinutes", 60) * 60000L));
        return token;
    }

    /** The account of a live session; 40001 for an unknown session, 40011 for an expired one. */
    private JSONObject account(Map<String, String> q) throws Refusal {
        String token = q.containsKey("session") ? q.get("session").toUpperCase(Locale.ENGLISH) : "";
        Session session = sessions.get(token);
        if (session == null)
            throw new Refusal(40001, "Invalid session");
        if (session.expires < now())
            throw new Refusal(40011, "Session expired");
        return account(session.email);
    }

    /** Success, or 10003 when the password is a mailed temporary one. */
    private int login(Map<String, String> q, JSONObject reply) throws Refusal, JSONException {
        JSONObject account = account(q.get("email"));
        if (account == null)
            throw new Refusal(40005, "Invalid username or password");
        String password = q.get("password");
        if (account.has("temporaryPassword") && account.optString("temporaryPassword").equals(password)) {
            String code = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
            account.put("temporaryCode", code);
            reply.put("Session", openSession(account.optString("email")));
            reply.put("TemporaryPasswordCode", code);
            reply.put("CreditsAvailable", account.optInt("credits"));
            return 10003;
        }
        if (!account.optString("password").equals(password))
            throw new Refusal(40003, "Invalid password");
        reply.put("Session", openSession(account.optString("email")));
        reply.put("CreditsAvailable", account.optInt("credits"));
        reply.put("AutomaticallyRedeemedParents", account.has("autoRedeemed") ? account.optJSONArray("autoRedeemed") : new JSONArray());
        return SUCCESS;
    }

    private static void checkNewPassword(String password, String confirm) throws Refusal {
        if (password == null || password.length() < 6)
            throw new Refusal(40009, "Invalid password format");
        if (!password.equals(confirm))
            throw new Refusal(40024, "Passwords do not match");
    }

    private void register(Map<String, String> q, JSONObject reply) throws Refusal, JSONException {
        String email = q.getOrDefault("email", "");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]{2,}"))
            throw new Refusal(40008, "Invalid e-mail format");
        if (account(email) != null)
            throw new Refusal(40016, "Account exists");
        checkNewPassword(q.get("password"), q.get("confirmpassword"));
        if (!"true".equals(q.get("acceptprivacy")))
            throw new Refusal(40013, "Privacy policy declined");
        if (!"true".equals(q.get("accepttc")))
            throw new Refusal(40014, "Terms and conditions declined");
        if (!"true".equals(q.get("agechecked")))
            throw new Refusal(40015, "Age not checked");
        JSONObject account = new JSONObject().put("email", email).put("password", q.get("password"))
                .put("credits", 0).put("owned", new JSONArray());
        JSONObject voucher = takeVoucher(q.get("vouchercode"));
        data.optJSONArray("accounts").put(account);
        JSONArray titles = applyVoucher(account, voucher);
        reply.put("Session", openSession(email));
        reply.put("CreditsAvailable", account.optInt("credits"));
        reply.put("AutomaticallyRedeemedParents", titles);
    }

    /** A voucher that can still be used, now marked used; 40017 when none is given, 40004 or 40020 otherwise. */
    private JSONObject takeVoucher(String code) throws Refusal, JSONException {
        if (code == null || code.trim().isEmpty())
            throw new Refusal(40017, "Voucher code required");
        JSONObject voucher = data.optJSONObject("vouchers").optJSONObject(code.trim().toUpperCase(Locale.ENGLISH));
        if (voucher == null)
            throw new Refusal(40004, "Invalid voucher code");
        if (voucher.optBoolean("used"))
            throw new Refusal(40020, "Voucher code used");
        voucher.put("used", true);
        return voucher;
    }

    /** Adds a voucher's credits and titles to an account; returns the titles it redeemed. */
    private static JSONArray applyVoucher(JSONObject account, JSONObject voucher) throws JSONException {
        account.put("credits", account.optInt("credits") + voucher.optInt("credits"));
        JSONArray titles = voucher.has("titles") ? voucher.optJSONArray("titles") : new JSONArray();
        for (int i = 0; i < titles.length(); i++)
            account.optJSONArray("owned").put(titles.optInt(i));
        account.put("autoRedeemed", titles);
        return titles;
    }

    private void forgottenPassword(Map<String, String> q) throws Refusal, JSONException {
        String email = q.getOrDefault("email", "");
        if (!email.contains("@"))
            throw new Refusal(40008, "Invalid e-mail format");
        JSONObject account = account(email);
        if (account == null)
            throw new Refusal(40005, "Invalid username");
        String temporary = "T" + UUID.randomUUID().toString().substring(0, 7);
        account.put("temporaryPassword", temporary);
        outbox.put(account.optString("email"), temporary);
    }

    private void changePassword(Map<String, String> q) throws Refusal, JSONException {
        JSONObject account = account(q);
        if (!account.optString("password").equals(q.get("oldpassword")))
            throw new Refusal(40003, "Invalid password");
        checkNewPassword(q.get("newpassword"), q.get("confirmnewpassword"));
        account.put("password", q.get("newpassword"));
    }

    private void changeTemporaryPassword(Map<String, String> q) throws Refusal, JSONException {
        JSONObject account = account(q);
        if (!account.has("temporaryCode") || !account.optString("temporaryCode").equals(q.get("temporarypasswordcode")))
            throw new Refusal(40002, "Invalid temporary password");
        checkNewPassword(q.get("newpassword"), q.get("confirmnewpassword"));
        account.put("password", q.get("newpassword"));
        account.remove("temporaryPassword");
        account.remove("temporaryCode");
    }

    private void renewSession(Map<String, String> q, JSONObject reply) throws Refusal, JSONException {
        Session old = sessions.remove(q.containsKey("session") ? q.get("session").toUpperCase(Locale.ENGLISH) : "");
        if (old == null)
            throw new Refusal(40001, "Invalid session");
        reply.put("SessionId", openSession(old.email));
    }

    private void automaticRedemption(Map<String, String> q, JSONObject reply) throws Refusal, JSONException {
        JSONObject account = account(q);
        if (!account.has("waitingVoucher"))
            throw new Refusal(40027, "No voucher waiting");
        JSONObject voucher = takeVoucher(account.optString("waitingVoucher"));
        account.remove("waitingVoucher");
        applyVoucher(account, voucher);
        reply.put("AdditionalCredits", voucher.optInt("credits"));
    }

    private void redeemVoucher(Map<String, String> q, JSONObject reply) throws Refusal, JSONException {
        JSONObject account = account(q);
        JSONObject voucher = takeVoucher(q.get("vouchercode"));
        reply.put("AutomaticallyRedeemedParents", applyVoucher(account, voucher));
        reply.put("AdditionalCredits", voucher.optInt("credits"));
    }

    private static boolean owns(JSONObject account, int parent) {
        JSONArray owned = account.optJSONArray("owned");
        for (int i = 0; i < owned.length(); i++)
            if (owned.optInt(i) == parent)
                return true;
        return false;
    }

    private static JSONObject option(int type, JSONObject languages) throws JSONException {
        JSONArray codes = languages.optJSONArray("languages");
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < codes.length(); i++)
            joined.append(i == 0 ? "" : ",").append(codes.optString(i));
        return new JSONObject().put("LanguageType", type).put("ChildProductId", languages.optInt("child")).put("Languages", joined.toString());
    }

    private void productList(Map<String, String> q, JSONObject reply) throws Refusal, JSONException {
        JSONObject account = account(q);
        JSONArray list = new JSONArray();
        JSONArray titles = data.optJSONArray("titles");
        for (int i = 0; i < titles.length(); i++) {
            JSONObject title = titles.optJSONObject(i);
            JSONObject item = new JSONObject().put("ParentProductId", title.optInt("id")).put("Title", title.optString("title")).put("IsAvailable", true);
            JSONArray options = new JSONArray();
            if (title.optBoolean("series")) {
                JSONArray episodes = title.optJSONArray("episodes");
                for (int e = 0; e < episodes.length(); e++) {
                    JSONObject episode = episodes.optJSONObject(e);
                    for (JSONObject option : new JSONObject[] {option(1, episode.optJSONObject("audio")), option(2, episode.optJSONObject("subtitles"))})
                        options.put(option.put("ContentType", 2).put("Season", episode.optInt("season")).put("Episode", episode.optInt("episode")));
                }
            } else {
                options.put(option(1, title.optJSONObject("audio")).put("ContentType", 1));
                options.put(option(2, title.optJSONObject("subtitles")).put("ContentType", 1));
            }
            item.put("ChildOptions", options);
            if (title.optBoolean("poster"))
                item.put("Packshots", new JSONArray().put(new JSONObject().put("ThumbnailUrl", baseUrl() + "posters/" + title.optInt("id") + ".png")
                        .put("PackshotType", 1).put("Width", 100).put("Height", 150).put("Language", "EN").put("TotalBytes", 0)));
            if (owns(account, title.optInt("id")))
                item.put("ConsumerProduct", new JSONObject().put("DeviceDownloadCount", 0).put("RemainingDeviceLicenses", 3).put("LastDownload", ""));
            list.put(item);
        }
        reply.put("MovieList", list);
        reply.put("LastUpdated", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH).format(new Date(now())));
    }

    private JSONObject title(int parent) {
        JSONArray titles = data.optJSONArray("titles");
        for (int i = 0; i < titles.length(); i++)
            if (titles.optJSONObject(i).optInt("id") == parent)
                return titles.optJSONObject(i);
        return null;
    }

    private void metadata(Map<String, String> q, JSONObject reply) throws Refusal, JSONException {
        JSONObject title = title(Integer.parseInt(q.getOrDefault("parentproductid", "0")));
        if (title == null)
            throw new Refusal(20007, "Product unknown");
        int id = title.optInt("id");
        JSONObject meta = new JSONObject().put("Title", title.optString("title")).put("Year", title.optInt("year"))
                .put("Rating", title.optString("rating")).put("Duration", title.optString("duration", "")).put("Language", "EN")
                .put("LongSynopsis", title.optString("synopsis")).put("ShortSynopsis", title.optString("synopsis"))
                .put("Copyright", title.optString("copyright")).put("DefaultLanguageUsed", true).put("Season", 1);
        if (title.optBoolean("poster"))
            meta.put("Packshots", new JSONArray().put(new JSONObject().put("PackshotType", "DisplayArt")
                    .put("ThumbnailUrl", baseUrl() + "posters/" + id + ".png").put("Width", 100).put("Height", 150).put("Language", "EN")));
        if (title.optBoolean("trailer"))
            meta.put("Trailers", new JSONArray().put(new JSONObject().put("TrailerUrl", baseUrl() + "trailers/" + id + ".mp4")
                    .put("CDNType", 1).put("TotalBytes", data.getJSONObject("media").getLong("trailer"))));
        JSONArray cast = new JSONArray();
        JSONArray names = title.optJSONArray("cast");
        for (int i = 0; names != null && i < names.length(); i++)
            cast.put(new JSONObject().put("Name", names.optString(i)));
        meta.put("CastMembers", cast);
        if (title.has("director"))
            meta.put("CrewMembers", new JSONArray().put(new JSONObject().put("Name", title.optString("director")).put("Role", "Director")));
        JSONArray genres = new JSONArray();
        JSONArray genreNames = title.optJSONArray("genres");
        for (int i = 0; genreNames != null && i < genreNames.length(); i++)
            genres.put(new JSONObject().put("Genre1", genreNames.optString(i)));
        meta.put("Genres", genres);
        if (title.optBoolean("series")) {
            JSONArray episodes = new JSONArray();
            JSONArray source = title.optJSONArray("episodes");
            for (int i = 0; i < source.length(); i++) {
                JSONObject episode = source.optJSONObject(i);
                episodes.put(new JSONObject().put("Title", episode.optString("title")).put("Episode", episode.optInt("episode"))
                        .put("LongSynopsis", episode.optString("synopsis")).put("ShortSynopsis", episode.optString("synopsis"))
                        .put("Duration", episode.optString("duration")));
            }
            meta.put("Episodes", episodes);
        }
        reply.put("Metadata", meta);
    }

    private void redeemProducts(Map<String, String> q, JSONObject reply) throws Refusal, JSONException {
        JSONObject account = account(q);
        List<Integer> parents = new ArrayList<Integer>();
        for (String token : q.getOrDefault("parentproductids", "").split(",")) {
            if (token.trim().isEmpty())
                continue;
            int parent = Integer.parseInt(token.trim().split("-")[0]);
            if (title(parent) == null)
                throw new Refusal(20007, "Product unknown");
            if (owns(account, parent))
                throw new Refusal(40026, "Invalid redemption");
            parents.add(parent);
        }
        if (parents.isEmpty())
            throw new Refusal(40026, "Invalid redemption");
        if (parents.size() > account.optInt("credits"))
            throw new Refusal(40021, "Not enough credits");
        JSONArray results = new JSONArray();
        for (int parent : parents) {
            account.optJSONArray("owned").put(parent);
            results.put(new JSONObject().put("ParentProductId", parent).put("ResponseCode", SUCCESS));
        }
        account.put("credits", account.optInt("credits") - parents.size());
        reply.put("ProductResponseCodes", results);
        reply.put("CreditsAvailable", account.optInt("credits"));
    }

    /** The title and, for a series, the episode that an audio child id belongs to. */
    private JSONObject[] byChild(int child) {
        JSONArray titles = data.optJSONArray("titles");
        for (int i = 0; i < titles.length(); i++) {
            JSONObject title = titles.optJSONObject(i);
            if (!title.optBoolean("series") && title.optJSONObject("audio").optInt("child") == child)
                return new JSONObject[] {title, title};
            JSONArray episodes = title.optJSONArray("episodes");
            for (int e = 0; episodes != null && e < episodes.length(); e++)
                if (episodes.optJSONObject(e).optJSONObject("audio").optInt("child") == child)
                    return new JSONObject[] {title, episodes.optJSONObject(e)};
        }
        return null;
    }

    private String issueCode(Map<String, String> q, String kind) throws Refusal {
        JSONObject account = account(q);
        int child = Integer.parseInt(q.getOrDefault("childproductid", "0"));
        JSONObject[] found = byChild(child);
        if (found == null)
            throw new Refusal(40031, "Child product not active");
        if (!owns(account, found[0].optInt("id")))
            throw new Refusal(40029, "Parent product not redeemed");
        String code = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        codes.put(code, new OneTimeCode(account.optString("email"), child, kind));
        return code;
    }

    private OneTimeCode useCode(Map<String, String> q, String kind, int refusal) throws Refusal {
        JSONObject account = account(q);
        OneTimeCode code = codes.remove(q.getOrDefault("code", ""));
        if (code == null || !code.kind.equals(kind) || !code.email.equals(account.optString("email")))
            throw new Refusal(refusal, "Invalid " + kind + " request code");
        return code;
    }

    private void downloadProduct(Map<String, String> q, JSONObject reply) throws Refusal, JSONException {
        OneTimeCode code = useCode(q, "download", 40006);
        JSONObject[] found = byChild(code.child);
        JSONObject media = data.optJSONObject("media");
        long expires = now() + data.optLong("linkMinutes", 30) * 60000L;
        String token = UUID.randomUUID().toString().replace("-", "");
        links.put(token, expires);
        String base = baseUrl() + "media/" + token + "/" + code.child + "/";
        JSONArray tracks = new JSONArray();
        tracks.put(track(1, base + "1/X", media.optLong("video"), ""));
        tracks.put(track(7, base + "7/X", media.optLong("track"), ""));
        JSONArray audio = found[1].optJSONObject("audio").optJSONArray("languages");
        for (int i = 0; i < audio.length(); i++)
            tracks.put(track(2, base + "2/" + audio.optString(i), media.optLong("audio"), audio.optString(i)));
        JSONArray subtitles = found[1].optJSONObject("subtitles").optJSONArray("languages");
        for (int i = 0; i < subtitles.length(); i++)
            tracks.put(track(4, base + "4/" + subtitles.optString(i), media.optLong("subtitle"), subtitles.optString(i)));
        JSONArray forced = found[1].optJSONArray("forced");
        for (int i = 0; forced != null && i < forced.length(); i++)
            tracks.put(track(8, base + "8/" + forced.optString(i), media.optLong("subtitle"), forced.optString(i)));
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        reply.put("ProductTracks", tracks);
        reply.put("LinkExpiry", format.format(new Date(expires)));
    }

    private static JSONObject track(int type, String url, long size, String language) throws JSONException {
        return new JSONObject().put("FileType", type).put("Url", url).put("TotalBytes", size).put("Language", language)
                .put("BitRate", type == 1 ? 1500000 : 128000).put("LanguageType", type == 2 ? 1 : type == 1 || type == 7 ? 0 : 2);
    }

    private void licenceData(Map<String, String> q, JSONObject reply) throws Refusal, JSONException {
        OneTimeCode code = useCode(q, "licence", 40007);
        reply.put("CustomData", "child=" + code.child + ";grant=" + UUID.randomUUID().toString().replace("-", ""));
    }

    private void media(HttpExchange exchange, String[] parts) throws IOException {
        Long expires;
        synchronized (this) {
            expires = links.get(parts[2]);
        }
        if (expires == null || expires < now()) {
            send(exchange, 403, "text/plain", new byte[0]);
            return;
        }
        int child = Integer.parseInt(parts[3]);
        int type = Integer.parseInt(parts[4]);
        JSONObject media = data.optJSONObject("media");
        long size = type == 1 ? media.optLong("video") : type == 7 ? media.optLong("track") : type == 2 ? media.optLong("audio") : media.optLong("subtitle");
        ranges.add(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
        ranged(exchange, child * 31 + type * 7 + parts[5].hashCode(), size, media.optLong("bytesPerSecond"));
    }

    /**
     * Serves size bytes made from seed, honouring "Range: bytes=N-" and "bytes=N-M", at most
     * bytesPerSecond fast (0: no limit); cutTransfers stalls it.
     */
    private void ranged(HttpExchange exchange, int seed, long size, long bytesPerSecond) throws IOException {
        int started = network;
        long start = 0;
        long end = size - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            String[] bounds = range.substring(6).split("-", -1);
            start = Long.parseLong(bounds[0]);
            if (bounds.length > 1 && !bounds[1].isEmpty())
                end = Math.min(end, Long.parseLong(bounds[1]));
            if (start >= size) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                send(exchange, 416, "text/plain", new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(partial ? 206 : 200, end - start + 1);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] buffer = new byte[65536];
            long position = start;
            while (position <= end) {
                int count = (int) Math.min(buffer.length, end - position + 1);
                for (int i = 0; i < count; i++)
                    buffer[i] = byteAt(seed, position + i);
                if (network != started)
                    stall();
                out.write(buffer, 0, count);
                position += count;
                if (bytesPerSecond > 0) {
                    try {
                        Thread.sleep(count * 1000L / bytesPerSecond);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
            }
        }
    }

    /** No more bytes arrive over a network that is down; the transfer ends after a while. */
    private static void stall() throws IOException {
        try {
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            // ends the same way
        }
        throw new IOException("network down");
    }

    /** The byte at a position of the file made from seed. */
    private static byte byteAt(int seed, long position) {
        long x = position * 2654435761L + seed;
        return (byte) (x ^ (x >>> 13));
    }

    /** A poster: a PNG of one colour, which tells the titles apart. */
    private static byte[] poster(int id) throws IOException {
        int width = 100;
        int height = 150;
        int rgb = 0x204060 + (id * 0x3A2F17 & 0x7F7F7F);
        byte[] row = new byte[1 + width * 3];
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++)
            raw.write(row);
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished())
            packed.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new byte[] {0, 0, 0, (byte) width, 0, 0, 0, (byte) height, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", packed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] body) {
        CRC32 crc = new CRC32();
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        crc.update(name);
        crc.update(body);
        writeInt(png, body.length);
        png.write(name, 0, 4);
        png.write(body, 0, body.length);
        writeInt(png, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
