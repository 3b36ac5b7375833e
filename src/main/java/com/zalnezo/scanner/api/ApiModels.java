/*
 * Plain data holders that Gson maps to and from the JSON bodies of the scanner's API calls,
 * grouped as nested static classes by area: tasks, shipments, cycle counts, transfer orders,
 * login, tenant info, scans, receipts, printing, errors, health, media upload and label
 * extraction. The @SerializedName on each mapped field fixes its JSON key, so a Java field can be
 * renamed freely but changing the annotation string changes the wire format. Classes nest into
 * trees, such as a Shipment holding ShipmentLine objects or a SmartScanResponse holding
 * extraction, validation and suggestion parts. Only a few classes carry logic: display-text
 * helpers, pixel conversion and the condition-code lookup.
 */
package com.zalnezo.scanner.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * API request/response models
 */
public class ApiModels {

    // ===== Warehouse Tasks =====

    public static class WarehouseTask {
        @SerializedName("id")
        public String id;

        @SerializedName("type")
        public String type;

        @SerializedName("title")
        public String title;

        @SerializedName("description")
        public String description;

        /**
         * Status and priority are plain strings, so no set of allowed values is enforced on this
         * side.
         */
        @SerializedName("status")
        public String status;

        @SerializedName("priority")
        public String priority;

        @SerializedName("assignedToId")
        public String assignedToId;

        @SerializedName("buildingId")
        public String buildingId;

        @SerializedName("referenceId")
        public String referenceId;

        @SerializedName("referenceType")
        public String referenceType;

        /**
         * A primitive int, so a key absent from the JSON leaves 0 and callers cannot tell a
         * missing sort order from an explicit zero.
         */
        @SerializedName("sortOrder")
        public int sortOrder;

        /**
         * Timestamps stay as the raw strings the server sent; no parsing happens here, so any date
         * handling is up to the caller.
         */
        @SerializedName("dueBy")
        public String dueBy;

        @SerializedName("createdAt")
        public String createdAt;

        @SerializedName("notes")
        public String notes;
    }

    // ===== Shipments =====

    public static class ShipmentLine {
        @SerializedName("id")
        public String id;

        @SerializedName("mpn")
        public String mpn;

        @SerializedName("productName")
        public String productName;

        @SerializedName("binLocation")
        public String binLocation;

        /**
         * Both line quantities are primitive ints and read 0 when their keys are absent.
         */
        @SerializedName("quantityOrdered")
        public int quantityOrdered;

        @SerializedName("picked")
        public int picked;
    }

    public static class Shipment {
        @SerializedName("id")
        public String id;

        @SerializedName("shipmentNumber")
        public String shipmentNumber;

        @SerializedName("salesOrderNumber")
        public String salesOrderNumber;

        @SerializedName("customerName")
        public String customerName;

        @SerializedName("status")
        public String status;

        /**
         * Left null, not empty, when the JSON omits the lines key, so code that iterates it needs
         * a null check.
         */
        @SerializedName("lines")
        public List<ShipmentLine> lines;
    }

    // ===== Cycle Counts =====

    public static class CycleCountLine {
        @SerializedName("id")
        public String id;

        @SerializedName("productName")
        public String productName;

        @SerializedName("binLabel")
        public String binLabel;

        @SerializedName("expectedQuantity")
        public int expectedQuantity;

        @SerializedName("countedQuantity")
        public int countedQuantity;

        /**
         * Variance is taken as sent; nothing here derives it from the expected and counted
         * quantities.
         */
        @SerializedName("variance")
        public int variance;
    }

    public static class CycleCount {
        @SerializedName("id")
        public String id;

        @SerializedName("countNumber")
        public String countNumber;

        @SerializedName("buildingName")
        public String buildingName;

        @SerializedName("status")
        public String status;

        /**
         * These three counts are server-supplied summaries; nothing here keeps them in step with
         * the size or contents of the lines list.
         */
        @SerializedName("totalLines")
        public int totalLines;

        @SerializedName("countedLines")
        public int countedLines;

        @SerializedName("varianceLines")
        public int varianceLines;

        @SerializedName("lines")
        public List<CycleCountLine> lines;
    }

    // ===== Transfer Orders =====

    public static class TransferOrderLine {
        @SerializedName("id")
        public String id;

        @SerializedName("mpn")
        public String mpn;

        @SerializedName("productName")
        public String productName;

        @SerializedName("fromBinLabel")
        public String fromBinLabel;

        /**
         * Each line tracks four separate quantity stages as independent ints, each defaulting to 0
         * when absent.
         */
        @SerializedName("quantityRequested")
        public int quantityRequested;

        @SerializedName("quantityPicked")
        public int quantityPicked;

        @SerializedName("quantityLoaded")
        public int quantityLoaded;

        @SerializedName("quantityReceived")
        public int quantityReceived;
    }

    public static class TransferOrder {
        @SerializedName("id")
        public String id;

        @SerializedName("toNumber")
        public String toNumber;

        @SerializedName("fromBuilding")
        public String fromBuilding;

        @SerializedName("toBuilding")
        public String toBuilding;

        @SerializedName("status")
        public String status;

        @SerializedName("totalLines")
        public int totalLines;

        /**
         * Like totalLines, a summary value from the server rather than a count taken from the
         * lines list.
         */
        @SerializedName("scannedLines")
        public int scannedLines;

        @SerializedName("lines")
        public List<TransferOrderLine> lines;
    }

    // ===== Authentication =====

    public static class LoginRequest {
        @SerializedName("email")
        public String email;

        @SerializedName("password")
        public String password;

        /**
         * The only constructor, so a request is always built with both values; with Gson's default
         * settings a null email or password is left out of the JSON entirely.
         */
        public LoginRequest(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    public static class User {
        @SerializedName("id")
        public String id;

        @SerializedName("name")
        public String name;

        @SerializedName("email")
        public String email;

        @SerializedName("username")
        public String username;

        @SerializedName("role")
        public String role;

        /**
         * Null rather than empty when the response has no permissions key.
         */
        @SerializedName("permissions")
        public List<String> permissions;
    }

    public static class LoginResponse {
        /**
         * A primitive boolean, so a body lacking the success key reads as false.
         */
        @SerializedName("success")
        public boolean success;

        @SerializedName("message")
        public String message;

        @SerializedName("token")
        public String token;

        @SerializedName("user")
        public User user;
    }

    // ===== Company/Tenant =====

    public static class CompanyInfo {
        @SerializedName("id")
        public String id;

        @SerializedName("name")
        public String name;

        @SerializedName("subdomain")
        public String subdomain;

        /**
         * Kept as a plain string; no URL validation or formatting happens here.
         */
        @SerializedName("apiUrl")
        public String apiUrl;

        @SerializedName("logo")
        public String logo;

        @SerializedName("status")
        public String status;
    }

    // ===== Inventory =====

    public static class ScanRequest {
        @SerializedName("mpn")
        public String mpn;

        @SerializedName("barcode")
        public String barcode;

        @SerializedName("barcodeType")
        public String barcodeType;

        /**
         * barcodeType stays null in this form, and Gson's default settings omit null fields, so
         * only mpn and barcode reach the JSON.
         */
        public ScanRequest(String barcode) {
            this.mpn = barcode;  // Barcode is also sent as the MPN
            this.barcode = barcode;
        }

        /**
         * Same as the one-argument form but also fills barcodeType, which is then serialized
         * whenever it is non-null.
         */
        public ScanRequest(String barcode, String barcodeType) {
            this.mpn = barcode;
            this.barcode = barcode;
            this.barcodeType = barcodeType;
        }
    }

    public static class Item {
        @SerializedName("id")
        public String id;

        @SerializedName("mpn")
        public String mpn;

        @SerializedName("description")
        public String description;

        @SerializedName("manufacturer")
        public String manufacturer;

        /**
         * Boxed so an absent quantity stays null instead of 0; getQuantityDisplay turns that null
         * into the text "0".
         */
        @SerializedName("quantity")
        public Integer quantity;

        @SerializedName("binLocation")
        public String binLocation;

        @SerializedName("conditionCode")
        public String conditionCode;

        @SerializedName("serialNumber")
        public String serialNumber;

        @SerializedName("dateCode")
        public String dateCode;

        /**
         * Nullable, so a missing price is distinguishable from a price of zero.
         */
        @SerializedName("price")
        public Double price;

        /**
         * Uses manufacturer plus MPN when the manufacturer is non-null and non-empty, e.g.
         * manufacturer "M" and mpn "P-100" give "M P-100"; otherwise the MPN alone, and "Unknown
         * Part" when the MPN is also null.
         */
        public String getDisplayTitle() {
            if (manufacturer != null && !manufacturer.isEmpty()) {
                return manufacturer + " " + mpn;
            }
            return mpn != null ? mpn : "Unknown Part";
        }

        /**
         * For example a quantity of 12 gives "12" and a null quantity gives "0".
         */
        public String getQuantityDisplay() {
            return quantity != null ? String.valueOf(quantity) : "0";
        }
    }

    public static class ScanResponse {
        @SerializedName("success")
        public boolean success;

        @SerializedName("item")
        public Item item;

        /**
         * Null when absent; may come back alongside or instead of item, and nothing here decides
         * which one a caller should use.
         */
        @SerializedName("suggestions")
        public List<Item> suggestions;

        @SerializedName("message")
        public String message;
    }

    public static class AddToReceiptRequest {
        @SerializedName("mpn")
        public String mpn;

        @SerializedName("quantity")
        public int quantity;

        @SerializedName("conditionCode")
        public String conditionCode;

        @SerializedName("binLocation")
        public String binLocation;

        @SerializedName("serialNumber")
        public String serialNumber;

        /**
         * binLocation and serialNumber are not set here and stay null unless assigned on the
         * public fields afterwards; quantity is always serialized, even when 0, because it is a
         * primitive.
         */
        public AddToReceiptRequest(String mpn, int quantity, String conditionCode) {
            this.mpn = mpn;
            this.quantity = quantity;
            this.conditionCode = conditionCode;
        }
    }

    // ===== Receiving =====

    public static class Receipt {
        @SerializedName("id")
        public String id;

        @SerializedName("receiptNumber")
        public String receiptNumber;

        @SerializedName("poNumber")
        public String poNumber;

        @SerializedName("vendorName")
        public String vendorName;

        @SerializedName("status")
        public String status;

        @SerializedName("lineCount")
        public int lineCount;

        /**
         * Builds the label step by step, skipping any null part: receiptNumber "R1", poNumber "P2"
         * and vendorName "V" give "R1 / P2 - V", while a null receiptNumber with no PO or vendor
         * gives just "Unknown".
         */
        public String getDisplayName() {
            String label = receiptNumber != null ? receiptNumber : "Unknown";
            if (poNumber != null) {
                label += " / " + poNumber;
            }
            if (vendorName != null) {
                label += " - " + vendorName;
            }
            return label;
        }

        /**
         * Returns the server's line count as is, not a sum of quantities across lines.
         */
        public int getItemCount() {
            return lineCount;
        }
    }

    // ===== Print =====

    public static class PrintStockTagRequest {
        @SerializedName("mpn")
        public String mpn;

        @SerializedName("manufacturer")
        public String manufacturer;

        @SerializedName("quantity")
        public int quantity;

        @SerializedName("conditionCode")
        public String conditionCode;

        @SerializedName("dateCode")
        public String dateCode;

        @SerializedName("binLocation")
        public String binLocation;

        /**
         * Starts at one copy when a caller never sets it; an explicit 0 is still sent as 0.
         */
        @SerializedName("copies")
        public int copies = 1;

        /**
         * Sent as given; null is omitted from the JSON under Gson's default settings.
         */
        @SerializedName("printerAddress")
        public String printerAddress;
    }

    public static class PrintResponse {
        @SerializedName("success")
        public boolean success;

        @SerializedName("message")
        public String message;

        @SerializedName("jobId")
        public String jobId;
    }

    // ===== Error Response =====

    public static class ErrorResponse {
        @SerializedName("error")
        public String error;

        @SerializedName("message")
        public String message;

        /**
         * A primitive int, so it reads 0 if the error body has no statusCode key.
         */
        @SerializedName("statusCode")
        public int statusCode;
    }

    // ===== Health =====

    public static class HealthResponse {
        @SerializedName("status")
        public String status;

        @SerializedName("version")
        public String version;

        @SerializedName("tenantId")
        public String tenantId;

        @SerializedName("tenantName")
        public String tenantName;
    }

    // ===== Condition Codes =====

    public static class ConditionCode {
        public static final String NEW = "NEW";
        public static final String OBX = "OBX";  // Original Box
        public static final String REF = "REF";  // Refurbished
        public static final String COS = "COS";  // Cosmetic
        public static final String FUN = "FUN";  // Functional
        public static final String PAR = "PAR";  // Partial

        /**
         * Holds all six codes in the order NEW, OBX, REF, COS, FUN, PAR, for callers that iterate
         * them.
         */
        public static String[] ALL = {NEW, OBX, REF, COS, FUN, PAR};

        /**
         * A String switch matches with equals, so case must be exact: "obx" falls to default and
         * comes back unchanged, and a null code throws NullPointerException because the switch
         * first calls hashCode on it.
         */
        public static String getDisplayName(String code) {
            switch (code) {
                case NEW: return "New";
                case OBX: return "Original Box";
                case REF: return "Refurbished";
                case COS: return "Cosmetic";
                case FUN: return "Functional";
                case PAR: return "Partial";
                default: return code;
            }
        }
    }

    // ===== Media Types =====

    public static class MediaType {
        /**
         * Plain string constants with no enforcement; any other value can still be passed where a
         * media type is expected.
         */
        public static final String IMAGE = "image";
        public static final String VIDEO = "video";
    }

    // ===== Media Upload Response =====

    /**
     * Response from media upload endpoint.
     */
    public static class MediaUploadResponse {
        @SerializedName("success")
        public boolean success;

        /**
         * mediaId, url and thumbnailUrl stay null when the response omits them, for example on a
         * failed upload.
         */
        @SerializedName("mediaId")
        public String mediaId;

        @SerializedName("url")
        public String url;

        @SerializedName("thumbnailUrl")
        public String thumbnailUrl;

        @SerializedName("message")
        public String message;
    }

    // ===== SmartScan Response =====

    /**
     * Response from smart-scan endpoint with label extraction.
     */
    public static class SmartScanResponse {
        @SerializedName("success")
        public boolean success;

        /**
         * Each nested object below stays null when its key is absent, so callers need to check
         * before reading into it.
         */
        @SerializedName("imageId")
        public String imageId;

        @SerializedName("extraction")
        public SmartScanExtraction extraction;

        @SerializedName("extractedData")
        public ExtractedData extractedData;

        @SerializedName("matchedPoLine")
        public MatchedPoLine matchedPoLine;

        @SerializedName("validation")
        public ValidationResult validation;

        @SerializedName("suggestion")
        public Suggestion suggestion;

        @SerializedName("message")
        public String message;
    }

    public static class ConfidenceField {
        @SerializedName("value")
        public String value;

        /**
         * An int score, unlike ExtractedData.confidence, which is a nullable Double; its scale is
         * not fixed anywhere here.
         */
        @SerializedName("confidence")
        public int confidence;

        /**
         * Records where the value came from, as a free-form string.
         */
        @SerializedName("source")
        public String source;
    }

    public static class LabelRegion {
        @SerializedName("field")
        public String field;

        @SerializedName("x")
        public double x;  // normalized to image size

        @SerializedName("y")
        public double y;

        @SerializedName("width")
        public double width;

        @SerializedName("height")
        public double height;

        @SerializedName("color")
        public String color;

        // Convenience methods for pixel conversion
        public int getPixelX(int imageWidth) { return (int)(x * imageWidth); }
        /**
         * Each conversion multiplies the normalized value by the matching image dimension and
         * truncates toward zero with the int cast; x and width use the image width, y and height
         * use the height. For example y 0.25 on a 1000-pixel-high image gives 250, and 0.3333 on
         * 100 gives 33.
         */
        public int getPixelY(int imageHeight) { return (int)(y * imageHeight); }
        public int getPixelWidth(int imageWidth) { return (int)(width * imageWidth); }
        public int getPixelHeight(int imageHeight) { return (int)(height * imageHeight); }
    }

    public static class SmartScanExtraction {
        /**
         * Each extracted field pairs its value with a confidence and source, so one part can be
         * missing or low-confidence while others are not.
         */
        @SerializedName("mpn")
        public ConfidenceField mpn;

        @SerializedName("extendedMpn")
        public ConfidenceField extendedMpn;

        @SerializedName("brand")
        public ConfidenceField brand;

        @SerializedName("serialNumber")
        public ConfidenceField serialNumber;

        @SerializedName("labelType")
        public String labelType;

        /**
         * Null when absent; each region can be mapped onto the photo with its pixel helpers.
         */
        @SerializedName("labelRegions")
        public List<LabelRegion> labelRegions;
    }

    public static class ExtractedData {
        @SerializedName("mpn")
        public String mpn;

        @SerializedName("manufacturer")
        public String manufacturer;

        /**
         * Boxed so a quantity the extraction did not find stays null rather than 0.
         */
        @SerializedName("quantity")
        public Integer quantity;

        @SerializedName("dateCode")
        public String dateCode;

        @SerializedName("lotCode")
        public String lotCode;

        /**
         * Nullable overall confidence, separate from the per-field ConfidenceField scores.
         */
        @SerializedName("confidence")
        public Double confidence;
    }

    public static class MatchedPoLine {
        @SerializedName("poLineId")
        public String poLineId;

        @SerializedName("poNumber")
        public String poNumber;

        @SerializedName("expectedMpn")
        public String expectedMpn;

        /**
         * Primitive ints, so both read 0 when no PO data was sent.
         */
        @SerializedName("expectedQuantity")
        public int expectedQuantity;

        @SerializedName("receivedQuantity")
        public int receivedQuantity;

        /**
         * A primitive double that reads 0.0 when absent.
         */
        @SerializedName("matchConfidence")
        public double matchConfidence;
    }

    public static class ValidationResult {
        @SerializedName("mpnValid")
        public boolean mpnValid;

        @SerializedName("mpnSource")
        public String mpnSource;

        @SerializedName("serialValid")
        public boolean serialValid;

        @SerializedName("serialFormat")
        public String serialFormat;

        @SerializedName("matchedTemplateId")
        public String matchedTemplateId;

        @SerializedName("matchedTemplateBrand")
        public String matchedTemplateBrand;

        /**
         * A primitive double that reads 0.0 when absent, even though the template id and brand
         * strings would then be null.
         */
        @SerializedName("matchedTemplateConfidence")
        public double matchedTemplateConfidence;

        /**
         * Null, not empty, when the server sends no conflicts key.
         */
        @SerializedName("conflicts")
        public List<String> conflicts;

        @SerializedName("msrpRange")
        public MsrpRange msrpRange;
    }

    public static class MsrpRange {
        /**
         * Both bounds are nullable, so a range can have just one side set.
         */
        @SerializedName("low")
        public Double low;

        @SerializedName("high")
        public Double high;
    }

    public static class Suggestion {
        /**
         * Action and reason are free strings; nothing here restricts what actions may appear.
         */
        @SerializedName("action")
        public String action;

        @SerializedName("reason")
        public String reason;

        /**
         * Null when the suggestion carries no prefilled values.
         */
        @SerializedName("prefilledData")
        public PrefilledData prefilledData;
    }

    public static class PrefilledData {
        @SerializedName("mpn")
        public String mpn;

        @SerializedName("extendedMpn")
        public String extendedMpn;

        @SerializedName("brand")
        public String brand;

        @SerializedName("serialNumber")
        public String serialNumber;

        @SerializedName("applianceType")
        public String applianceType;

        /**
         * Nullable, so an unknown MSRP stays null instead of 0.
         */
        @SerializedName("msrp")
        public Double msrp;

        @SerializedName("conditionCode")
        public String conditionCode;
    }
}
