/*
 * A plain stand-in for the Smart Scan AI: no model and no image reading. It checks that the photo
 * came as base64 and is a JPEG (anything else reads no label: success false), then "reads" the
 * product of the receipt's next unreceived line. Confidences follow the photo's size (a tiny
 * photo reads poorly), and a serialized product's serial comes from the photo's SHA-256, so one
 * photo always gives one serial.
 */
package com.zalnezo.stubs;

import static com.zalnezo.stubs.WarehouseData.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalnezo.stubs.WarehouseData.ApiError;
import com.zalnezo.stubs.WarehouseData.Product;
import com.zalnezo.stubs.WarehouseData.Receipt;
import com.zalnezo.stubs.WarehouseData.ReceiptLine;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

final class SmartScanStandIn {

    private SmartScanStandIn() {}

    static byte[] decodeImage(JsonObject body) {
        String image = body.has("image") && !body.get("image").isJsonNull() ? body.get("image").getAsString() : "";
        if (image.isEmpty()) throw new ApiError(400, "image is required");
        try {
            return Base64.getDecoder().decode(image);
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "image is not valid base64");
        }
    }

    static JsonObject answer(WarehouseData data, Receipt receipt, byte[] image, String imageId) {
        if (!"IN_PROGRESS".equals(receipt.status)) {
            throw new ApiError(409, "Receipt " + receipt.receiptNumber + " is " + receipt.status);
        }
        if (image.length < 2 || (image[0] & 0xFF) != 0xFF || (image[1] & 0xFF) != 0xD8) {
            return obj("success", false, "imageId", imageId, "message", "No label found: the photo is not a JPEG");
        }
        ReceiptLine line = receipt.lines.stream()
                .filter(l -> l.quantityReceived < l.quantityExpected).findFirst().orElse(null);
        if (line == null) {
            JsonArray conflicts = new JsonArray();
            conflicts.add("No open PO line on " + receipt.receiptNumber);
            return obj("success", true, "imageId", imageId,
                    "extraction", obj("labelType", "UNKNOWN", "labelRegions", new JsonArray()),
                    "validation", obj("mpnValid", false, "serialValid", false, "conflicts", conflicts),
                    "suggestion", obj("action", "MANUAL_ENTRY", "prefilledData", obj("conditionCode", "NEW"),
                            "reason", "Every line is received: enter the item by hand"));
        }
        Product p = data.product(line.productId);
        // 2 KB reads at 60, 20 KB at 93, anything larger at 97.
        int confidence = (int) Math.max(40, Math.min(97, 50 + 10 * Math.log(image.length / 1000.0) / Math.log(2)));
        String serial = p.serialized ? "SN" + sha256(image).substring(0, 8).toUpperCase() : null;

        JsonArray regions = new JsonArray();
        regions.add(region("brand", 0.06, 0.35, confidence - 3));
        regions.add(region("mpn", 0.18, 0.55, confidence));
        if (p.extendedMpn != null) regions.add(region("extendedMpn", 0.30, 0.50, confidence));
        if (serial != null) regions.add(region("serialNumber", 0.62, 0.60, confidence - 6));
        JsonObject extraction = obj("mpn", field(p.mpn, confidence),
                "extendedMpn", p.extendedMpn == null ? null : field(p.extendedMpn, confidence),
                "brand", field(p.manufacturer, confidence - 3),
                "serialNumber", serial == null ? null : field(serial, confidence - 6),
                "labelType", serial == null ? "PART_LABEL" : "SERIAL_LABEL", "labelRegions", regions);
        String reason = confidence >= 85
                ? "Label matches " + receipt.poNumber + " line " + line.id + " (" + line.quantityReceived + " of "
                        + line.quantityExpected + " received)"
                : "Photo too small to read well (" + image.length + " bytes): check the values";
        return obj("success", true, "imageId", imageId, "extraction", extraction,
                "validation", obj("mpnValid", true, "mpnSource", "catalog", "serialValid", serial != null,
                        "conflicts", new JsonArray(),
                        "msrpRange", obj("low", p.price, "high", Math.round(p.price * 125) / 100.0)),
                "suggestion", obj("action", confidence >= 85 ? "ACCEPT" : "REVIEW", "reason", reason,
                        "prefilledData", obj("mpn", p.mpn, "extendedMpn", p.extendedMpn, "brand", p.manufacturer,
                                "serialNumber", serial, "applianceType", p.category, "msrp", p.price,
                                "conditionCode", "NEW")),
                "message", "Read " + image.length + " bytes");
    }

    private static JsonObject field(String value, int confidence) {
        return obj("value", value, "confidence", confidence, "source", "label");
    }

    /** A box at the label's left edge, as fractions of the photo. */
    private static JsonObject region(String field, double y, double width, int confidence) {
        String color = confidence >= 90 ? "green" : confidence >= 75 ? "yellow" : confidence >= 60 ? "orange" : "red";
        return obj("field", field, "x", 0.08, "y", y, "width", width, "height", 0.08, "color", color);
    }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
