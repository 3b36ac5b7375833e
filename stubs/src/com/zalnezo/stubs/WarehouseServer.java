/*
 * A small working replacement for the company's warehouse server: the contract of
 * shared/api.md (REST and the PTT WebSocket on one port) on 127.0.0.1 over plain http, from the
 * data of stubs/seed.json. Every path answers at the root and under /api, so <base>/health and
 * <apiUrl>/... both work. Stock tags go to the printer address as ZPL over TCP.
 * Run: WarehouseServer <port> [seed, default stubs/seed.json]; the app's API URL is
 * http://127.0.0.1:<port>/api. Test hooks: addTask/updateTask, or POST /admin/tasks and
 * PUT /admin/tasks/{id}, which push task events to the assignee's sockets.
 */
package com.zalnezo.stubs;

import static com.zalnezo.stubs.WarehouseData.array;
import static com.zalnezo.stubs.WarehouseData.obj;
import static com.zalnezo.stubs.WarehouseData.scanResponse;
import static com.zalnezo.stubs.WarehouseData.statusIn;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zalnezo.stubs.WarehouseData.ApiError;
import com.zalnezo.stubs.WarehouseData.Media;
import com.zalnezo.stubs.WarehouseData.Product;
import com.zalnezo.stubs.WarehouseData.Receipt;
import com.zalnezo.stubs.WarehouseData.ReceiptItem;
import com.zalnezo.stubs.WarehouseData.Task;
import com.zalnezo.stubs.WarehouseData.TransferOrder;
import com.zalnezo.stubs.WarehouseData.User;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public final class WarehouseServer {

    private static final Map<String, String> TASK_ACTIONS =
            Map.of("start", "IN_PROGRESS", "complete", "COMPLETED", "skip", "SKIPPED");

    private final WarehouseData data;
    private final PttHub hub = new PttHub(this::openTasks);
    private final byte[] apk;
    private final MockWebServer server = new MockWebServer();

    public WarehouseServer(Path seedFile) throws IOException {
        data = WarehouseData.load(seedFile);
        apk = ("Stand-in APK " + data.appVersion.currentVersion + " from the replacement warehouse server\n")
                .repeat(64).getBytes(StandardCharsets.UTF_8);
    }

    /** Listens on 127.0.0.1; port 0 picks a free one. */
    public void start(int port) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public int port() { return server.getPort(); }

    /** The tenant base, http://127.0.0.1:PORT; its /health is the company check. */
    public String url() { return "http://127.0.0.1:" + port(); }

    /** The value for the app's API URL: url() + "/api". */
    public String apiUrl() { return url() + "/api"; }

    public void shutdown() throws IOException {
        hub.closeAll();
        server.shutdown();
    }

    /** Adds a task (type and title needed; id, PENDING, NORMAL, createdAt filled in) and tells its assignee. */
    public JsonObject addTask(JsonObject task) {
        synchronized (data) {
            Task t = data.newTask(task);
            if (t.assignedToId != null && WarehouseData.OPEN.contains(t.status)) announce(t);
            return data.view(t);
        }
    }

    /**
     * Changes priority, sortOrder or status (e.g. CANCELLED) and tells the assignee: task:cancelled
     * when it leaves the open list, task:urgent when it turns URGENT, else task:reprioritized.
     */
    public JsonObject updateTask(String id, JsonObject changes) {
        synchronized (data) {
            Task t = data.task(id);
            String oldPriority = t.priority;
            if (changes.has("priority") && !WarehouseData.PRIORITIES.contains(str(changes, "priority"))) {
                throw new ApiError(400, "priority must be one of " + WarehouseData.PRIORITIES);
            }
            t.priority = or(str(changes, "priority"), t.priority);
            t.sortOrder = number(changes, "sortOrder", t.sortOrder);
            t.status = or(str(changes, "status"), t.status);
            if (t.assignedToId == null) return data.view(t);
            if (!WarehouseData.OPEN.contains(t.status)) {
                hub.sendToUser(t.assignedToId, obj("type", "task:cancelled", "taskId", t.id));
            } else if (t.priority.equals("URGENT") && !oldPriority.equals("URGENT")) {
                announce(t);
            } else {
                hub.sendToUser(t.assignedToId, openTasks(t.assignedToId));
            }
            return data.view(t);
        }
    }

    /** task:reprioritized with the user's open tasks, as GET /warehouse-tasks?status=PENDING,IN_PROGRESS lists them. */
    private JsonObject openTasks(String userId) {
        synchronized (data) {
            return obj("type", "task:reprioritized", "tasks", array(data.tasksFor(userId, "PENDING,IN_PROGRESS"), data::view));
        }
    }

    private void announce(Task t) {
        String type = "URGENT".equals(t.priority) ? "task:urgent" : "task:assigned";
        hub.sendToUser(t.assignedToId, obj("type", type, "task", data.view(t)));
    }

    // ---------- dispatch ----------

    private MockResponse handle(RecordedRequest req) {
        try {
            return route(req);
        } catch (ApiError e) {
            return json(e.status, obj("message", e.getMessage()));
        } catch (IllegalStateException | UnsupportedOperationException | IllegalArgumentException
                | JsonParseException e) {
            return json(400, obj("message", "Malformed request: " + e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return json(500, obj("message", "Server error: " + e));
        }
    }

    private MockResponse route(RecordedRequest req) {
        HttpUrl url = req.getRequestUrl();
        List<String> segments = new ArrayList<>(url.pathSegments());
        if (segments.get(0).equals("api")) segments.remove(0);
        String path = req.getMethod() + " /" + String.join("/", segments);
        List<String> v;

        // Open to all.
        if (path.equals("GET /health")) {
            return json(200, obj("status", "ok", "version", data.company.serverVersion,
                    "tenantId", data.company.id, "tenantName", data.company.tenantName));
        }
        // A health check below another root asks for a tenant this server does not hold.
        if (path.startsWith("GET /") && path.endsWith("/health")) throw new ApiError(404, "Unknown company");
        if (path.equals("GET /app/version")) return json(200, version(url.queryParameter("platform")));
        if (path.equals("GET /downloads/app.apk")) return bytes(apk, "application/vnd.android.package-archive");
        if (path.equals("GET /ptt/ws")) {
            return new MockResponse().withWebSocketUpgrade(hub.newListener(userOf(url.queryParameter("token"))));
        }
        if (path.equals("POST /admin/tasks")) return json(201, addTask(body(req)));
        if ((v = match(path, "PUT /admin/tasks/*")) != null) return json(200, updateTask(v.get(0), body(req)));
        if (path.equals("POST /auth/login")) return login(body(req));

        String auth = or(req.getHeader("Authorization"), "");
        String userId = userOf(auth.startsWith("Bearer ") ? auth.substring(7) : null);
        // These two wait on the network or decode a large body, so they run outside the data lock.
        if (path.equals("POST /labels/print-stock-tag")) return json(200, print(body(req)));
        if ((v = match(path, "POST /receipts/*/smart-scan")) != null) {
            byte[] image = SmartScanStandIn.decodeImage(body(req));
            synchronized (data) {
                return json(200, SmartScanStandIn.answer(data, data.receipt(v.get(0)), image, data.nextId("img-")));
            }
        }
        synchronized (data) {
            return json(200, rest(path, url.queryParameter("status"), req, userId));
        }
    }

    private JsonElement rest(String path, String status, RecordedRequest req, String userId) {
        List<String> v;
        if (path.equals("POST /inventory/lookup")) {
            JsonObject b = body(req);
            String code = or(str(b, "barcode"), required(b, "mpn"));
            Product p = or(data.productByCode(code), data.productByCode(str(b, "mpn")));
            return p == null ? scanResponse(false, null, "No product matches " + code)
                    : scanResponse(true, data.item(p), "Found " + p.mpn);
        }
        if (path.equals("POST /inventory/put-away")) {
            JsonObject b = body(req);
            Product p = data.product(required(b, "productId"));
            String message = data.putAway(p, required(b, "toBinBarcode"), number(b, "quantity", 1));
            return scanResponse(true, data.item(p), message);
        }
        if ((v = match(path, "PUT /products/*")) != null) {
            Product p = data.product(v.get(0));
            p.description = required(body(req), "description");
            return scanResponse(true, data.item(p), "Description updated");
        }
        if ((v = match(path, "POST /products/*/media")) != null) return media(data.product(v.get(0)), req);
        if (path.equals("GET /receipts")) {
            return page(data.receipts.stream().filter(r -> statusIn(r.status, status)).map(data::view));
        }
        if ((v = match(path, "POST /receipts/*/scan")) != null) {
            // Identifies the product against the receipt; receiving it is POST .../items.
            Receipt r = data.receipt(v.get(0));
            JsonObject b = body(req);
            Product p = data.productByCode(or(str(b, "barcode"), str(b, "mpn")));
            boolean onReceipt = p != null && r.lines.stream().anyMatch(l -> l.productId.equals(p.id));
            return scanResponse(onReceipt, p == null ? null : data.item(p),
                    (onReceipt ? "On " : "Not on ") + r.poNumber);
        }
        if ((v = match(path, "POST /receipts/*/items")) != null) {
            Receipt r = data.receipt(v.get(0));
            JsonObject b = body(req);
            ReceiptItem ri = data.receive(r, required(b, "mpn"), number(b, "quantity", 1), str(b, "conditionCode"),
                    str(b, "serialNumber"));
            return scanResponse(true, data.item(ri),
                    "Received " + ri.quantity + " x " + str(b, "mpn") + " on " + r.receiptNumber);
        }
        if (path.equals("GET /transfer-orders/my-assignments")) {
            return array(data.transferOrders.stream()
                    .filter(t -> userId.equals(t.assignedToId) && !"COMPLETED".equals(t.status))
                    .collect(Collectors.toList()), data::view);
        }
        if ((v = match(path, "GET /transfer-orders/*")) != null) return data.view(data.transferOrder(v.get(0)));
        if ((v = match(path, "POST /transfer-orders/*/scan")) != null) {
            TransferOrder t = data.transferOrder(v.get(0));
            JsonObject b = body(req);
            data.transferScan(t, required(b, "barcode"), required(b, "scanType"));
            return data.view(t);
        }
        if (path.equals("GET /cycle-counts")) {
            return page(data.cycleCounts.stream().filter(c -> statusIn(c.status, status)).map(data::view));
        }
        if ((v = match(path, "GET /cycle-counts/*")) != null) return data.view(data.cycleCount(v.get(0)));
        if ((v = match(path, "POST /cycle-counts/*/lines/*/count")) != null) {
            WarehouseData.CycleCount c = data.cycleCount(v.get(0));
            data.count(c, v.get(1), Integer.parseInt(required(body(req), "countedQuantity")));
            return data.view(c);
        }
        if (path.equals("GET /shipments")) {
            return page(data.shipments.stream().filter(s -> statusIn(s.status, status)).map(data::view));
        }
        if ((v = match(path, "GET /shipments/*")) != null) return data.view(data.shipment(v.get(0)));
        if (path.equals("GET /warehouse-tasks")) return page(data.tasksFor(userId, status).stream().map(data::view));
        if ((v = match(path, "POST /warehouse-tasks/*/*")) != null && TASK_ACTIONS.containsKey(v.get(1))) {
            return data.view(data.setTaskStatus(data.task(v.get(0)), userId, TASK_ACTIONS.get(v.get(1))));
        }
        throw new ApiError(404, "No route for " + path);
    }

    // ---------- handlers ----------

    private MockResponse login(JsonObject b) {
        String login = required(b, "email"), password = required(b, "password");
        User u;
        synchronized (data) {
            u = data.users.stream().filter(x -> (login.equalsIgnoreCase(x.email) || login.equalsIgnoreCase(x.username))
                    && x.password.equals(password)).findFirst().orElse(null);
        }
        if (u == null) return json(401, obj("success", false, "message", "Invalid email or password"));
        String unsigned = base64Url(obj("alg", "HS256", "typ", "JWT").toString()) + "."
                + base64Url(obj("userId", u.id, "name", u.name, "iat", Instant.now().getEpochSecond()).toString());
        return json(200, obj("success", true, "message", "Signed in as " + u.name,
                "token", unsigned + "." + sign(unsigned), "user", obj("id", u.id, "name", u.name, "email", u.email,
                        "username", u.username, "role", u.role,
                        "permissions", WarehouseData.GSON.toJsonTree(u.permissions))));
    }

    /** The userId of a token this server signed, else 401. */
    private String userOf(String token) {
        if (token == null || token.isEmpty()) throw new ApiError(401, "Authentication required");
        String[] parts = token.split("\\.");
        if (parts.length != 3
                || !MessageDigest.isEqual(sign(parts[0] + "." + parts[1]).getBytes(), parts[2].getBytes())) {
            throw new ApiError(401, "Invalid token");
        }
        String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        String userId = JsonParser.parseString(payload).getAsJsonObject().get("userId").getAsString();
        synchronized (data) {
            if (data.users.stream().noneMatch(u -> u.id.equals(userId))) throw new ApiError(401, "Unknown user");
        }
        return userId;
    }

    private JsonObject version(String platform) {
        if (!"android".equals(platform)) throw new ApiError(404, "No release for platform " + platform);
        return WarehouseData.tree(data.appVersion, "apkUrl", url() + "/downloads/app.apk",
                "sha256", SmartScanStandIn.sha256(apk));
    }

    private JsonObject media(Product p, RecordedRequest req) {
        MediaType type = MediaType.parse(or(req.getHeader("Content-Type"), ""));
        if (type == null || type.parameter("boundary") == null) throw new ApiError(400, "Expected multipart/form-data");
        Media media = new Media();
        try (MultipartReader reader = new MultipartReader(req.getBody().clone(), type.parameter("boundary"))) {
            for (MultipartReader.Part part = reader.nextPart(); part != null; part = reader.nextPart()) {
                String disposition = or(part.headers().get("Content-Disposition"), "");
                if (disposition.contains("name=\"file\"")) {
                    media.contentType = or(part.headers().get("Content-Type"), "application/octet-stream");
                    media.size = part.body().readByteArray().length;
                } else if (disposition.contains("name=\"type\"")) {
                    media.type = part.body().readUtf8();
                }
            }
        } catch (IOException e) {
            throw new ApiError(400, "Malformed multipart body: " + e.getMessage());
        }
        if (media.size == 0) throw new ApiError(400, "file is required");
        if (!"image".equals(media.type) && !"video".equals(media.type)) {
            throw new ApiError(400, "type must be image or video");
        }
        media.id = data.nextId("m-");
        p.media.add(media);
        String mediaUrl = url() + "/media/" + media.id;
        return obj("success", true, "mediaId", media.id, "url", mediaUrl,
                "thumbnailUrl", media.type.equals("image") ? mediaUrl : null,
                "message", "Stored " + media.size + " bytes of " + media.contentType + " for " + p.mpn);
    }

    /** Builds the stock tag (labelSize "WxH" inches, default 4x2, 203 dpi) and sends it to host[:port, 9100]. */
    private JsonObject print(JsonObject b) {
        String address = required(b, "printerAddress");
        Matcher size = Pattern.compile("(\\d+)x(\\d+)").matcher(or(str(b, "labelSize"), "4x2"));
        if (!size.matches()) throw new ApiError(400, "labelSize must look like 4x2");
        String zpl = "^XA^PW" + Integer.parseInt(size.group(1)) * 203 + "^LL" + Integer.parseInt(size.group(2)) * 203
                + "^CF0,30";
        String jobId;
        synchronized (data) {
            if (b.has("serialNumberId")) {
                ReceiptItem ri = data.receiptItem(str(b, "serialNumberId"));
                Product p = data.product(ri.productId);
                zpl += field(25, p.manufacturer + " " + p.mpn) + barcode(or(ri.serialNumber, ri.id))
                        + field(200, "Qty: " + ri.quantity + "   Cond: " + ri.conditionCode)
                        + field(240, "Bin: " + data.stagingBin);
            } else {
                String mpn = required(b, "mpn");
                Product p = data.productByCode(mpn);
                zpl += field(25, or(str(b, "manufacturer"), p != null ? p.manufacturer : "") + " " + mpn) + barcode(mpn)
                        + field(200, "Qty: " + number(b, "quantity", 1)
                                + "   Cond: " + or(str(b, "conditionCode"), "NEW"))
                        + field(240, "Bin: " + or(str(b, "binLocation"), p != null ? p.bin : ""))
                        + "^PQ" + Math.max(1, number(b, "copies", 1));
            }
            jobId = data.nextId("job-");
        }
        int colon = address.lastIndexOf(':');
        String host = colon > 0 ? address.substring(0, colon) : address;
        int port = colon > 0 ? Integer.parseInt(address.substring(colon + 1)) : 9100;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.getOutputStream().write((zpl + "^XZ").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ApiError(502, "Printer " + host + ":" + port + " unreachable: " + e.getMessage());
        }
        return obj("success", true, "message", "Sent to printer " + host + ":" + port, "jobId", jobId);
    }

    /** Field data loses ZPL's command characters. */
    private static String field(int y, String text) {
        return "^FO30," + y + "^FD" + text.replace('^', ' ').replace('~', ' ') + "^FS";
    }

    private static String barcode(String value) {
        return "^BY2^FO30,70^BCN,80,Y,N,N^FD" + value.replace('^', ' ').replace('~', ' ') + "^FS";
    }

    // ---------- helpers ----------

    /** The '*' parts of "METHOD /path/*" when path matches, else null. */
    private static List<String> match(String path, String route) {
        String[] p = path.split("/", -1), r = route.split("/", -1);
        if (p.length != r.length) return null;
        List<String> vars = new ArrayList<>();
        for (int i = 0; i < r.length; i++) {
            if (r[i].equals("*")) vars.add(p[i]);
            else if (!r[i].equals(p[i])) return null;
        }
        return vars;
    }

    private static JsonObject body(RecordedRequest req) {
        String text = req.getBody().clone().readUtf8();
        JsonElement e = text.isBlank() ? new JsonObject() : JsonParser.parseString(text);
        if (!e.isJsonObject()) throw new ApiError(400, "Body is not a JSON object");
        return e.getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String required(JsonObject o, String key) {
        String s = str(o, key);
        if (s == null || s.isEmpty()) throw new ApiError(400, key + " is required");
        return s;
    }

    private static int number(JsonObject o, String key, int fallback) {
        return o.has(key) ? o.get(key).getAsInt() : fallback;
    }

    private static <T> T or(T value, T fallback) {
        return value != null ? value : fallback;
    }

    private static JsonObject page(Stream<JsonObject> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return obj("data", a, "total", a.size());
    }

    private static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    private static MockResponse bytes(byte[] body, String contentType) {
        return new MockResponse().setHeader("Content-Type", contentType).setBody(new Buffer().write(body));
    }

    private static String base64Url(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private String sign(String unsigned) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(data.tokenSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signature = mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(signature);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        WarehouseServer server = new WarehouseServer(Paths.get(args.length > 1 ? args[1] : "stubs/seed.json"));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Warehouse server replacement at " + server.url() + "; app API URL " + server.apiUrl()
                + "; company " + server.data.company.id + "; users " + server.data.users.stream()
                        .map(u -> u.username + "/" + u.password).collect(Collectors.joining(", ")));
        new CountDownLatch(1).await();
    }
}
