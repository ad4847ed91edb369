// Stand-in for the photo cloud's JSON API server (the app's api_url), which cannot be reached here.
// Written from the app's callers in fi.bralanor.api.services (HttpService, Json*Service): it answers
// the methods the app calls, routed on the "method" query parameter on any path, with the
// X-Eye-Fi header and {"Response":...} or {"Error":...} bodies, and keeps its state in memory.
// Cards are made by addCard (or on the command line), which prints each card's activation code and
// upload key; an account adds a card by that code, and addCardFile puts a file there as the card
// itself sends one. tls(port) also answers over HTTPS with the JVM's
// key store (javax.net.ssl.keyStore), for the https hosts the app names: the firmware host serves the
// firmware that publishFirmware gave it. Not rebuilt: third-party photo sites (one
// service, "Web Album", signs in through a plain form page at /webauth), the Wi-Fi location
// database behind devices.getGeo (it knows no location), and mail or SMS (printed instead).
// Start: java -cp target/classes cloudserver.CloudServer <port> [card mac ...]
package cloudserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class CloudServer {

    /** Largest chunk photos.upload.chunk takes; the app sends at most 512 KiB anyway. */
    private static final int MAX_CHUNK = 1024 * 1024;
    /** Seconds between the downsync polls that devices.getSettings asks for. */
    private static final int POLLING_PERIOD = 300;
    private static final String[] PRIVACY = {"Public", "Friends", "Private"};
    private static final List<String> PROFILE_SETTINGS = List.of("Privacy", "AlbumName", "Description",
            "Resize", "Tags", "AddTags", "AddDescription", "Category");
    private static final List<Service> SERVICES = List.of(
            new Service(1, "Web Album", "Photo albums kept by this server", 7, 1));

    private static CloudServer running;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<Integer, Upload> uploads = new LinkedHashMap<>();
    private final Map<Integer, Profile> profiles = new LinkedHashMap<>();
    private final Map<Integer, Subscriber> subscribers = new LinkedHashMap<>();
    private int lastId;
    private HttpServer http;
    private HttpsServer https;
    private String firmwareVersion;
    private byte[] firmware;

    private record Service(int id, String name, String description, int media, int category) { }

    private record Session(User user, String mac) { }

    private static final class User {
        int id;
        String login, password, firstName, lastName, locale;
    }

    private static final class Device {
        String mac, name, udid, code, uploadKey, downsyncKey, passphrase, desktopId = "";
        int type, eyeFiView, geo, desktopMedia;
        long modeTime;
        User owner;
        /** Profile id to the media types (1 photos, 2 video, 4 raw) it receives from this device. */
        final Map<Integer, Integer> profiles = new LinkedHashMap<>();
        /** Uploads waiting to be downsynced to this card's desktop. */
        final Set<Integer> pending = new LinkedHashSet<>();
    }

    /** An upload, profile or subscriber, kept by id for the account that made it. */
    private static class Owned {
        int id;
        User owner;
    }

    private static final class Upload extends Owned {
        int flags;
        long size, time;
        String mac, fileName, signature;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        /** Whether bytes arrived since the last upload.query; if not, the client's digest is the signature. */
        boolean chunked;
    }

    private static final class Profile extends Owned {
        Service service;
        String username;
        final Map<String, String> settings = new HashMap<>();
        final Set<Integer> photos = new LinkedHashSet<>();
    }

    private static final class Subscriber extends Owned {
        String string, type, secret;
        boolean verified;
        final Set<String> macs = new LinkedHashSet<>();
    }

    private static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void main(String[] args) throws IOException {
        CloudServer server = start(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String code = server.addCard(args[i]);
            System.out.println("card " + mac(args[i]) + ": activation code " + code + ", upload key "
                    + server.devices.get(mac(args[i])).uploadKey);
        }
        System.out.println("cloud server listening on port " + server.port());
    }

    public static synchronized CloudServer start(int port) throws IOException {
        stop();
        CloudServer server = new CloudServer();
        server.http = HttpServer.create(new InetSocketAddress(port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        running = server;
        return server;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            if (running.https != null) {
                running.https.stop(0);
            }
            running = null;
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Also answers on the port over HTTPS, with the JVM's default key store. */
    public synchronized CloudServer tls(int port) throws IOException, GeneralSecurityException {
        https = HttpsServer.create(new InetSocketAddress(port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        https.createContext("/", this::handle);
        https.start();
        return this;
    }

    /** The firmware host's latest firmware for the cards. */
    public synchronized void publishFirmware(String version, byte[] file) {
        firmwareVersion = version;
        firmware = file;
    }

    /** Makes a card that an account can add by the returned activation code (10 digits, Luhn). */
    public synchronized String addCard(String mac) {
        Device d = devices.get(mac(mac));
        if (d != null && d.code != null) {
            return d.code;
        }
        d = new Device();
        d.mac = mac(mac);
        d.type = 1;
        d.name = "Card " + d.mac.replace("-", "").substring(6);
        d.uploadKey = key();
        d.passphrase = key().substring(0, 12);
        do {
            String payload = String.format("%09d", random.nextInt(1000000000));
            int sum = 0;
            for (int i = 0; i < 9; i++) {
                int c = (payload.charAt(8 - i) - '0') * (i % 2 == 0 ? 2 : 1);
                sum += c > 9 ? c - 9 : c;
            }
            d.code = payload + (10 - sum % 10) % 10;
        } while (byCode(d.code) != null);
        devices.put(d.mac, d);
        return d.code;
    }

    /** A file that the card itself sent to the cloud, waiting to be downsynced to its paired desktop. */
    public synchronized void addCardFile(String mac, String fileName, byte[] bytes) {
        Device d = devices.get(mac(mac));
        Upload x = new Upload();
        x.id = ++lastId;
        x.owner = d.owner;
        x.mac = d.mac;
        x.fileName = fileName;
        x.signature = md5(bytes);
        x.size = bytes.length;
        x.time = System.currentTimeMillis() / 1000;
        x.flags = 6;
        x.data.writeBytes(bytes);
        uploads.put(x.id, x);
        d.pending.add(x.id);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            byte[] in = ex.getRequestBody().readAllBytes();
            String method = q.getOrDefault("method", "");
            int status = 200;
            String type = "application/json";
            byte[] out;
            if (method.isEmpty() && ex.getRequestURI().getPath().endsWith("/webauth")) {
                type = "text/html";
                out = webauth(q).getBytes(StandardCharsets.UTF_8);
            } else if (method.isEmpty() && ex.getRequestURI().getPath().startsWith("/3/cards/")) {
                out = firmware(ex.getRequestURI().getPath(), "https://" + ex.getRequestHeaders().getFirst("Host"));
                status = out.length > 0 ? 200 : 404;
                type = ex.getRequestURI().getPath().endsWith(".json") ? type : "application/octet-stream";
            } else {
                Object reply;
                try {
                    synchronized (this) {
                        reply = answer(method, q, parts(ex.getRequestHeaders().getFirst("Content-Type"), in),
                                "http://" + ex.getRequestHeaders().getFirst("Host"));
                    }
                } catch (ApiError e) {
                    reply = e;
                } catch (NumberFormatException e) {
                    reply = new ApiError(2, "Invalid number: " + e.getMessage());
                }
                if (reply instanceof byte[] bytes) {
                    type = "application/octet-stream";
                    out = bytes;
                } else {
                    if (reply instanceof ApiError e) {
                        status = method.equals("photos.download") ? (e.code == 6 ? 403 : 404) : 200;
                        reply = obj("Error", obj("Code", String.valueOf(e.code), "Message", e.getMessage()));
                    } else {
                        reply = obj("Response", reply);
                    }
                    out = json(reply).getBytes(StandardCharsets.UTF_8);
                }
            }
            ex.getResponseHeaders().set("X-Eye-Fi", "Eye-Fi");
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    /** The sign-in page of the stand-in photo site; submitting it ends at the eyefiwebauthdone callback. */
    private static String webauth(Map<String, String> q) {
        if (q.containsKey("eyefiwebauthdone")) {
            return "<html><body>Signed in.</body></html>";
        }
        return "<html><body><form action=\"webauth\"><input type=\"hidden\" name=\"ServiceID\" value=\""
                + q.getOrDefault("ServiceID", "").replaceAll("\\D", "") + "\">User name <input name=\"Username\">"
                + "<input type=\"hidden\" name=\"eyefiwebauthdone\" value=\"1\"><input type=\"submit\"></form></body></html>";
    }

    /** The firmware host: /3/cards/<mac>/firmware/latest.json describes the file; empty if none. */
    private synchronized byte[] firmware(String path, String base) {
        Matcher m = Pattern.compile("/3/cards/([0-9a-fA-F-]+)/firmware/(latest\\.json|(.+)/firmware\\.bin)").matcher(path);
        if (firmware == null || !m.matches()) {
            return new byte[0];
        } else if (m.group(3) == null) {
            return json(obj("version", firmwareVersion, "url", base + "/3/cards/" + m.group(1) + "/firmware/"
                    + firmwareVersion + "/firmware.bin")).getBytes(StandardCharsets.UTF_8);
        }
        return m.group(3).equals(firmwareVersion) ? firmware : new byte[0];
    }

    /** Returns the Response content or the bytes of photos.download; refusals are thrown as ApiError. */
    private Object answer(String method, Map<String, String> q, Map<String, byte[]> parts, String base) {
        switch (method) {
            case "test.echo":
                return obj("format", q.getOrDefault("format", ""), "api_sig", q.getOrDefault("api_sig", ""),
                        "method", method, "api_key", q.getOrDefault("api_key", ""), "Locale", q.getOrDefault("Locale", ""));
            case "auth.login": {
                User u = users.get(need(q, "Login"));
                if (u == null || !u.password.equals(need(q, "Password"))) {
                    throw new ApiError(8, "Invalid login or password");
                }
                return obj("User", user(u, login(u, null)));
            }
            case "auth.login.device": {
                Device d = devices.get(mac(need(q, "Mac")));
                if (d == null || d.owner == null || !d.downsyncKey.equals(need(q, "Key"))) {
                    throw new ApiError(32, "Invalid downsync key");
                }
                return obj("AuthToken", login(d.owner, d.mac));
            }
            case "users.add": {
                String login = need(q, "Login"), password = need(q, "Password");
                if (login.isEmpty() || password.isEmpty()) {
                    throw new ApiError(2, "Login and password are required");
                }
                if (users.containsKey(login)) {
                    throw new ApiError(12, "Login already in use");
                }
                Device card = "1".equals(q.get("AddDevice")) ? card(need(q, "ActivationCode"), null) : null;
                User u = new User();
                u.id = ++lastId;
                u.login = login;
                u.password = password;
                u.firstName = q.getOrDefault("FirstName", "");
                u.lastName = q.getOrDefault("SecondName", "");
                u.locale = q.getOrDefault("Locale", "en_US");
                users.put(login, u);
                if (card != null) {
                    claim(card, u);
                }
                return obj("User", user(u, login(u, null)));
            }
            case "users.recoverPassword":
                if (!users.containsKey(need(q, "Login"))) {
                    throw new ApiError(8, "Unknown login");
                }
                System.out.println("mail to " + q.get("Login") + ": your password reminder");
                return obj();
            default:
                break;
        }
        Session session = sessions.get(q.get("auth_token"));
        if (session == null) {
            throw new ApiError(6, "Authentication key is not valid.");
        }
        User u = session.user();
        switch (method) {
            case "auth.logout":
                sessions.remove(q.get("auth_token"));
                return obj();
            case "users.sendVerificationEmail":
                System.out.println("mail to " + u.login + ": please verify your address");
                return obj();
            case "users.delete":
                users.remove(u.login);
                devices.values().stream().filter(d -> d.owner == u).forEach(this::release);
                sessions.values().removeIf(s -> s.user() == u);
                uploads.values().removeIf(x -> x.owner == u);
                profiles.values().removeIf(p -> p.owner == u);
                subscribers.values().removeIf(s -> s.owner == u);
                return obj();

            case "devices.add": {
                Device d;
                if (q.containsKey("ActivationCode")) {
                    d = card(q.get("ActivationCode"), u);
                } else {
                    String mac = mac(need(q, "Mac"));
                    d = devices.get(mac);
                    if (d != null && d.code != null) {
                        throw new ApiError(13, "A card is added by its activation code");
                    }
                    if (d == null) {
                        d = new Device();
                        d.mac = mac;
                        d.uploadKey = key();
                        devices.put(mac, d);
                    }
                    d.type = Integer.parseInt(need(q, "Type"));
                    d.udid = q.get("UDID");
                    d.name = q.getOrDefault("Name", d.name != null ? d.name : d.udid != null ? d.udid : mac);
                }
                if (d.owner != u) {
                    claim(d, u);
                }
                return obj("Device", obj("Mac", d.mac, "Name", d.name));
            }
            case "devices.get": {
                List<Object> list = new ArrayList<>();
                if (q.containsKey("Mac")) {
                    list.add(device(own(u, q.get("Mac"))));
                } else {
                    devices.values().stream().filter(d -> d.owner == u).forEach(d -> list.add(device(d)));
                }
                return obj("Device", list);
            }
            case "devices.update": {
                Device d = own(u, need(q, "Mac"));
                d.name = q.getOrDefault("Name", d.name);
                d.eyeFiView = Integer.parseInt(q.getOrDefault("EyeFiView", String.valueOf(d.eyeFiView)));
                d.geo = Integer.parseInt(q.getOrDefault("Geo", String.valueOf(d.geo)));
                return obj("Device", List.of(device(d)));
            }
            case "devices.setDesktop": {
                Device d = own(u, need(q, "Mac"));
                d.desktopId = need(q, "DesktopID");
                d.desktopMedia = Integer.parseInt(q.getOrDefault("MediaType", "7"));
                d.modeTime = System.currentTimeMillis() / 1000;
                return obj("UploadKey", d.uploadKey, "DownsyncKey", d.downsyncKey);
            }
            case "devices.removeDesktop": {
                Device d = own(u, need(q, "Mac"));
                d.desktopId = "";
                d.desktopMedia = 0;
                d.modeTime = System.currentTimeMillis() / 1000;
                return obj();
            }
            case "devices.delete":
                release(own(u, need(q, "Mac")));
                return obj();
            case "devices.getSettings": {
                Device d = own(u, q.getOrDefault("Mac", session.mac()));
                return obj("TransferMode", mode(d), "TransferModeTimestamp", d.modeTime,
                        "DownsyncPending", d.pending.isEmpty() ? 0 : 1, "PollingPeriod", POLLING_PERIOD,
                        "UserHasMessages", 0);
            }
            case "devices.getDownsyncFiles": {
                List<Object> list = new ArrayList<>();
                for (int id : own(u, need(q, "Mac")).pending) {
                    Upload x = uploads.get(id);
                    list.add(obj("FileSize", x.size, "Id", x.id, "Flags", x.flags, "FileTimestamp", x.time,
                            "Url", base + "/?method=photos.download&Id=" + x.id, "Signature", x.signature,
                            "FileName", x.fileName));
                }
                return obj("Photos", obj("Photo", list));
            }
            case "devices.getGeo":
                own(u, need(q, "Mac"));
                if (!parts.containsKey("EventLog")) {
                    throw new ApiError(2, "Missing EventLog");
                }
                throw new ApiError(40, "No location is known for this event log");

            case "profiles.get": {
                Device d = q.containsKey("Mac") ? own(u, q.get("Mac")) : null;
                int media = Integer.parseInt(q.getOrDefault("MediaType", "7"));
                List<Object> list = new ArrayList<>();
                for (Profile p : profiles.values()) {
                    int has = d == null ? p.service.media() : d.profiles.getOrDefault(p.id, 0);
                    if (p.owner == u && (has & media) != 0) {
                        list.add(profile(p));
                    }
                }
                return obj("Profile", list);
            }
            case "profiles.add": {
                Profile p = new Profile();
                p.id = ++lastId;
                p.owner = u;
                p.service = service(need(q, "ServiceID"));
                p.username = q.getOrDefault("Username", u.login);
                profiles.put(p.id, p);
                return obj("Profile", List.of(profile(p)));
            }
            case "profiles.update": {
                Profile p = owned(profiles, u, need(q, "ProfileID"), 21, "Profile");
                for (String key : PROFILE_SETTINGS) {
                    String value = q.get(key);
                    if (value != null) {
                        if (key.equals("Privacy") || key.equals("Resize") || key.startsWith("Add")) {
                            Integer.parseInt(value);
                        }
                        p.settings.put(key, value);
                    }
                }
                return obj("Profile", List.of(profile(p)));
            }
            case "profiles.addToDevice":
            case "profiles.removeFromDevice": {
                Device d = own(u, need(q, "Mac"));
                Profile p = owned(profiles, u, need(q, "ProfileID"), 21, "Profile");
                int media = Integer.parseInt(q.getOrDefault("MediaType", "7"));
                int now = d.profiles.getOrDefault(p.id, 0);
                now = method.endsWith("addToDevice") ? now | media : now & ~media;
                if (now == 0) {
                    d.profiles.remove(p.id);
                } else {
                    d.profiles.put(p.id, now);
                }
                d.modeTime = System.currentTimeMillis() / 1000;
                return obj();
            }

            case "services.get": {
                List<Object> list = new ArrayList<>();
                int media = Integer.parseInt(q.getOrDefault("MediaType", "7"));
                for (Service s : SERVICES) {
                    if ((s.media() & media) != 0 && (!q.containsKey("CategoryType")
                            || Integer.parseInt(q.get("CategoryType")) == s.category())) {
                        list.add(service(s));
                    }
                }
                return obj("Service", list);
            }
            case "services.getForm": {
                Service s = service(need(q, "ServiceID"));
                return obj("Service", service(s), "ServiceDetails", obj("WebauthUrl", base + "/webauth?ServiceID=" + s.id()));
            }

            case "notifications.get": {
                String mac = q.containsKey("Mac") ? own(u, q.get("Mac")).mac : null;
                List<Object> list = new ArrayList<>();
                for (Subscriber s : subscribers.values()) {
                    if (s.owner == u && (mac == null || s.macs.contains(mac))) {
                        list.add(obj("Id", s.id, "String", s.string, "Type", s.type, "SubscriberId", s.id,
                                "IsVerified", s.verified, "AttachedDevices", s.macs.isEmpty() ? null : s.macs));
                    }
                }
                return obj("Subscribers", obj("Subscriber", list));
            }
            case "notifications.add": {
                Subscriber s = new Subscriber();
                s.id = ++lastId;
                s.owner = u;
                s.string = need(q, "SubscriberString");
                s.type = need(q, "SubscriberType");
                s.secret = String.format("%06d", random.nextInt(1000000));
                subscribers.put(s.id, s);
                System.out.println(s.type + " to " + s.string + ": your verification code is " + s.secret);
                return obj();
            }
            case "notifications.addToDevice":
                owned(subscribers, u, need(q, "SubscriberId"), 23, "Subscriber").macs.add(own(u, need(q, "Mac")).mac);
                return obj();
            case "notifications.removeFromDevice":
                owned(subscribers, u, need(q, "SubscriberId"), 23, "Subscriber").macs.remove(own(u, need(q, "Mac")).mac);
                return obj();
            case "notifications.delete":
                subscribers.remove(owned(subscribers, u, need(q, "SubscriberId"), 23, "Subscriber").id);
                return obj();
            case "notifications.verify": {
                Subscriber s = owned(subscribers, u, need(q, "SubscriberId"), 23, "Subscriber");
                boolean right = s.secret.equals(need(q, "SubscriberSecret"));
                s.verified |= right;
                return obj("VerificationResult", obj("Code", right ? 1 : 2,
                        "Message", right ? "Verified" : "Wrong verification code"));
            }

            case "photos.upload.query": {
                String fileName = need(q, "FileName"), signature = need(q, "UploadSignature");
                long size = Long.parseLong(need(q, "Size"));
                String mac = q.containsKey("Mac") ? own(u, q.get("Mac")).mac : session.mac();
                Upload x = uploads.values().stream().filter(y -> y.owner == u && y.size == size
                        && y.signature.equals(signature) && y.fileName.equals(fileName)
                        && Objects.equals(y.mac, mac)).findFirst().orElse(null);
                if (x == null) {
                    x = new Upload();
                    x.id = ++lastId;
                    x.owner = u;
                    x.mac = mac;
                    x.fileName = fileName;
                    x.signature = signature;
                    x.size = size;
                    uploads.put(x.id, x);
                }
                x.time = Long.parseLong(q.getOrDefault("TakenTime", String.valueOf(System.currentTimeMillis() / 1000)));
                x.chunked = false;
                return obj("Photo", obj("Id", x.id), "Offset", x.data.size(), "MaxChunkSize", MAX_CHUNK);
            }
            case "photos.upload.chunk": {
                Upload x = owned(uploads, u, need(q, "Id"), 20, "Photo");
                byte[] chunk = parts.get("FILE");
                if (chunk == null) {
                    throw new ApiError(2, "Missing FILE");
                }
                if (Integer.parseInt(need(q, "Offset")) != x.data.size() || chunk.length > MAX_CHUNK
                        || x.data.size() + chunk.length > x.size) {
                    throw new ApiError(22, "Chunk does not fit at offset " + x.data.size() + " of " + x.size);
                }
                x.data.write(chunk, 0, chunk.length);
                x.chunked = true;
                return obj("Offset", x.data.size(), "MaxChunkSize", MAX_CHUNK);
            }
            case "photos.upload.submit":
            case "photos.upload.finish": {
                Upload x = complete(owned(uploads, u, need(q, "Id"), 20, "Photo"));
                String digest = x.chunked ? md5(x.data.toByteArray()) : x.signature;
                if (!digest.equalsIgnoreCase(need(q, "IntegrityDigest"))) {
                    throw new ApiError(22, "Integrity digest mismatch");
                }
                boolean submit = method.endsWith("submit");
                x.flags = (submit ? 4 : 0) | (submit && "1".equals(q.get("_DesktopOnly")) ? 0 : 2)
                        | ("1".equals(q.get("Retain")) ? 8 : 0);
                Device d = x.mac == null ? null : devices.get(x.mac);
                if (submit && d != null && d.owner == u && d.type == 1 && !d.desktopId.isEmpty()) {
                    d.pending.add(x.id);
                }
                return obj("Photo", obj("Id", x.id));
            }
            case "photos.link": {
                Upload source = owned(uploads, u, need(q, "Id"), 20, "Photo");
                Upload x = new Upload();
                x.id = ++lastId;
                x.owner = u;
                x.mac = own(u, need(q, "Mac")).mac;
                x.fileName = source.fileName;
                x.signature = source.signature;
                x.size = source.size;
                x.time = source.time;
                x.data = source.data;
                x.chunked = source.chunked;
                uploads.put(x.id, x);
                return obj("Photo", obj("Id", x.id));
            }
            case "photos.publish.service": {
                Upload x = complete(owned(uploads, u, need(q, "Id"), 20, "Photo"));
                owned(profiles, u, need(q, "ProfileId"), 21, "Profile").photos.add(x.id);
                return obj();
            }
            case "photos.download":
                return complete(owned(uploads, u, need(q, "Id"), 20, "Photo")).data.toByteArray();
            case "photos.markDownsynced":
                if (!own(u, need(q, "Mac")).pending.remove(Integer.parseInt(need(q, "Id")))) {
                    throw new ApiError(20, "Photo not found");
                }
                return obj();
            default:
                throw new ApiError(1, "Unknown method " + method);
        }
    }

    private String login(User u, String mac) {
        String token = key();
        sessions.put(token, new Session(u, mac));
        return token;
    }

    private void claim(Device d, User u) {
        release(d);
        d.owner = u;
        d.downsyncKey = key();
    }

    private void release(Device d) {
        d.owner = null;
        d.desktopId = "";
        d.desktopMedia = 0;
        d.profiles.clear();
        d.pending.clear();
        sessions.values().removeIf(s -> d.mac.equals(s.mac()));
        subscribers.values().forEach(s -> s.macs.remove(d.mac));
    }

    /** The card with this activation code, which must be free or already the user's. */
    private Device card(String code, User u) {
        Device d = byCode(code);
        if (d == null) {
            throw new ApiError(13, "Invalid activation code");
        }
        if (d.owner != null && d.owner != u) {
            throw new ApiError(11, "The card belongs to another account");
        }
        return d;
    }

    private Device byCode(String code) {
        return devices.values().stream().filter(d -> code.equals(d.code)).findFirst().orElse(null);
    }

    private Device own(User u, String mac) {
        Device d = mac == null ? null : devices.get(mac(mac));
        if (d == null || d.owner != u) {
            throw new ApiError(3, "Device not found");
        }
        return d;
    }

    /** The entry with this id if it is the user's; otherwise the refusal with this code. */
    private static <T extends Owned> T owned(Map<Integer, T> map, User u, String id, int code, String what) {
        T x = map.get(Integer.parseInt(id));
        if (x == null || x.owner != u) {
            throw new ApiError(code, what + " not found");
        }
        return x;
    }

    private static Upload complete(Upload x) {
        if (x.data.size() != x.size) {
            throw new ApiError(22, "Upload has " + x.data.size() + " of " + x.size + " bytes");
        }
        return x;
    }

    private static Service service(String id) {
        int serviceId = Integer.parseInt(id);
        return SERVICES.stream().filter(s -> s.id() == serviceId).findFirst()
                .orElseThrow(() -> new ApiError(24, "Service not found"));
    }

    private static Map<String, Object> service(Service s) {
        return obj("Id", s.id(), "RealName", s.name(), "Description", s.description(), "LogoUrl", "",
                "SupportedMediaType", s.media(), "Webauth", 1);
    }

    private static Map<String, Object> user(User u, String token) {
        return obj("Id", String.valueOf(u.id), "Login", u.login, "AuthToken", token, "FirstName", u.firstName,
                "LastName", u.lastName, "Locale", u.locale);
    }

    /** Per media type (1, 2, 4) a 2-bit field at bits 0, 4, 8: 0x1 online profiles, 0x2 the desktop. */
    private static int mode(Device d) {
        int mode = 0;
        for (int i = 0; i < 3; i++) {
            int media = 1 << i, online = 0;
            for (int m : d.profiles.values()) {
                online |= m & media;
            }
            mode |= (((d.desktopMedia & media) != 0 ? 2 : 0) | (online != 0 ? 1 : 0)) << (4 * i);
        }
        return mode;
    }

    private static Map<String, Object> device(Device d) {
        boolean card = d.type == 1;
        Map<String, Object> features = new LinkedHashMap<>();
        for (String f : new String[] {"raw", "endless_memory", "geo", "hotspots", "webshare"}) {
            features.put(f, obj("enabled", card ? 1 : 0, "on", f.equals("geo") ? d.geo : 0));
        }
        return obj("Brand", card ? "EYEFI" : "ANDROID", "DesktopId", d.desktopId, "DesktopUploadAssist", "0",
                "Mac", d.mac, "Name", d.name, "SyncKey", d.uploadKey, "Type", String.valueOf(d.type),
                "EyeFiView", String.valueOf(d.eyeFiView), "SoftAPPassphrase", d.passphrase,
                "Mode", String.valueOf(mode(d)), "UploadPolicy", "0", "Features", features, "EndlessMemory", "0");
    }

    private static Map<String, Object> profile(Profile p) {
        Map<String, String> set = p.settings;
        List<Object> privacy = new ArrayList<>();
        for (int i = 0; i < PRIVACY.length; i++) {
            privacy.add(obj("label", PRIVACY[i], "value", String.valueOf(i),
                    "selected", String.valueOf(i).equals(set.getOrDefault("Privacy", "0")) ? 1 : 0));
        }
        return obj("Id", p.id, "Title", p.service.name(), "Username", p.username,
                "Resize", set.containsKey("Resize") ? Integer.valueOf(set.get("Resize")) : null,
                "Service", obj("LogoUrl", "", "SupportedMediaType", p.service.media()),
                "ServiceDetails", obj("Privacy", privacy,
                        "AlbumName", set.containsKey("AlbumName") ? obj("label", "Album", "value", set.get("AlbumName")) : null,
                        "AddTags", setting(set, "AddTags", true), "Tags", setting(set, "Tags", false),
                        "AddDescription", setting(set, "AddDescription", true),
                        "Description", setting(set, "Description", false)));
    }

    private static Object setting(Map<String, String> set, String key, boolean number) {
        String value = set.get(key);
        return value == null ? null : obj("value", number ? Integer.valueOf(value) : value);
    }

    private String key() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case MAC with dashes, the form the app stores and compares. */
    private static String mac(String mac) {
        String hex = mac.toLowerCase(Locale.US).replaceAll("[-:]", "");
        return hex.matches("[0-9a-f]{12}") ? hex.replaceAll("(..)(?!$)", "$1-") : mac.toLowerCase(Locale.US);
    }

    private static String need(Map<String, String> q, String name) {
        String value = q.get(name);
        if (value == null) {
            throw new ApiError(2, "Missing parameter " + name);
        }
        return value;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> parts(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        byte[] boundary = ("\r\n--" + contentType.substring(at + 9).split(";")[0].replace("\"", ""))
                .getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
        at = indexOf(body, Arrays.copyOfRange(boundary, 2, boundary.length), 0);
        while (at >= 0) {
            int data = indexOf(body, blank, at);
            int end = data < 0 ? -1 : indexOf(body, boundary, data + 4);
            if (end < 0) {
                break;
            }
            Matcher m = name.matcher(new String(body, at, data - at, StandardCharsets.ISO_8859_1));
            if (m.find()) {
                parts.put(m.group(1), Arrays.copyOfRange(body, data + 4, end));
            }
            at = end + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Keys with null values are left out, so optional fields can be passed as null. */
    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                map.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        return map;
    }

    private static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            StringJoiner out = new StringJoiner(",", "{", "}");
            map.forEach((k, v) -> out.add(json(k) + ":" + json(v)));
            return out.toString();
        }
        if (value instanceof Collection<?> list) {
            StringJoiner out = new StringJoiner(",", "[", "]");
            list.forEach(v -> out.add(json(v)));
            return out.toString();
        }
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : String.valueOf(value).toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
