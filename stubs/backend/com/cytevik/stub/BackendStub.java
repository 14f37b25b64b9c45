package com.cytevik.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A small stand-in of the app's backend, for the tests and the start command; it is not the real
 * service. One HTTPS server on port 443 (key and certificate from server.p12) answers every host
 * the app calls: backend.example and app.example (/app/api_*.php, JSON), service.example (the
 * same photo endpoint, plus a simple HTML page for any other path) and app-server.example (the
 * images and movies whose URLs the replies hand out). Every answer is computed from the request
 * and the in-memory state in {@link StubApi}, seeded from seed.json on the class path.
 *
 * <p>Request bodies are read the way the app writes them: "POST" as a URL-encoded form
 * (ApiRequestTask's and OkHttp's alike), "FILE_POST" as multipart with
 * unquoted field names and possibly no closing boundary, "GET" as an encoded query string.
 */
public final class BackendStub {
    private static final String KEEPER = "backend-stub-keeper";
    private static final Object STATE = new Object();
    private static HttpsServer server;
    private static ExecutorService pool;
    private static Thread keeper;
    private static JSONObject seed;
    private static StubApi api;

    private BackendStub() {
    }

    /**
     * Starts the server once (later calls do nothing) on port 443 of the address backend.example
     * resolves to. A server left by another class loader (another Robolectric sandbox) is stopped first.
     */
    public static synchronized void start() {
        if (server != null) return;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (KEEPER.equals(t.getName())) {
                t.interrupt();
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        try {
            InetAddress address;
            try {
                address = InetAddress.getByName("backend.example");
            } catch (UnknownHostException e) {
                address = InetAddress.getLoopbackAddress();
            }
            HttpsServer s = HttpsServer.create(new InetSocketAddress(address, 443), 64);
            s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            s.createContext("/", BackendStub::serve);
            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stub");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(pool);
            s.start();
            server = s;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("backend stand-in could not start", e);
        }
        state();
        CountDownLatch never = new CountDownLatch(1);
        keeper = new Thread(() -> {
            try {
                never.await();
            } catch (InterruptedException e) {
                stop();
            }
        }, KEEPER);
        keeper.setDaemon(true);
        keeper.start();
    }

    /** Stops the server (the state is kept until {@link #reset()}). */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
        Thread k = keeper;
        keeper = null;
        if (k != null && k != Thread.currentThread()) k.interrupt();
    }

    /** Restores the seed state: seeded accounts and partners only, no notice, no pending failure. */
    public static void reset() {
        synchronized (STATE) {
            if (seed == null) seed = loadSeed();
            api = new StubApi(seed);
        }
    }

    /** Forced notice sent by api_login (force_notifi/force_type) and shown by api_site_setting tag notifi;
     *  type null clears it. versionCode is the latest version code api_login sends. */
    public static void setNotice(String type, String text, int versionCode) {
        synchronized (STATE) {
            state().noticeType = type;
            state().noticeText = text;
            state().versionCode = versionCode;
        }
    }

    /** Sets an account's points balance. */
    public static void setPoints(String userId, int points) {
        synchronized (STATE) {
            account(userId).points = points;
        }
    }

    /** The next request to that endpoint (e.g. "api_login") gets a failed reply (responce 500, message error). */
    public static void failNext(String api) {
        synchronized (STATE) {
            state().failNext.add(api);
        }
    }

    /** The next request to that endpoint gets an HTML page, as a proxy or maintenance page answers, instead of JSON. */
    public static void pageNext(String api) {
        synchronized (STATE) {
            state().pageNext.add(api);
        }
    }

    /** The popup api_popup hands out from now on; a null apiKey sends none. */
    public static void setPopup(String id, String title, String detail, String apiKey) {
        synchronized (STATE) {
            state().popup = StubApi.o("id", id, "title", title, "detail", detail, "api_key", apiKey);
        }
    }

    /** Snapshots of the accounts, seeded first, then in order of registration. */
    public static List<Map<String, String>> accounts() {
        synchronized (STATE) {
            List<Map<String, String>> out = new ArrayList<>();
            for (StubApi.Acct a : state().accounts.values()) out.add(StubApi.snapshot(a));
            return out;
        }
    }

    /** The parameters of the last request to an endpoint (e.g. "api_access_user"), as received; empty if none. */
    public static Map<String, String> lastParams(String api) {
        synchronized (STATE) {
            return state().lastParams.getOrDefault(api, Collections.emptyMap());
        }
    }

    /** The conversation of the account that made the last request with a partner (from, body, photo, movie). */
    public static List<Map<String, String>> messages(String apiKey) {
        synchronized (STATE) {
            return StubApi.messages(state().current, apiKey);
        }
    }

    private static StubApi state() {
        synchronized (STATE) {
            if (api == null) reset();
            return api;
        }
    }

    private static StubApi.Acct account(String userId) {
        StubApi.Acct a = state().accounts.get(userId);
        if (a == null) throw new IllegalArgumentException("no account " + userId);
        return a;
    }

    private static JSONObject loadSeed() {
        try (InputStream in = BackendStub.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json not on the class path");
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("seed.json unreadable", e);
        }
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = BackendStub.class.getResourceAsStream("/server.p12");
        try (InputStream s = in != null ? in : new FileInputStream("stubs/backend/server.p12")) {
            store.load(s, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---- HTTP ----

    private static void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> p = new LinkedHashMap<>();
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) p.putAll(form(query));
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] file = null;
            if (type != null && type.toLowerCase().startsWith("multipart/")) file = multipart(body, type, p);
            else if (body.length > 0) p.putAll(form(new String(body, StandardCharsets.UTF_8)));

            Matcher api = Pattern.compile("/app/(api_\\w+)\\.php").matcher(path);
            Matcher img = Pattern.compile("/img/([\\w-]+?)(\\.png)?").matcher(path);
            Matcher movie = Pattern.compile("/movie/([\\w-]+)\\.mp4").matcher(path);
            if (api.matches() && api.group(1).equals("api_photo")) {
                byte[] photo;
                synchronized (STATE) {
                    state().lastParams.put("api_photo", Collections.unmodifiableMap(new LinkedHashMap<>(p)));
                    photo = state().photo(p);
                }
                sendImage(ex, photo);
            } else if (api.matches()) {
                JSONObject reply;
                synchronized (STATE) {
                    reply = state().handle(api.group(1), p, file);
                }
                if (reply == null) send(ex, 200, "text/html; charset=utf-8", page(path, p).getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if (img.matches()) {
                byte[] image;
                synchronized (STATE) {
                    image = state().image(img.group(1));
                }
                sendImage(ex, image);
            } else if (movie.matches() && known(movie.group(1))) {
                send(ex, 200, "video/mp4", mp4(movie.group(1)));
            } else {
                send(ex, 200, "text/html; charset=utf-8", page(path, p).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static boolean known(String key) {
        synchronized (STATE) {
            return state().generated.contains(key);
        }
    }

    private static void sendImage(HttpExchange ex, byte[] bytes) throws IOException {
        if (bytes == null) {
            send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = bytes.length > 3 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 ? "image/jpeg"
                : bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' ? "image/png"
                : bytes.length > 3 && bytes[0] == 'G' && bytes[1] == 'I' ? "image/gif" : "application/octet-stream";
        send(ex, 200, type, bytes);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** k=v&amp;k=v split on &amp; and the first =, then URL-decoded. */
    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            try {
                k = URLDecoder.decode(k, StandardCharsets.UTF_8);
                v = URLDecoder.decode(v, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // kept as sent
            }
            m.put(k, v);
        }
        return m;
    }

    /** Puts the text parts into p and returns the "file" part's bytes (or null). */
    static byte[] multipart(byte[] body, String type, Map<String, String> p) {
        Matcher b = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type);
        if (!b.find()) return null;
        byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = {'\r', '\n', '\r', '\n'};
        Pattern name = Pattern.compile("[;\\s]name=(?:\"([^\"]*)\"|([^;\\s]*))");
        byte[] file = null;
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delim, start), end = next < 0 ? body.length : next;
            if (start + 1 < end && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int headerEnd = indexOf(body, blank, start);
            if (headerEnd < 0 || headerEnd > end) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int from = headerEnd + 4, to = end;
            if (to - 2 >= from && body[to - 2] == '\r' && body[to - 1] == '\n') to -= 2;
            Matcher n = name.matcher(headers);
            if (headers.contains("filename=")) file = Arrays.copyOfRange(body, from, to);
            else if (n.find()) p.put(n.group(1) != null ? n.group(1) : n.group(2), new String(body, from, to - from, StandardCharsets.UTF_8));
            at = next;
        }
        return file;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- generated media and pages ----

    /** A 96x96 PNG: a figure on a background, both colours derived from the key. */
    static byte[] png(String key) {
        int w = 96, h = 96, hash = key.hashCode();
        int[] bg = {160 + (hash & 63), 160 + (hash >> 6 & 63), 160 + (hash >> 12 & 63)};
        int[] fg = {40 + (hash >> 18 & 127), 40 + (hash >> 25 & 63), 60 + (hash >> 3 & 127)};
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                int dx = x - 48, dy = y - 36;
                boolean figure = dx * dx + dy * dy < 18 * 18 || (y > 60 && dx * dx + (y - 100) * (y - 100) < 38 * 38);
                int[] c = figure ? fg : bg;
                raw.write(c[0]);
                raw.write(c[1]);
                raw.write(c[2]);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** An MP4 header (ftyp box) followed by a free box naming the movie. */
    static byte[] mp4(String key) {
        byte[] name = key.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(24 + 8 + name.length).putInt(24).put("ftypisom".getBytes(StandardCharsets.ISO_8859_1))
                .putInt(0x200).put("isommp41".getBytes(StandardCharsets.ISO_8859_1))
                .putInt(8 + name.length).put("free".getBytes(StandardCharsets.ISO_8859_1)).put(name).array();
    }

    /** The web pages on service.example: the point purchase page for the settlement paths, else a plain page. */
    static String page(String path, Map<String, String> p) {
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\">");
        synchronized (STATE) {
            StubApi.Acct a = state().who(p);
            if (path.contains("settlement")) {
                b.append("<title>ポイント購入</title></head><body><h1>ポイント購入</h1>");
                if (a != null) b.append("<p>").append(StubApi.html(a.name)).append("さんの保有ポイント: ").append(a.points).append("pt</p>");
                b.append("<ul>");
                JSONArray items = state().seed.optJSONArray("sales_items");
                for (int i = 0; i < items.length(); i++)
                    b.append("<li>").append(items.optJSONObject(i).optString("point")).append("pt ")
                            .append(items.optJSONObject(i).optString("price")).append("円</li>");
                b.append("</ul>");
            } else {
                b.append("<title>").append(StubApi.html(path)).append("</title></head><body><h1>")
                        .append(StubApi.html(path)).append("</h1><p>このページはテスト用の代替ページです。</p>");
            }
        }
        return b.append("<p><a href=\"applink://close/\">閉じる</a></p></body></html>").toString();
    }
}
