/*
 * Runs a capture screen that takes a photo or records a video and hands the resulting file back to
 * the caller. A capture can start from the on-screen button or from a push-to-talk key relayed
 * through PttButtonHandler. Photo mode drives CameraHelper and video mode drives VideoHelper; only
 * the helper for the current mode is started, while stopCamera shuts both down. Helper and upload
 * callbacks are wrapped in runOnUiThread so views are only touched on the main thread. When a
 * product id was passed in, the file is uploaded first and the returned URL is added to the result
 * intent.
 */
package com.zalnezo.scanner.camera;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalnezo.scanner.R;
import com.zalnezo.scanner.api.ApiModels;
import com.zalnezo.scanner.api.ArrowApiClient;
import com.zalnezo.scanner.ptt.PttButtonHandler;

import java.io.File;

/**
 * Camera activity with PTT integration
 * Supports both photo and video capture modes
 */
public class CameraActivity extends AppCompatActivity implements 
        PttButtonHandler.PttEventListener,
        CameraHelper.CameraStateCallback,
        CameraHelper.PhotoCaptureCallback,
        VideoHelper.VideoStateCallback {

    private static final String TAG = "CameraActivity";
    /**
     * Matched in onRequestPermissionsResult to tell this activity's camera and audio request apart
     * from any other request.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;

    // Intent extras
    public static final String EXTRA_MODE = "mode";
    /**
     * Optional extras: without EXTRA_PRODUCT_ID, captured media is returned without uploading, and
     * EXTRA_PRODUCT_NAME only drives the label above the preview.
     */
    public static final String EXTRA_PRODUCT_ID = "product_id";
    public static final String EXTRA_PRODUCT_NAME = "product_name";
    /**
     * Keys of the result intent: the absolute local path is always set, and the media URL only
     * after a successful upload.
     */
    public static final String RESULT_FILE_PATH = "file_path";
    public static final String RESULT_MEDIA_URL = "media_url";

    // Modes
    public enum Mode { PHOTO, VIDEO }

    // UI Components
    private TextureView previewView;
    private Button captureButton;
    private ImageButton switchModeButton;
    private ImageButton closeButton;
    private TextView modeText;
    private TextView productNameText;
    private TextView recordingIndicator;
    private View recordingDot;

    // State
    private Mode currentMode = Mode.PHOTO;
    /**
     * Null when the intent carried no product id; each capture path checks this to choose between
     * uploading and returning directly.
     */
    private String productId;
    private String productName;

    // Helpers
    private CameraHelper cameraHelper;
    private VideoHelper videoHelper;
    private PttButtonHandler pttHandler;
    private ArrowApiClient apiClient;
    private Handler mainHandler;
    /**
     * Only ever carries timerRunnable, which reposts itself every second while a recording runs.
     */
    private Handler timerHandler;
    /**
     * Holds the currently scheduled timer tick, or null when no timer runs, which
     * stopRecordingTimer relies on.
     */
    private Runnable timerRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        mainHandler = new Handler(Looper.getMainLooper());
        timerHandler = new Handler(Looper.getMainLooper());

        // Parse intent
        Intent intent = getIntent();
        if (intent != null) {
            String modeStr = intent.getStringExtra(EXTRA_MODE);
            // Only the exact string "VIDEO" selects video mode; null, lowercase "video" or any
            // other value leaves the default PHOTO.
            if ("VIDEO".equals(modeStr)) {
                currentMode = Mode.VIDEO;
            }
            productId = intent.getStringExtra(EXTRA_PRODUCT_ID);
            productName = intent.getStringExtra(EXTRA_PRODUCT_NAME);
        }

        // Initialize
        apiClient = ArrowApiClient.getInstance(this);
        // The activity itself listens for PTT, camera, capture and video events, and all of them
        // are wired before startCamera can run.
        pttHandler = new PttButtonHandler(this);
        pttHandler.setListener(this);
        
        cameraHelper = new CameraHelper(this);
        cameraHelper.setStateCallback(this);
        cameraHelper.setCaptureCallback(this);
        
        videoHelper = new VideoHelper(this);
        videoHelper.setStateCallback(this);

        // UI
        initializeViews();
        // Must follow initializeViews because it writes to modeText, captureButton and
        // switchModeButton, which are null until found.
        updateModeUI();

        // Permissions
        if (checkPermissions()) {
            // Starts at once only when both CAMERA and RECORD_AUDIO are already granted; otherwise
            // startup continues in onRequestPermissionsResult.
            startCamera();
        } else {
            requestPermissions();
        }
    }

    private void initializeViews() {
        previewView = findViewById(R.id.cameraPreview);
        captureButton = findViewById(R.id.captureButton);
        switchModeButton = findViewById(R.id.switchModeButton);
        closeButton = findViewById(R.id.closeButton);
        modeText = findViewById(R.id.modeText);
        productNameText = findViewById(R.id.productNameText);
        recordingIndicator = findViewById(R.id.recordingIndicator);
        recordingDot = findViewById(R.id.recordingDot);

        // The product label is hidden entirely rather than left empty when no name was passed.
        if (productName != null) {
            productNameText.setText(productName);
            productNameText.setVisibility(View.VISIBLE);
        } else {
            productNameText.setVisibility(View.GONE);
        }

        captureButton.setOnClickListener(v -> onCaptureClicked());
        switchModeButton.setOnClickListener(v -> toggleMode());
        closeButton.setOnClickListener(v -> finish());

        // Recording indicators start hidden and are only shown between onRecordingStarted and
        // onRecordingStopped or onRecordingError.
        recordingIndicator.setVisibility(View.GONE);
        recordingDot.setVisibility(View.GONE);
    }

    /**
     * Sets the label and button text for the current mode, while the switch icon shows the mode a
     * tap would switch to.
     */
    private void updateModeUI() {
        if (currentMode == Mode.PHOTO) {
            modeText.setText("PHOTO");
            captureButton.setText("Take Photo");
            switchModeButton.setImageResource(R.drawable.ic_video);
        } else {
            modeText.setText("VIDEO");
            captureButton.setText("Start Recording");
            switchModeButton.setImageResource(R.drawable.ic_photo);
        }
    }

    /**
     * Refuses to switch while VideoHelper reports a recording, so toggling cannot close the camera
     * under a running recording.
     */
    private void toggleMode() {
        // Refuse to switch while recording
        if (videoHelper.isRecording()) {
            Toast.makeText(this, "Stop recording first", Toast.LENGTH_SHORT).show();
            return;
        }

        currentMode = (currentMode == Mode.PHOTO) ? Mode.VIDEO : Mode.PHOTO;
        updateModeUI();

        // Both helpers are closed before the new mode's helper opens the same preview, because
        // stopCamera closes both regardless of mode.
        stopCamera();
        startCamera();
    }

    private boolean checkPermissions() {
        boolean cameraGranted = ContextCompat.checkSelfPermission(this, 
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean audioGranted = ContextCompat.checkSelfPermission(this, 
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        // Audio is required even in photo mode, so without microphone permission the camera is not
        // started here either.
        return cameraGranted && audioGranted;
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // The outcome rests on grantResults[0], the CAMERA entry of the requested array; an
            // empty result array counts as a denial and closes the activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                Toast.makeText(this, "Camera permission required", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Starts the background thread and then binds the helper for the current mode to the shared
     * TextureView; the other helper stays idle.
     */
    private void startCamera() {
        if (currentMode == Mode.PHOTO) {
            cameraHelper.startBackgroundThread();
            cameraHelper.initialize(previewView);
        } else {
            videoHelper.startBackgroundThread();
            videoHelper.initialize(previewView);
        }
    }

    /**
     * Closes and stops both helpers regardless of the current mode, so callers need not know which
     * one was started.
     */
    private void stopCamera() {
        cameraHelper.closeCamera();
        cameraHelper.stopBackgroundThread();
        videoHelper.closeCamera();
        videoHelper.stopBackgroundThread();
    }

    /**
     * Starts the camera again on every resume, pairing with onPause, which closes it; without
     * permissions the start is left to the permission callback.
     */
    @Override
    protected void onResume() {
        super.onResume();
        pttHandler.registerReceiver();
        if (checkPermissions()) {
            startCamera();
        }
    }

    /**
     * Mirrors onResume: the PTT receiver is removed before the camera closes, and any pending
     * timer tick is cancelled.
     */
    @Override
    protected void onPause() {
        pttHandler.unregisterReceiver();
        stopCamera();
        stopRecordingTimer();
        super.onPause();
    }

    /**
     * Hardware keys go to the PTT handler first; only keys it does not consume reach the default
     * activity handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (pttHandler.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (pttHandler.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    // PTT Handler
    @Override
    public void onPttPressed() {
        // The press is posted to the UI thread and then follows exactly the path of a tap on the
        // capture button.
        runOnUiThread(this::onCaptureClicked);
    }

    /**
     * Release and long press are ignored; in video mode a single press both starts and stops
     * recording.
     */
    @Override
    public void onPttReleased() {}

    @Override
    public void onPttLongPress() {}

    private void onCaptureClicked() {
        if (currentMode == Mode.PHOTO) {
            capturePhoto();
        } else {
            toggleVideoRecording();
        }
    }

    /**
     * The button stays disabled until onPhotoCaptured or onCaptureError re-enables it, so a second
     * tap cannot start an overlapping capture.
     */
    private void capturePhoto() {
        captureButton.setEnabled(false);
        captureButton.setText("Capturing...");
        cameraHelper.capturePhoto();
    }

    /**
     * The UI is not updated here but in onRecordingStarted and onRecordingStopped once the helper
     * reports the change.
     */
    private void toggleVideoRecording() {
        if (videoHelper.isRecording()) {
            videoHelper.stopRecording();
        } else {
            videoHelper.startRecording();
        }
    }

    // Camera Callbacks
    @Override
    public void onCameraOpened() {
        // Re-enables capture once the camera reports it is open.
        runOnUiThread(() -> captureButton.setEnabled(true));
    }

    @Override
    public void onCameraClosed() {}

    /**
     * Any camera error closes the activity without calling setResult, so the caller receives a
     * cancelled result.
     */
    @Override
    public void onCameraError(String error) {
        runOnUiThread(() -> {
            Toast.makeText(this, "Camera error: " + error, Toast.LENGTH_LONG).show();
            finish();
        });
    }

    @Override
    public void onPhotoCaptured(File file) {
        runOnUiThread(() -> {
            captureButton.setEnabled(true);
            captureButton.setText("Take Photo");
            Toast.makeText(this, "Photo captured!", Toast.LENGTH_SHORT).show();
            
            // With a product id the result is returned only after the upload answers; without one
            // the local file is returned at once.
            if (productId != null) {
                uploadMedia(file, true);
            } else {
                returnResult(file, null);
            }
        });
    }

    @Override
    public void onCaptureError(String error) {
        runOnUiThread(() -> {
            captureButton.setEnabled(true);
            captureButton.setText("Take Photo");
            Toast.makeText(this, "Capture failed: " + error, Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public void onCameraReady() {
        runOnUiThread(() -> captureButton.setEnabled(true));
    }

    @Override
    public void onRecordingStarted(File file) {
        runOnUiThread(() -> {
            captureButton.setText("Stop Recording");
            recordingIndicator.setVisibility(View.VISIBLE);
            recordingDot.setVisibility(View.VISIBLE);
            startRecordingTimer();
        });
    }

    @Override
    public void onRecordingStopped(File file, long durationMs) {
        runOnUiThread(() -> {
            captureButton.setText("Start Recording");
            recordingIndicator.setVisibility(View.GONE);
            recordingDot.setVisibility(View.GONE);
            stopRecordingTimer();
            
            // Integer division truncates, e.g. 2999 ms is shown as 2s.
            long seconds = durationMs / 1000;
            Toast.makeText(this, "Video saved (" + seconds + "s)", Toast.LENGTH_SHORT).show();
            
            if (productId != null) {
                uploadMedia(file, false);
            } else {
                returnResult(file, null);
            }
        });
    }

    @Override
    public void onRecordingError(String error) {
        runOnUiThread(() -> {
            captureButton.setText("Start Recording");
            recordingIndicator.setVisibility(View.GONE);
            recordingDot.setVisibility(View.GONE);
            stopRecordingTimer();
            Toast.makeText(this, "Recording error: " + error, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Only informs the user; no UI state or result is changed here.
     */
    @Override
    public void onMaxDurationReached(File file) {
        runOnUiThread(() -> {
            Toast.makeText(this, "Maximum duration reached", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Each tick formats the elapsed time as mm:ss and reposts itself one second later while
     * VideoHelper reports a recording; once it no longer does, the chain ends by itself. Example:
     * 125000 ms gives 125 s, that is 2 minutes and 5 seconds, shown as 02:05; past 99 minutes the
     * minutes field simply grows wider.
     */
    private void startRecordingTimer() {
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                if (videoHelper.isRecording()) {
                    long durationMs = videoHelper.getRecordingDurationMs();
                    long seconds = durationMs / 1000;
                    long minutes = seconds / 60;
                    seconds = seconds % 60;
                    recordingIndicator.setText(String.format("%02d:%02d", minutes, seconds));
                    timerHandler.postDelayed(this, 1000);
                }
            }
        };
        // The first tick runs immediately, so the label is set before the first second passes.
        timerHandler.post(timerRunnable);
    }

    /**
     * Removing timerRunnable cancels its pending tick, and clearing the field lets onPause and the
     * recording callbacks call this repeatedly without effect.
     */
    private void stopRecordingTimer() {
        if (timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
            timerRunnable = null;
        }
    }

    /**
     * Picks the image or video upload method of the API client from isImage, and the shared
     * callback decides whether the activity finishes.
     */
    private void uploadMedia(File file, boolean isImage) {
        Toast.makeText(this, "Uploading...", Toast.LENGTH_SHORT).show();
        
        ArrowApiClient.ApiCallback<ApiModels.MediaUploadResponse> callback = new ArrowApiClient.ApiCallback<ApiModels.MediaUploadResponse>() {
            @Override
            public void onSuccess(ApiModels.MediaUploadResponse result) {
                runOnUiThread(() -> {
                    // A successful response returns the server URL, while an unsuccessful one only
                    // shows its message and leaves the activity open with no result set.
                    if (result.success) {
                        Toast.makeText(CameraActivity.this, "Uploaded successfully", Toast.LENGTH_SHORT).show();
                        returnResult(file, result.url);
                    } else {
                        Toast.makeText(CameraActivity.this, "Upload failed: " + result.message, Toast.LENGTH_LONG).show();
                    }
                });
            }

            // A transport error still returns the local file without a URL, so the capture is not
            // lost.
            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    Toast.makeText(CameraActivity.this, "Upload error: " + error, Toast.LENGTH_LONG).show();
                    returnResult(file, null);
                });
            }
        };

        if (isImage) {
            apiClient.uploadProductImage(productId, file, callback);
        } else {
            apiClient.uploadProductVideo(productId, file, callback);
        }
    }

    /**
     * Finishes with RESULT_OK whenever a file exists; an absent URL extra tells the caller the
     * media was not uploaded.
     */
    private void returnResult(File file, String mediaUrl) {
        Intent result = new Intent();
        result.putExtra(RESULT_FILE_PATH, file.getAbsolutePath());
        if (mediaUrl != null) {
            result.putExtra(RESULT_MEDIA_URL, mediaUrl);
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
