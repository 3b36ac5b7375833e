/*
 * Talks to a multi-tenant HTTP JSON API for a scanner app, keeping the server URL, bearer token,
 * company and user details in SharedPreferences and mirroring them in fields. One instance is
 * created through getInstance. Its constructor loads the stored values, and each setter writes
 * both the preferences and the fields, so every request reads apiUrl and apiToken as they stand
 * when it is built. validateCompany yields the API URL that saveCompanyConfig stores, and login
 * posts to that URL. Only saveAuthToken makes later requests carry a token. Requests run
 * asynchronously on one OkHttp client, mostly via executeRequest, executePaginatedRequest or
 * executeMultipartRequest, and each outcome reaches an ApiCallback on the main thread.
 */
package com.zalnezo.scanner.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client API ERP
 *
 * Authentification: Bearer Token
 * Mode développement: changement d'URL API personnalisée
 */
public class ArrowApiClient {

    private static final String TAG = "ArrowApiClient";

    /** URL API par défaut */
    private static final String DEFAULT_API_URL = "https://api.tenant-hub.example";

    /** Template URL de base pour un tenant */
    private static final String TENANT_URL_TEMPLATE = "https://%s.tenant-hub.example";

    /**
     * Keys in the private preferences file. loadSettings, the setters, clearCompanyConfig and
     * logout must all use these same names, or stored values would be read back as their defaults.
     */
    private static final String PREFS_NAME = "arrow_scanner_prefs";
    private static final String PREF_API_URL = "api_url";
    private static final String PREF_API_TOKEN = "api_token";
    private static final String PREF_DEV_MODE = "dev_mode";
    private static final String PREF_COMPANY_ID = "company_id";
    private static final String PREF_COMPANY_NAME = "company_name";
    private static final String PREF_USERNAME = "username";
    private static final String PREF_USER_DISPLAY_NAME = "user_display_name";

    /**
     * Created lazily by getInstance and kept for the rest of the process once set.
     */
    private static ArrowApiClient instance;

    /**
     * One client serves every call, so all requests share its connection pool and the timeouts set
     * in the constructor.
     */
    private final OkHttpClient httpClient;
    private final Gson gson;
    /**
     * Callback invocations are posted through this handler to the main looper, because OkHttp runs
     * enqueue callbacks on its own worker threads.
     */
    private final Handler mainHandler;
    /**
     * Application context from getInstance, used only to open the preferences file.
     */
    private final Context context;

    /**
     * In-memory copies of the stored settings. Request methods read these fields, not the
     * preferences, so a setter's change applies to the next request as soon as the setter returns.
     */
    private String apiUrl;
    private String apiToken;
    private String companyId;
    private String companyName;
    private String username;
    private String userDisplayName;
    private boolean devMode;

    /**
     * Content type for every JSON body this class builds with RequestBody.create.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Each request path here calls exactly one of these methods once, and does so on the main
     * thread.
     */
    public interface ApiCallback<T> {
        void onSuccess(T result);
        void onError(String message);
    }

    /**
     * Synchronized so that two threads calling at once cannot create two clients. Only the first
     * caller's context is used, converted to the application context; later context arguments are
     * ignored.
     */
    public static synchronized ArrowApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ArrowApiClient(context.getApplicationContext());
        }
        return instance;
    }

    private ArrowApiClient(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Default Gson settings: null fields of request models are left out of the JSON they
        // produce.
        this.gson = new GsonBuilder().create();

        // Client HTTP avec timeouts et retry automatique
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        // Runs last and needs only context, which is already assigned above.
        loadSettings();
    }

    /**
     * Missing keys fall back to DEFAULT_API_URL, dev mode off and null for the rest, so
     * isConfigured and isCompanyConfigured are both false on a first start.
     */
    private void loadSettings() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.apiUrl = prefs.getString(PREF_API_URL, DEFAULT_API_URL);
        this.apiToken = prefs.getString(PREF_API_TOKEN, null);
        this.companyId = prefs.getString(PREF_COMPANY_ID, null);
        this.companyName = prefs.getString(PREF_COMPANY_NAME, null);
        this.username = prefs.getString(PREF_USERNAME, null);
        this.userDisplayName = prefs.getString(PREF_USER_DISPLAY_NAME, null);
        this.devMode = prefs.getBoolean(PREF_DEV_MODE, false);
    }

    /**
     * apply() writes to disk in the background while the fields change at once, so a request made
     * right after this call already uses the new values. Passing null for either argument removes
     * that key from the preferences file.
     */
    public void saveSettings(String apiUrl, String apiToken) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(PREF_API_URL, apiUrl)
                .putString(PREF_API_TOKEN, apiToken)
                .apply();
        this.apiUrl = apiUrl;
        this.apiToken = apiToken;
    }

    public String getApiUrl() { return apiUrl; }
    public String getApiToken() { return apiToken; }

    /**
     * Changes only the URL. validateCompany uses this URL only while setDevMode(true) is also in
     * effect.
     */
    public void setCustomApiUrl(String customUrl) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(PREF_API_URL, customUrl).apply();
        this.apiUrl = customUrl;
    }

    /**
     * validateCompany reads this flag to choose between the tenant template URL and the current
     * apiUrl.
     */
    public void setDevMode(boolean enabled) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(PREF_DEV_MODE, enabled).apply();
        this.devMode = enabled;
    }

    public boolean isDevMode() {
        return devMode;
    }

    /**
     * True for any non-empty token; the token is not checked against the server here.
     */
    public boolean isConfigured() {
        return apiToken != null && !apiToken.isEmpty();
    }

    public boolean isCompanyConfigured() {
        return companyId != null && !companyId.isEmpty();
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getSavedUsername() {
        return username;
    }

    public String getUserDisplayName() {
        return userDisplayName;
    }

    /**
     * A null tenantApiUrl writes the current apiUrl back unchanged, so the stored URL stays in
     * step with the field. A non-null one replaces both the stored URL and the field. The token is
     * left untouched.
     */
    public void saveCompanyConfig(String companyId, String companyName, String tenantApiUrl) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .putString(PREF_COMPANY_ID, companyId)
                .putString(PREF_COMPANY_NAME, companyName)
                .putString(PREF_API_URL, tenantApiUrl != null ? tenantApiUrl : this.apiUrl)
                .apply();
        this.companyId = companyId;
        this.companyName = companyName;
        if (tenantApiUrl != null) {
            this.apiUrl = tenantApiUrl;
        }
    }

    /**
     * Removes everything tied to a company and its login, but keeps the API URL and dev mode.
     * Afterwards both isConfigured and isCompanyConfigured return false.
     */
    public void clearCompanyConfig() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .remove(PREF_COMPANY_ID)
                .remove(PREF_COMPANY_NAME)
                .remove(PREF_API_TOKEN)
                .remove(PREF_USERNAME)
                .remove(PREF_USER_DISPLAY_NAME)
                .apply();
        this.companyId = null;
        this.companyName = null;
        this.apiToken = null;
        this.username = null;
        this.userDisplayName = null;
    }

    /**
     * The display name is replaced only when user and user.name are both non-null; otherwise the
     * previously stored name stays. Example: saveAuthToken(t, "u1", null) stores the token and
     * username and keeps the earlier display name.
     */
    public void saveAuthToken(String token, String username, ApiModels.User user) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit()
                .putString(PREF_API_TOKEN, token)
                .putString(PREF_USERNAME, username);
        if (user != null && user.name != null) {
            editor.putString(PREF_USER_DISPLAY_NAME, user.name);
            this.userDisplayName = user.name;
        }
        editor.apply();
        this.apiToken = token;
        this.username = username;
    }

    /**
     * Drops only the token and display name. The username and company stay, so getSavedUsername
     * still returns the last login and isCompanyConfigured stays true.
     */
    public void logout() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
                .remove(PREF_API_TOKEN)
                .remove(PREF_USER_DISPLAY_NAME)
                .apply();
        this.apiToken = null;
        this.userDisplayName = null;
    }

    // ==================== TENANT VALIDATION ====================

    /**
     * Construit l'URL de base du tenant (sans /api)
     */
    public String buildTenantBaseUrl(String companySlug) {
        // String.format puts the slug into the single %s exactly as given, with no trimming or
        // case change.
        return String.format(TENANT_URL_TEMPLATE, companySlug);
    }

    /**
     * Construit l'URL API du tenant
     */
    public String buildTenantApiUrl(String companySlug) {
        // Appends /api to the base. validateCompany and testConnection strip this same suffix, as
        // /api or /api/, when they derive a base from apiUrl.
        return buildTenantBaseUrl(companySlug) + "/api";
    }

    /**
     * Valide qu'un tenant existe en testant directement son endpoint /health
     */
    public void validateCompany(String companySlug, final ApiCallback<ApiModels.CompanyInfo> callback) {
        // Dev mode validates against the server of the custom API URL and keeps that URL.
        final String baseUrl = devMode ? apiUrl.replaceFirst("/api/?$", "") : buildTenantBaseUrl(companySlug);
        // Example in dev mode: an apiUrl ending in /api or /api/ gives a base without that suffix,
        // and tenantApiUrl stays apiUrl itself. Otherwise the base is the filled template and
        // tenantApiUrl is that base plus /api. In dev mode the slug is absent from both URLs but
        // still becomes companyInfo.id.
        final String tenantApiUrl = devMode ? apiUrl : baseUrl + "/api";
        // L'endpoint /health est à la racine du tenant, PAS sous /api
        String healthUrl = baseUrl + "/health";

        Log.d(TAG, "Validating tenant: " + companySlug + " at " + healthUrl);

        // No Authorization header is sent: validateCompany never reads apiToken, so it works
        // before any login.
        Request request = new Request.Builder()
                .url(healthUrl)
                .get()
                .addHeader("Accept", "application/json")
                .addHeader("X-Client", "ArrowZebraScanner/1.0")
                .build();

        // enqueue returns at once; the callbacks below run later on an OkHttp worker thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Tenant validation failed: " + e.getMessage(), e);
                mainHandler.post(() -> callback.onError("Could not connect to tenant. Please check your Company ID."));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it, so the response needs no separate
                // close.
                String responseBody = response.body() != null ? response.body().string() : "";

                if (!response.isSuccessful()) {
                    Log.e(TAG, "Tenant validation error " + response.code() + ": " + responseBody);

                    String errorMsg;
                    // A 404 is reported as an unknown company. Other failures reuse
                    // parseErrorMessage with a prefix added.
                    if (response.code() == 404) {
                        errorMsg = "Company not found. Please check your Company ID.";
                    } else {
                        errorMsg = "Error connecting to tenant: " + parseErrorMessage(responseBody, response.code());
                    }
                    mainHandler.post(() -> callback.onError(errorMsg));
                    return;
                }

                // Health OK — le tenant existe
                ApiModels.CompanyInfo companyInfo = new ApiModels.CompanyInfo();
                // These defaults hold when the health body has no tenantName or is not JSON. The
                // status is set here, not read from the server.
                companyInfo.id = companySlug;
                companyInfo.name = companySlug; // Sera enrichi si health retourne plus d'infos
                companyInfo.apiUrl = tenantApiUrl;
                companyInfo.status = "active";

                // Tenter de parser les infos enrichies depuis health
                try {
                    // Only tenantName is taken from HealthResponse. An empty body parses to null
                    // and a non-JSON body throws; both leave the defaults in place.
                    ApiModels.HealthResponse health = gson.fromJson(responseBody, ApiModels.HealthResponse.class);
                    if (health != null && health.tenantName != null) {
                        companyInfo.name = health.tenantName;
                    }
                } catch (Exception ignored) {
                    // Pas grave, on utilise les valeurs par défaut
                }

                mainHandler.post(() -> callback.onSuccess(companyInfo));
            }
        });
    }

    // ==================== AUTHENTICATION ENDPOINTS ====================

    /**
     * Login with username/email and password
     */
    public void login(String username, String password, final ApiCallback<ApiModels.LoginResponse> callback) {
        // Posts to the current apiUrl, which saveCompanyConfig sets, without a token. The response
        // is only parsed, not stored, so apiToken changes only when saveAuthToken is called.
        String url = apiUrl + "/auth/login";

        ApiModels.LoginRequest loginRequest = new ApiModels.LoginRequest(username, password);
        String json = gson.toJson(loginRequest);

        Log.d(TAG, "Logging in user: " + username);

        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(json, JSON))
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .addHeader("X-Client", "ArrowZebraScanner/1.0")
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Login failed: " + e.getMessage(), e);
                mainHandler.post(() -> callback.onError("Network error. Please check your connection."));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body() != null ? response.body().string() : "";

                if (!response.isSuccessful()) {
                    Log.e(TAG, "Login error " + response.code() + ": " + responseBody);

                    String errorMsg;
                    // Here 401 means bad credentials, so it gets its own text instead of
                    // parseErrorMessage's generic "Authentication required".
                    if (response.code() == 401) {
                        errorMsg = "Invalid username or password";
                    } else {
                        errorMsg = parseErrorMessage(responseBody, response.code());
                    }
                    mainHandler.post(() -> callback.onError(errorMsg));
                    return;
                }

                try {
                    // Gson returns null for an empty body, and that null is passed to onSuccess.
                    ApiModels.LoginResponse result = gson.fromJson(responseBody, ApiModels.LoginResponse.class);
                    mainHandler.post(() -> callback.onSuccess(result));
                } catch (Exception e) {
                    Log.e(TAG, "Parse error: " + e.getMessage(), e);
                    mainHandler.post(() -> callback.onError("Invalid response from server"));
                }
            }
        });
    }

    // ==================== ENDPOINTS ====================

    /**
     * Lookup barcode/MPN
     */
    public void lookupBarcode(String barcode, final ApiCallback<ApiModels.ScanResponse> callback) {
        // Uses the same ScanRequest type as scanToReceipt but with only the barcode. It goes
        // through executeRequest, so it carries the token once one is saved.
        String url = apiUrl + "/inventory/lookup";

        ApiModels.ScanRequest scanRequest = new ApiModels.ScanRequest(barcode);
        String json = gson.toJson(scanRequest);

        Log.d(TAG, "Looking up barcode: " + barcode);

        executeRequest(
                new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(json, JSON)),
                ApiModels.ScanResponse.class,
                callback
        );
    }

    /**
     * Scan item to receipt - adds scanned item to active receipt
     * POST /receipts/:id/scan
     */
    public void scanToReceipt(String receiptId, String barcode, String barcodeType,
                               final ApiCallback<ApiModels.ScanResponse> callback) {
        // receiptId is joined into the path as given, without URL encoding.
        String url = apiUrl + "/receipts/" + receiptId + "/scan";

        ApiModels.ScanRequest scanRequest = new ApiModels.ScanRequest(barcode, barcodeType);
        String json = gson.toJson(scanRequest);

        Log.d(TAG, "Scanning to receipt " + receiptId + ": " + barcode);

        executeRequest(
                new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(json, JSON)),
                ApiModels.ScanResponse.class,
                callback
        );
    }

    /**
     * Add product to receipt by MPN and quantity
     * POST /receipts/:id/items
     */
    public void addToReceipt(String receiptId, String mpn, int quantity, String conditionCode,
                              String serialNumber, final ApiCallback<ApiModels.ScanResponse> callback) {
        String url = apiUrl + "/receipts/" + receiptId + "/items";

        // serialNumber is set after construction because the constructor takes only MPN, quantity
        // and condition code. A null serial number is left out of the JSON by Gson's default
        // settings.
        ApiModels.AddToReceiptRequest addRequest = new ApiModels.AddToReceiptRequest(mpn, quantity, conditionCode);
        addRequest.serialNumber = serialNumber;
        String json = gson.toJson(addRequest);

        Log.d(TAG, "Adding to receipt " + receiptId + ": " + mpn + " x" + quantity);

        executeRequest(
                new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(json, JSON)),
                ApiModels.ScanResponse.class,
                callback
        );
    }

    /**
     * Upload image for smart scan processing
     * POST /receipts/:id/smart-scan
     */
    public void smartScan(String receiptId, byte[] imageData,
                           final ApiCallback<ApiModels.SmartScanResponse> callback) {
        String url = apiUrl + "/receipts/" + receiptId + "/smart-scan";

        // NO_WRAP keeps the Base64 text on one line; the default flags insert line breaks, which
        // are not allowed raw inside a JSON string. Base64 text has no quotes or backslashes, so
        // plain concatenation yields valid JSON. The size grows by about a third: 3000 image bytes
        // become 4000 characters.
        String base64Image = Base64.encodeToString(imageData, Base64.NO_WRAP);
        String json = "{\"image\":\"" + base64Image + "\",\"captureDevice\":\"zebra\"}";

        Log.d(TAG, "Uploading smart scan image, size: " + imageData.length + " bytes");

        executeRequest(
                new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(json, JSON)),
                ApiModels.SmartScanResponse.class,
                callback
        );
    }

    /**
     * Print stock tag for received item
     * POST /labels/print-stock-tag
     */
    public void printStockTag(ApiModels.PrintStockTagRequest request,
                               final ApiCallback<ApiModels.PrintResponse> callback) {
        // The model is serialized by Gson as it is. Its mpn field is also read for the log line,
        // so request must not be null.
        String url = apiUrl + "/labels/print-stock-tag";

        String json = gson.toJson(request);

        Log.d(TAG, "Printing stock tag for: " + request.mpn);

        executeRequest(
                new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(json, JSON)),
                ApiModels.PrintResponse.class,
                callback
        );
    }

    /**
     * Print stock tag for serialized item by serial number
     * POST /labels/print-stock-tag
     */
    public void printStockTag(String serialNumberId, String printerAddress, String labelSize,
                               final ApiCallback<ApiModels.PrintResponse> callback) {
        String url = apiUrl + "/labels/print-stock-tag";

        // Built as a JsonObject because this overload has no request model. Both overloads post to
        // the same path and expect a PrintResponse.
        JsonObject payload = new JsonObject();
        payload.addProperty("serialNumberId", serialNumberId);
        payload.addProperty("printerAddress", printerAddress);
        payload.addProperty("labelSize", labelSize);
        String json = gson.toJson(payload);

        Log.d(TAG, "Printing stock tag for serial: " + serialNumberId);

        executeRequest(
                new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(json, JSON)),
                ApiModels.PrintResponse.class,
                callback
        );
    }

    /**
     * Upload product image using multipart/form-data
     * POST /products/:id/media
     *
     * @param productId Product ID
     * @param imageFile Image file to upload
     * @param callback Response callback
     */
    public void uploadProductImage(String productId, File imageFile,
                                    final ApiCallback<ApiModels.MediaUploadResponse> callback) {
        // Image and video uploads share this path; the "type" form field tells them apart.
        String url = apiUrl + "/products/" + productId + "/media";

        // Create multipart request body
        MediaType mediaType = MediaType.parse("image/jpeg");
        // OkHttp reads the file when it writes the request body during the call, not here, so the
        // file must still exist after this method returns. The part is labelled image/jpeg
        // whatever the file holds.
        RequestBody fileBody = RequestBody.create(imageFile, mediaType);

        // The file goes under "file" with its own name, followed by fixed "type" and
        // "captureDevice" values.
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", imageFile.getName(), fileBody)
                .addFormDataPart("type", "image")
                .addFormDataPart("captureDevice", "zebra-tc70")
                .build();

        Log.d(TAG, "Uploading image for product " + productId + ": " + imageFile.getName());

        executeMultipartRequest(url, requestBody, ApiModels.MediaUploadResponse.class, callback);
    }

    /**
     * Upload product video using multipart/form-data
     * POST /products/:id/media
     *
     * @param productId Product ID
     * @param videoFile Video file to upload
     * @param callback Response callback
     */
    public void uploadProductVideo(String productId, File videoFile,
                                    final ApiCallback<ApiModels.MediaUploadResponse> callback) {
        String url = apiUrl + "/products/" + productId + "/media";

        // Create multipart request body
        MediaType mediaType = MediaType.parse("video/mp4");
        // Labelled video/mp4 whatever the file's real format. As with the image upload, the file
        // is read only when the request is sent.
        RequestBody fileBody = RequestBody.create(videoFile, mediaType);

        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", videoFile.getName(), fileBody)
                .addFormDataPart("type", "video")
                .addFormDataPart("captureDevice", "zebra-tc70")
                .build();

        Log.d(TAG, "Uploading video for product " + productId + ": " + videoFile.getName());

        executeMultipartRequest(url, requestBody, ApiModels.MediaUploadResponse.class, callback);
    }

    /**
     * Execute multipart form-data request (for file uploads)
     */
    private <T> void executeMultipartRequest(String url, RequestBody body,
                                              Class<T> responseClass, final ApiCallback<T> callback) {
        // Unlike executeRequest, no Content-Type header is added here. The multipart body supplies
        // multipart/form-data with its boundary, and a fixed JSON type would replace it.
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(body);

        // Add auth header if token available
        if (apiToken != null && !apiToken.isEmpty()) {
            requestBuilder.addHeader("Authorization", "Bearer " + apiToken);
        }

        requestBuilder.addHeader("Accept", "application/json");
        requestBuilder.addHeader("X-Client", "ArrowZebraScanner/1.0");

        Request request = requestBuilder.build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Upload failed: " + url, e);
                // Network failures report the exception message instead of a fixed text.
                mainHandler.post(() -> callback.onError("Upload failed: " + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body() != null ? response.body().string() : "";

                if (!response.isSuccessful()) {
                    Log.e(TAG, "Upload error " + response.code() + ": " + responseBody);
                    String errorMsg = parseErrorMessage(responseBody, response.code());
                    mainHandler.post(() -> callback.onError(errorMsg));
                    return;
                }

                try {
                    T result = gson.fromJson(responseBody, responseClass);
                    mainHandler.post(() -> callback.onSuccess(result));
                } catch (Exception e) {
                    Log.e(TAG, "Parse error: " + e.getMessage(), e);
                    mainHandler.post(() -> callback.onError("Invalid response format"));
                }
            }
        });
    }

    // ==================== MODULES OPÉRATIONNELS ====================

    /**
     * Parse paginated response: extracts "data" array from JSON wrapper.
     */
    private <T> void executePaginatedRequest(Request.Builder requestBuilder,
                                              Class<T[]> arrayClass,
                                              final ApiCallback<List<T>> callback) {
        // Only the Authorization header is added here; the Accept and X-Client headers that
        // executeRequest sets are not.
        requestBuilder.addHeader("Authorization", "Bearer " + apiToken);

        Request request = requestBuilder.build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> callback.onError("Network error: " + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    String err = parseErrorMessage(body, response.code());
                    mainHandler.post(() -> callback.onError(err));
                    return;
                }
                // Takes an object wrapper such as {"data":[...]}, where the "data" array becomes
                // the list, or a bare array.
                try {
                    // Try extracting "data" array from wrapper first
                    JsonElement root = gson.fromJson(body, JsonElement.class);
                    // Example: {"data":[a,b],"total":2} takes the data branch and yields a
                    // two-item list, while [a,b] is not an object and is parsed whole. An object
                    // whose data is missing or not an array is also parsed as an array, which
                    // throws and ends in the error branch. An empty body gives a null root, whose
                    // isJsonObject call throws into that same branch.
                    JsonElement dataEl = root.isJsonObject() ? root.getAsJsonObject().get("data") : null;
                    if (dataEl != null && dataEl.isJsonArray()) {
                        T[] arr = gson.fromJson(dataEl, arrayClass);
                        // Arrays.asList wraps the array without copying it. The resulting list is
                        // fixed-size, so callers cannot add or remove items.
                        mainHandler.post(() -> callback.onSuccess(Arrays.asList(arr)));
                    } else {
                        // Fallback: try parsing body as direct array
                        T[] arr = gson.fromJson(body, arrayClass);
                        mainHandler.post(() -> callback.onSuccess(Arrays.asList(arr)));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Parse error: " + e.getMessage(), e);
                    mainHandler.post(() -> callback.onError("Invalid response format"));
                }
            }
        });
    }

    // --- Transfer Orders ---

    public void getTransferAssignments(final ApiCallback<List<ApiModels.TransferOrder>> callback) {
        // This endpoint is read as a bare array through executeRequest with an array class and
        // then wrapped into a List. The adapter already runs inside executeRequest's main-thread
        // post, so it calls the outer callback directly.
        String url = apiUrl + "/transfer-orders/my-assignments";
        executeRequest(
                new Request.Builder().url(url).get(),
                ApiModels.TransferOrder[].class,
                new ApiCallback<ApiModels.TransferOrder[]>() {
                    @Override
                    public void onSuccess(ApiModels.TransferOrder[] result) {
                        callback.onSuccess(Arrays.asList(result));
                    }
                    @Override
                    public void onError(String message) { callback.onError(message); }
                }
        );
    }

    public void getTransferOrder(String orderId, final ApiCallback<ApiModels.TransferOrder> callback) {
        String url = apiUrl + "/transfer-orders/" + orderId;
        executeRequest(new Request.Builder().url(url).get(), ApiModels.TransferOrder.class, callback);
    }

    public void scanTransferOrder(String orderId, String barcode, String scanType,
                                   final ApiCallback<ApiModels.TransferOrder> callback) {
        // scanType is sent unchanged, and the response is the whole updated order rather than a
        // scan result.
        String url = apiUrl + "/transfer-orders/" + orderId + "/scan";
        JsonObject payload = new JsonObject();
        payload.addProperty("barcode", barcode);
        payload.addProperty("scanType", scanType);
        String json = gson.toJson(payload);
        executeRequest(
                new Request.Builder().url(url).post(RequestBody.create(json, JSON)),
                ApiModels.TransferOrder.class, callback
        );
    }

    // --- Cycle Counts ---

    public void getCycleCounts(final ApiCallback<List<ApiModels.CycleCount>> callback) {
        // Only counts in IN_PROGRESS status are requested; the reply may be a data wrapper or a
        // bare array.
        String url = apiUrl + "/cycle-counts?status=IN_PROGRESS";
        executePaginatedRequest(
                new Request.Builder().url(url).get(),
                ApiModels.CycleCount[].class, callback
        );
    }

    public void getCycleCount(String countId, final ApiCallback<ApiModels.CycleCount> callback) {
        String url = apiUrl + "/cycle-counts/" + countId;
        executeRequest(new Request.Builder().url(url).get(), ApiModels.CycleCount.class, callback);
    }

    public void submitCount(String countId, String lineId, int quantity,
                             final ApiCallback<ApiModels.CycleCount> callback) {
        String url = apiUrl + "/cycle-counts/" + countId + "/lines/" + lineId + "/count";
        // Concatenating the int always yields a valid JSON number: 12 gives
        // {"countedQuantity":12}, and a negative value such as -1 is sent as it is.
        String json = "{\"countedQuantity\":" + quantity + "}";
        executeRequest(
                new Request.Builder().url(url).post(RequestBody.create(json, JSON)),
                ApiModels.CycleCount.class, callback
        );
    }

    // --- Shipments / Picking ---

    public void getPickingShipments(final ApiCallback<List<ApiModels.Shipment>> callback) {
        // Lists only shipments in PICKING status; getShipmentDetail fetches one by id through
        // executeRequest.
        String url = apiUrl + "/shipments?status=PICKING";
        executePaginatedRequest(
                new Request.Builder().url(url).get(),
                ApiModels.Shipment[].class, callback
        );
    }

    public void getShipmentDetail(String shipmentId, final ApiCallback<ApiModels.Shipment> callback) {
        String url = apiUrl + "/shipments/" + shipmentId;
        executeRequest(new Request.Builder().url(url).get(), ApiModels.Shipment.class, callback);
    }

    // --- Receipts ---

    public void getReceipts(final ApiCallback<List<ApiModels.Receipt>> callback) {
        // Lists receipts in IN_PROGRESS status through the same wrapper-or-array parsing as the
        // other lists.
        String url = apiUrl + "/receipts?status=IN_PROGRESS";
        executePaginatedRequest(
                new Request.Builder().url(url).get(),
                ApiModels.Receipt[].class, callback
        );
    }

    // --- Put-Away ---

    public void transferInventory(String productId, String toBinBarcode, int quantity,
                                    final ApiCallback<ApiModels.ScanResponse> callback) {
        // The payload names only the product, the destination bin barcode and the quantity; no
        // source bin is sent.
        String url = apiUrl + "/inventory/put-away";
        JsonObject payload = new JsonObject();
        payload.addProperty("productId", productId);
        payload.addProperty("toBinBarcode", toBinBarcode);
        payload.addProperty("quantity", quantity);
        String json = gson.toJson(payload);
        executeRequest(
                new Request.Builder().url(url).post(RequestBody.create(json, JSON)),
                ApiModels.ScanResponse.class, callback
        );
    }

    // --- Warehouse Tasks ---

    public void getMyTasks(final ApiCallback<List<ApiModels.WarehouseTask>> callback) {
        // Both statuses travel as one comma-separated value of a single status parameter.
        String url = apiUrl + "/warehouse-tasks?status=PENDING,IN_PROGRESS";
        executePaginatedRequest(
                new Request.Builder().url(url).get(),
                ApiModels.WarehouseTask[].class, callback
        );
    }

    public void startTask(String taskId, final ApiCallback<ApiModels.WarehouseTask> callback) {
        String url = apiUrl + "/warehouse-tasks/" + taskId + "/start";
        // OkHttp's post requires a body, so these state changes send an empty JSON object;
        // complete and skip do the same.
        executeRequest(
                new Request.Builder().url(url).post(RequestBody.create("{}", JSON)),
                ApiModels.WarehouseTask.class, callback
        );
    }

    public void completeTask(String taskId, final ApiCallback<ApiModels.WarehouseTask> callback) {
        String url = apiUrl + "/warehouse-tasks/" + taskId + "/complete";
        executeRequest(
                new Request.Builder().url(url).post(RequestBody.create("{}", JSON)),
                ApiModels.WarehouseTask.class, callback
        );
    }

    public void skipTask(String taskId, final ApiCallback<ApiModels.WarehouseTask> callback) {
        String url = apiUrl + "/warehouse-tasks/" + taskId + "/skip";
        executeRequest(
                new Request.Builder().url(url).post(RequestBody.create("{}", JSON)),
                ApiModels.WarehouseTask.class, callback
        );
    }

    /**
     * Update product description
     * PUT /products/:id
     */
    public void updateProductDescription(String productId, String description,
            final ApiCallback<ApiModels.ScanResponse> callback) {
        String url = apiUrl + "/products/" + productId;
        // Carriage returns are dropped; Gson escapes quotes, backslashes, line feeds, tabs and the
        // other control characters. Example: say "hi" followed by CR LF becomes say \"hi\"\n. A
        // null description throws here, before any request is made.
        String json = "{\"description\":" + gson.toJson(description.replace("\r", "")) + "}";
        // Sent with PUT, and the reply is parsed as a ScanResponse like the scan endpoints.
        executeRequest(
                new Request.Builder().url(url).put(RequestBody.create(json, JSON)),
                ApiModels.ScanResponse.class, callback
        );
    }

    /**
     * Test connection to API
     */
    public void testConnection(final ApiCallback<Boolean> callback) {
        // Utiliser une URL de test spécifique (health check)
        String url = this.apiUrl.replaceFirst("/api/?$", "") + "/health";

        // No token or client headers are sent, and the health path is derived the same way
        // validateCompany derives it in dev mode.
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Connection test failed", e);
                mainHandler.post(() -> callback.onError("Connection failed: " + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any HTTP reply counts as reaching the server: a non-2xx status gives
                // onSuccess(false), and onError is used only for network failures. The body is
                // never read, so close() releases the connection.
                boolean success = response.isSuccessful();
                response.close();
                mainHandler.post(() -> callback.onSuccess(success));
            }
        });
    }

    /**
     * Shared path for JSON calls: it adds headers, enqueues the call and maps the outcome to the
     * callback on the main thread. Authorization is set only for a non-empty token, so requests
     * made before saveAuthToken go out without it.
     */
    private <T> void executeRequest(Request.Builder requestBuilder,
                                     Class<T> responseClass,
                                     final ApiCallback<T> callback) {
        // Ajouter header Authorization si token présent
        if (apiToken != null && !apiToken.isEmpty()) {
            requestBuilder.addHeader("Authorization", "Bearer " + apiToken);
        }
        // This header is also added on GET requests, which have no body.
        requestBuilder.addHeader("Content-Type", "application/json");
        requestBuilder.addHeader("Accept", "application/json");
        requestBuilder.addHeader("X-Client", "ArrowZebraScanner/1.0");

        Request request = requestBuilder.build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Request failed: " + request.url(), e);
                mainHandler.post(() -> callback.onError("Network error: " + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A missing body is treated as empty text, which parseErrorMessage then maps by
                // status code.
                String responseBody = response.body() != null ? response.body().string() : "";

                if (!response.isSuccessful()) {
                    Log.e(TAG, "Request error " + response.code() + ": " + responseBody);
                    String errorMsg = parseErrorMessage(responseBody, response.code());
                    mainHandler.post(() -> callback.onError(errorMsg));
                    return;
                }

                try {
                    // An empty body parses to null and is passed to onSuccess as it is. A body
                    // that does not fit responseClass throws and is reported as an invalid format.
                    T result = gson.fromJson(responseBody, responseClass);
                    mainHandler.post(() -> callback.onSuccess(result));
                } catch (Exception e) {
                    Log.e(TAG, "Parse error: " + e.getMessage(), e);
                    mainHandler.post(() -> callback.onError("Invalid response format"));
                }
            }
        });
    }

    /**
     * Prefers the server's message field. When the body is empty (Gson gives null), is not JSON or
     * has no message, a fixed text is chosen by status. Example: a 502 with an HTML body gives
     * "Error 502", while a 403 with {"message":"x"} gives "x".
     */
    private String parseErrorMessage(String responseBody, int code) {
        try {
            ApiModels.ErrorResponse errorResponse = gson.fromJson(responseBody, ApiModels.ErrorResponse.class);
            if (errorResponse != null && errorResponse.message != null) {
                return errorResponse.message;
            }
        } catch (Exception ignored) {
        }

        switch (code) {
            case 401: return "Authentication required";
            case 403: return "Access denied";
            case 404: return "Not found";
            case 500: return "Server error";
            default: return "Error " + code;
        }
    }
}
