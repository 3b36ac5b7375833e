/*
 * Part of the small working replacement for the warehouse server: the in-memory data it serves,
 * loaded from stubs/seed.json and changed by the app's calls. Callers hold the instance's lock.
 */
package com.zalnezo.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class WarehouseData {

    static final List<String> TASK_TYPES =
            Arrays.asList("RECEIVING", "PUT_AWAY", "PICKING", "LOADING", "TRANSFER", "CYCLE_COUNT");
    static final List<String> PRIORITIES = Arrays.asList("LOW", "NORMAL", "HIGH", "URGENT");
    static final List<String> OPEN = Arrays.asList("PENDING", "IN_PROGRESS");
    static final List<String> CONDITIONS = Arrays.asList("NEW", "OBX", "REF", "COS", "FUN", "PAR");
    static final List<String> STAGES = Arrays.asList("PICK", "LOAD", "RECEIVE");
    static final Gson GSON = new Gson();

    /** An error answer: the status and {"message"}. */
    static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Company { String id, tenantName, serverVersion; }
    static final class User { String id, name, email, username, password, role; List<String> permissions; }
    static final class Media { String id, type, contentType; int size; }
    static final class Product {
        String id, mpn, extendedMpn, barcode, name, manufacturer, description, category, bin;
        double price;
        boolean serialized;
        Map<String, Integer> stock = new LinkedHashMap<>();
        List<Media> media = new ArrayList<>();
    }
    static final class ReceiptLine { String id, productId; int quantityExpected, quantityReceived; }
    static final class ReceiptItem { String id, productId, conditionCode, serialNumber; int quantity; }
    static final class Receipt {
        String id, receiptNumber, poNumber, vendorName, status;
        List<ReceiptLine> lines = new ArrayList<>();
        List<ReceiptItem> items = new ArrayList<>();
    }
    // Lines carry the app's field names; their views add the product's mpn, name and bin.
    static final class ShipmentLine { String id, productId; int quantityOrdered, picked; }
    static final class Shipment {
        String id, shipmentNumber, salesOrderNumber, customerName, status;
        List<ShipmentLine> lines;
    }
    static final class TransferLine {
        String id, productId, fromBinLabel;
        int quantityRequested, quantityPicked, quantityLoaded, quantityReceived;
    }
    static final class TransferOrder {
        String id, toNumber, fromBuilding, toBuilding, status, assignedToId;
        List<TransferLine> lines;
    }
    static final class CountLine {
        String id, productId, binLabel;
        int expectedQuantity, countedQuantity = -1, variance;
    }
    static final class CycleCount { String id, countNumber, buildingName, status; List<CountLine> lines; }
    /** Its fields are the app's WarehouseTask, so it is sent as is. */
    static final class Task {
        String id, type, title, description, status, priority;
        int sortOrder;
        String assignedToId, buildingId, referenceId, referenceType, dueBy, createdAt, notes;
    }
    static final class AppVersion {
        String currentVersion, minimumVersion, releaseNotes, releaseDate;
        int currentVersionCode, minimumVersionCode;
        boolean required;
    }

    Company company;
    String tokenSecret, stagingBin;
    List<User> users;
    List<String> bins;
    List<Product> products;
    List<Receipt> receipts;
    List<Shipment> shipments;
    List<TransferOrder> transferOrders;
    List<CycleCount> cycleCounts;
    List<Task> tasks;
    AppVersion appVersion;
    private transient int sequence = 1000;

    static WarehouseData load(Path seed) throws IOException {
        WarehouseData d = GSON.fromJson(Files.readString(seed), WarehouseData.class);
        // A count expects what the bin holds when the count is loaded.
        d.cycleCounts.forEach(c -> c.lines.forEach(
                l -> l.expectedQuantity = d.product(l.productId).stock.getOrDefault(l.binLabel, 0)));
        return d;
    }

    String nextId(String prefix) {
        return prefix + (++sequence);
    }

    static <T> T find(List<T> list, Predicate<T> test, String what) {
        return list.stream().filter(test).findFirst().orElseThrow(() -> new ApiError(404, what + " not found"));
    }

    User user(String id) { return find(users, u -> u.id.equals(id), "User " + id); }
    Product product(String id) { return find(products, p -> p.id.equals(id), "Product " + id); }
    Receipt receipt(String id) { return find(receipts, r -> r.id.equals(id), "Receipt " + id); }
    Shipment shipment(String id) { return find(shipments, s -> s.id.equals(id), "Shipment " + id); }
    TransferOrder transferOrder(String id) { return find(transferOrders, t -> t.id.equals(id), "Order " + id); }
    CycleCount cycleCount(String id) { return find(cycleCounts, c -> c.id.equals(id), "Cycle count " + id); }
    Task task(String id) { return find(tasks, t -> t.id.equals(id), "Task " + id); }

    ReceiptItem receiptItem(String id) {
        return find(receipts.stream().flatMap(r -> r.items.stream()).collect(Collectors.toList()),
                ri -> ri.id.equals(id), "Receipt item " + id);
    }

    /** A code matches a barcode exactly or an MPN in any case. */
    Product productByCode(String code) {
        return products.stream().filter(p -> code != null && (code.equals(p.barcode) || code.equalsIgnoreCase(p.mpn)))
                .findFirst().orElse(null);
    }

    static int total(Product p) {
        return p.stock.values().stream().mapToInt(Integer::intValue).sum();
    }

    // ---------- views in the app's shapes ----------

    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object v = keysAndValues[i + 1];
            if (v instanceof JsonElement) o.add(key, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(key, (Number) v);
            else if (v instanceof Boolean) o.addProperty(key, (Boolean) v);
            else if (v != null) o.addProperty(key, v.toString());
        }
        return o;
    }

    static <T> JsonArray array(List<T> list, Function<T, JsonElement> view) {
        JsonArray a = new JsonArray();
        list.forEach(t -> a.add(view.apply(t)));
        return a;
    }

    static JsonObject scanResponse(boolean success, JsonObject item, String message) {
        return obj("success", success, "item", item, "message", message);
    }

    JsonObject item(Product p) {
        return obj("id", p.id, "mpn", p.mpn, "description", p.description, "manufacturer", p.manufacturer,
                "quantity", total(p), "binLocation", p.bin, "price", p.price);
    }

    JsonObject item(ReceiptItem ri) {
        Product p = product(ri.productId);
        return obj("id", ri.id, "mpn", p.mpn, "description", p.description, "manufacturer", p.manufacturer,
                "quantity", ri.quantity, "binLocation", stagingBin, "conditionCode", ri.conditionCode,
                "serialNumber", ri.serialNumber, "price", p.price);
    }

    JsonObject view(Receipt r) {
        return obj("id", r.id, "receiptNumber", r.receiptNumber, "poNumber", r.poNumber, "vendorName", r.vendorName,
                "status", r.status, "lineCount", r.lines.size());
    }

    /** The object's own fields, plus the extra keys and values. */
    static JsonObject tree(Object o, Object... extra) {
        JsonObject t = GSON.toJsonTree(o).getAsJsonObject();
        obj(extra).entrySet().forEach(e -> t.add(e.getKey(), e.getValue()));
        return t;
    }

    JsonObject withProduct(Object line, String productId) {
        Product p = product(productId);
        return tree(line, "mpn", p.mpn, "productName", p.name, "binLocation", p.bin);
    }

    JsonObject view(Shipment s) {
        return tree(s, "lines", array(s.lines, l -> withProduct(l, l.productId)));
    }

    /** scannedLines counts the lines finished at the stage the status names. */
    JsonObject view(TransferOrder t) {
        String stage = stageOf(t.status);
        return tree(t, "totalLines", t.lines.size(),
                "scannedLines", t.lines.stream().filter(l -> done(l, stage)).count(),
                "lines", array(t.lines, l -> withProduct(l, l.productId)));
    }

    JsonObject view(CycleCount c) {
        return tree(c, "totalLines", c.lines.size(),
                "countedLines", c.lines.stream().filter(l -> l.countedQuantity >= 0).count(),
                "varianceLines", c.lines.stream().filter(l -> l.variance != 0).count(),
                "lines", array(c.lines, l -> withProduct(l, l.productId)));
    }

    JsonObject view(Task t) {
        return GSON.toJsonTree(t).getAsJsonObject();
    }

    /** filter is null (all) or a comma-separated list of statuses. */
    static boolean statusIn(String status, String filter) {
        return filter == null || Arrays.asList(filter.split(",")).contains(status);
    }

    /** The user's tasks and the unassigned ones, most urgent first, then by sortOrder. */
    List<Task> tasksFor(String userId, String statusFilter) {
        return tasks.stream()
                .filter(t -> (t.assignedToId == null || userId.equals(t.assignedToId))
                        && statusIn(t.status, statusFilter))
                .sorted(Comparator.comparingInt((Task t) -> -PRIORITIES.indexOf(t.priority))
                        .thenComparingInt(t -> t.sortOrder))
                .collect(Collectors.toList());
    }

    // ---------- changes ----------

    ReceiptItem receive(Receipt r, String mpn, int quantity, String conditionCode, String serialNumber) {
        if (!"IN_PROGRESS".equals(r.status)) throw new ApiError(409, "Receipt " + r.receiptNumber + " is " + r.status);
        if (quantity < 1) throw new ApiError(400, "quantity must be at least 1");
        String condition = conditionCode == null ? "NEW" : conditionCode.toUpperCase();
        if (!CONDITIONS.contains(condition)) throw new ApiError(400, "Unknown condition code " + conditionCode);
        Product p = productByCode(mpn);
        if (p == null) throw new ApiError(404, "Product with MPN " + mpn + " not found");
        // The first open line of that product takes it; goods not on the PO get a line expecting 0.
        ReceiptLine line = r.lines.stream().filter(l -> l.productId.equals(p.id))
                .min(Comparator.comparing(l -> l.quantityReceived >= l.quantityExpected)).orElse(null);
        if (line == null) {
            line = new ReceiptLine();
            line.id = nextId("rl-");
            line.productId = p.id;
            r.lines.add(line);
        }
        line.quantityReceived += quantity;
        p.stock.merge(stagingBin, quantity, Integer::sum);
        ReceiptItem ri = new ReceiptItem();
        ri.id = nextId("ri-");
        ri.productId = p.id;
        ri.quantity = quantity;
        ri.conditionCode = condition;
        ri.serialNumber = serialNumber != null ? serialNumber : p.serialized ? String.format("SN%08d", sequence) : null;
        r.items.add(ri);
        return ri;
    }

    static String stageOf(String status) {
        return status.startsWith("PICK") ? "PICK" : status.startsWith("LOAD") ? "LOAD" : "RECEIVE";
    }

    /** {done so far, the most this stage may reach}: a unit is loaded only after it was picked. */
    private static int[] stage(TransferLine l, String stage) {
        return stage.equals("PICK") ? new int[] {l.quantityPicked, l.quantityRequested}
                : stage.equals("LOAD") ? new int[] {l.quantityLoaded, l.quantityPicked}
                : new int[] {l.quantityReceived, l.quantityLoaded};
    }

    private static boolean done(TransferLine l, String stage) {
        return stage(l, stage)[0] >= l.quantityRequested;
    }

    void transferScan(TransferOrder t, String barcode, String scanType) {
        if (!STAGES.contains(scanType)) throw new ApiError(400, "scanType must be PICK, LOAD or RECEIVE");
        if ("COMPLETED".equals(t.status)) throw new ApiError(409, "Transfer order " + t.toNumber + " is COMPLETED");
        Product p = productByCode(barcode);
        if (p == null || t.lines.stream().noneMatch(l -> l.productId.equals(p.id))) {
            throw new ApiError(400, barcode + " is not on transfer order " + t.toNumber);
        }
        TransferLine line = t.lines.stream()
                .filter(l -> l.productId.equals(p.id) && stage(l, scanType)[0] < stage(l, scanType)[1]).findFirst()
                .orElseThrow(() -> new ApiError(409,
                        "No " + p.mpn + " left to " + scanType.toLowerCase() + " on " + t.toNumber));
        if (scanType.equals("PICK")) line.quantityPicked++;
        else if (scanType.equals("LOAD")) line.quantityLoaded++;
        else line.quantityReceived++;
        // A scan of a later stage moves the order on to it; finishing the order's stage closes that stage.
        if (STAGES.indexOf(scanType) > STAGES.indexOf(stageOf(t.status))) {
            t.status = scanType.equals("LOAD") ? "LOADING" : "RECEIVING";
        }
        if (stageOf(t.status).equals(scanType) && t.lines.stream().allMatch(l -> done(l, scanType))) {
            t.status = scanType.equals("PICK") ? "PICKED" : scanType.equals("LOAD") ? "LOADED" : "COMPLETED";
        }
    }

    void count(CycleCount c, String lineId, int counted) {
        CountLine line = find(c.lines, l -> l.id.equals(lineId), "Line " + lineId + " of " + c.countNumber);
        if (!"IN_PROGRESS".equals(c.status)) throw new ApiError(409, c.countNumber + " is " + c.status);
        if (counted < 0) throw new ApiError(400, "countedQuantity must be 0 or more");
        line.countedQuantity = counted;
        line.variance = counted - line.expectedQuantity;
        // The count becomes the bin's quantity.
        product(line.productId).stock.put(line.binLabel, counted);
        if (c.lines.stream().allMatch(l -> l.countedQuantity >= 0)) c.status = "COMPLETED";
    }

    String putAway(Product p, String toBin, int quantity) {
        String target = bins.stream().filter(b -> b.equalsIgnoreCase(toBin)).findFirst()
                .orElseThrow(() -> new ApiError(404, "Bin " + toBin + " not found"));
        if (quantity < 1) throw new ApiError(400, "quantity must be at least 1");
        // Stock waiting at the receiving dock goes first, else stock in the product's bin.
        String from = p.stock.getOrDefault(stagingBin, 0) > 0 && !target.equals(stagingBin) ? stagingBin : p.bin;
        if (from.equals(target)) throw new ApiError(409, p.mpn + " is already in " + target);
        int available = p.stock.getOrDefault(from, 0);
        if (available < quantity) throw new ApiError(409, "Only " + available + " of " + p.mpn + " in " + from);
        p.stock.put(from, available - quantity);
        p.stock.merge(target, quantity, Integer::sum);
        p.bin = target;
        return "Moved " + quantity + " x " + p.mpn + " from " + from + " to " + target;
    }

    Task setTaskStatus(Task t, String userId, String status) {
        if (t.assignedToId != null && !t.assignedToId.equals(userId)) {
            throw new ApiError(403, "Task " + t.id + " is assigned to another user");
        }
        if (!OPEN.contains(t.status)) throw new ApiError(409, "Task " + t.id + " is already " + t.status);
        t.status = status;
        t.assignedToId = userId;
        return t;
    }

    Task newTask(JsonObject json) {
        Task t = GSON.fromJson(json, Task.class);
        t.id = t.id != null ? t.id : nextId("wt-");
        t.priority = t.priority != null ? t.priority : "NORMAL";
        t.status = t.status != null ? t.status : "PENDING";
        t.createdAt = t.createdAt != null ? t.createdAt : Instant.now().toString();
        if (tasks.stream().anyMatch(x -> x.id.equals(t.id))) throw new ApiError(409, "Task " + t.id + " exists");
        if (!TASK_TYPES.contains(t.type)) throw new ApiError(400, "type must be one of " + TASK_TYPES);
        if (!PRIORITIES.contains(t.priority)) throw new ApiError(400, "priority must be one of " + PRIORITIES);
        if (t.title == null) throw new ApiError(400, "title is required");
        if (t.assignedToId != null) user(t.assignedToId);
        tasks.add(t);
        return t;
    }
}
