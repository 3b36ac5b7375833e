/*
 * Drives the first back-facing Camera2 camera (or the first camera if none faces back) from open
 * through preview to still photo, with camera callbacks delivered on one HandlerThread. A caller
 * starts the background thread, then calls initialize with a TextureView. openCamera runs once the
 * surface exists and takes the open/close semaphore; deviceCallback.onOpened stores the device,
 * requests the preview session through startSession and frees the semaphore. capturePhoto copies
 * the TextureView's current bitmap and writes it as a JPEG on the background thread. closeCamera
 * waits on the same semaphore so it does not tear down in the middle of an open, and the static
 * helpers for camera, size and file name are also used by VideoHelper.
 */
package com.zalnezo.scanner.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Camera2 helper for photo mode (VideoHelper builds on it too).
 * Opens the back camera on a background thread, previews it on a TextureView and saves the
 * previewed frame as a JPEG file in the app's pictures folder.
 */
public class CameraHelper {

    private static final String TAG = "CameraHelper";
    private static final int JPEG_QUALITY = 90;
    /**
     * Both openCamera and closeCamera wait at most this long for the semaphore; on timeout
     * openCamera reports an error, while closeCamera tears down anyway.
     */
    private static final long LOCK_TIMEOUT_MS = 2500;
    /**
     * Per-side bound for chooseSize: the width must be at most 1920 and the height at most 1080,
     * so a portrait 1080x1920 does not pass.
     */
    private static final Size MAX_SIZE = new Size(1920, 1080);

    public interface CameraStateCallback {
        void onCameraOpened();
        void onCameraClosed();
        void onCameraError(String error);
    }

    public interface PhotoCaptureCallback {
        void onPhotoCaptured(File file);
        void onCaptureError(String error);
    }

    private final Context context;
    private final CameraManager cameraManager;
    // Held from openCamera() until the device has opened, so closeCamera() waits for it
    private final Semaphore openCloseLock = new Semaphore(1);
    private CameraStateCallback stateCallback;
    private PhotoCaptureCallback captureCallback;

    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private TextureView textureView;
    /**
     * Set just before the open request goes out and cleared by closeCamera, disconnect and error;
     * it blocks a second open while one is pending or done and tells onOpened whether the device
     * is still wanted.
     */
    private volatile boolean cameraRequested = false;
    /**
     * Device and session are written on the background thread by the callbacks and read from the
     * caller's thread in startSession, capturePhoto and closeCamera, hence volatile.
     */
    private volatile CameraDevice cameraDevice;
    private volatile CameraCaptureSession captureSession;
    /**
     * Picked in each openCamera call, but applied to the texture buffer only when previewSurface
     * is created.
     */
    private Size previewSize;
    /**
     * Created lazily by startSession and reused across session switches; only closeCamera releases
     * and clears it.
     */
    private Surface previewSurface;

    public CameraHelper(Context context) {
        this.context = context;
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public void setStateCallback(CameraStateCallback callback) {
        this.stateCallback = callback;
    }

    public void setCaptureCallback(PhotoCaptureCallback callback) {
        this.captureCallback = callback;
    }

    /**
     * A second call while the thread runs does nothing; it must run before initialize, since
     * openCamera returns silently while backgroundHandler is null.
     */
    public void startBackgroundThread() {
        if (backgroundThread != null) return;
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    public void stopBackgroundThread() {
        if (backgroundThread == null) return;
        // quitSafely still runs messages already due, such as a posted photo write, and join waits
        // for the thread to end; on interrupt the fields are cleared anyway and the flag is
        // restored.
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        backgroundThread = null;
        backgroundHandler = null;
    }

    /**
     * Opens the camera once the TextureView's surface is available (at once if it already is).
     */
    public void initialize(TextureView view) {
        textureView = view;
        // The listener covers a surface that appears later and the check below one that already
        // exists; the cameraRequested guard in openCamera stops a double open if both fire.
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                openCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });
        if (view.isAvailable()) {
            openCamera();
        }
    }

    private void openCamera() {
        // Nothing happens while an open is pending or granted, or when the background thread is
        // not running.
        if (cameraRequested || backgroundHandler == null) return;
        try {
            String cameraId = findCamera(cameraManager);
            if (cameraId == null) {
                reportError("No camera found");
                return;
            }
            previewSize = chooseSize(cameraManager.getCameraCharacteristics(cameraId), SurfaceTexture.class);
            // From here the permit is held until onOpened, a disconnect or error during opening,
            // or the catch below gives it back.
            if (!openCloseLock.tryAcquire(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                reportError("Timed out waiting for the camera");
                return;
            }
            // Set before the request so that, if openCamera throws, the catch knows the permit was
            // taken and must be returned.
            cameraRequested = true;
            cameraManager.openCamera(cameraId, deviceCallback, backgroundHandler);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            // Only a failure from cameraManager.openCamera gets here with cameraRequested true;
            // earlier failures never took the permit.
            if (cameraRequested) {
                cameraRequested = false;
                openCloseLock.release();
            }
            reportError(e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            if (!cameraRequested) { // closeCamera() gave up waiting
                camera.close();
                openCloseLock.release();
                return;
            }
            // Stored first because startSession reads the field; onCameraOpened is reported only
            // after the preview's repeating request is submitted.
            cameraDevice = camera;
            try {
                startSession(null, () -> {
                    if (stateCallback != null) stateCallback.onCameraOpened();
                });
            } catch (CameraAccessException | IllegalStateException e) {
                reportError("Preview failed: " + e.getMessage());
            } finally {
                // Session setup finishes asynchronously after this release, so closeCamera can run
                // before onConfigured, which then sees a changed cameraDevice and drops the
                // session.
                openCloseLock.release();
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // The lock is still held if the camera failed while opening
            if (cameraDevice == null) openCloseLock.release();
            // Clearing both fields lets a later openCamera, for example from a new surface, start
            // over.
            camera.close();
            cameraDevice = null;
            cameraRequested = false;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            // Reuses the disconnect teardown, then passes the numeric code on through reportError.
            onDisconnected(camera);
            reportError("Camera device error " + error);
        }

        @Override
        public void onClosed(CameraDevice camera) {
            if (stateCallback != null) stateCallback.onCameraClosed();
        }
    };

    /**
     * Replaces the capture session with one that streams to the preview and, when given, to one
     * more surface (VideoHelper's recorder). onStarted runs on the background thread once the
     * repeating request is running; later failures go to onCameraError.
     */
    void startSession(Surface extraTarget, Runnable onStarted) throws CameraAccessException {
        // Read once into a local so onConfigured can tell whether the device was closed or
        // replaced while the session was being set up.
        CameraDevice camera = cameraDevice;
        SurfaceTexture texture = textureView != null ? textureView.getSurfaceTexture() : null;
        if (camera == null || texture == null) throw new IllegalStateException("Camera not ready");
        // Only one session exists at a time: the old one is closed before the new one is
        // requested, so the preview pauses during a switch.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (previewSurface == null) {
            texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            previewSurface = new Surface(texture);
        }
        List<Surface> targets = new ArrayList<>();
        targets.add(previewSurface);
        if (extraTarget != null) targets.add(extraTarget);
        // A recorder surface gets the record template and plain preview the preview template;
        // every target is added to the request so each receives frames.
        CaptureRequest.Builder request = camera.createCaptureRequest(
                extraTarget != null ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
        for (Surface target : targets) request.addTarget(target);

        camera.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                if (cameraDevice != camera) return; // closed meanwhile
                captureSession = session;
                try {
                    // onStarted runs on the background thread right after the repeating request is
                    // submitted; VideoHelper starts its recorder there.
                    session.setRepeatingRequest(request.build(), null, backgroundHandler);
                    if (onStarted != null) onStarted.run();
                } catch (CameraAccessException | IllegalStateException e) {
                    reportError(e.getMessage());
                }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                // captureSession stays null after a failed configuration, so capturePhoto then
                // reports "Camera not ready".
                reportError("Camera session configuration failed");
            }
        }, backgroundHandler);
    }

    /**
     * Saves the current preview frame as a JPEG file. The result is reported on the background
     * thread.
     */
    public void capturePhoto() {
        // Callback and handler are read once so the posted task keeps the same values even if
        // setCaptureCallback or stopBackgroundThread runs meanwhile.
        PhotoCaptureCallback callback = captureCallback;
        // The photo is the frame the TextureView currently shows, at preview resolution, not a
        // separate still capture; without a session it is null.
        Bitmap frame = (captureSession != null && textureView != null) ? textureView.getBitmap() : null;
        Handler handler = backgroundHandler;
        if (frame == null || handler == null) {
            if (callback != null) callback.onCaptureError("Camera not ready");
            return;
        }
        handler.post(() -> {
            File file = newMediaFile(context, Environment.DIRECTORY_PICTURES, "IMG_", ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                if (!frame.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                    throw new IOException("JPEG encoding failed");
                }
                Log.i(TAG, "Photo saved: " + file.getAbsolutePath());
                if (callback != null) callback.onPhotoCaptured(file);
            } catch (IOException e) {
                Log.e(TAG, "Failed to save photo", e);
                // A failed write removes the partial file; the finally recycles the bitmap on both
                // paths.
                file.delete();
                if (callback != null) callback.onCaptureError(e.getMessage());
            } finally {
                frame.recycle();
            }
        });
    }

    /**
     * Closes the session and the camera. Safe to call when the camera was never opened.
     */
    public void closeCamera() {
        boolean locked = false;
        try {
            // Waits for a pending open; on timeout the teardown still runs, and clearing
            // cameraRequested makes the late onOpened close the device it gets.
            locked = openCloseLock.tryAcquire(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (previewSurface != null) {
                // Releasing the surface makes the next startSession build a new one sized for the
                // next previewSize.
                previewSurface.release();
                previewSurface = null;
            }
        } catch (IllegalStateException e) {
            Log.w(TAG, "Error closing camera", e);
        } finally {
            cameraRequested = false;
            // Returned only if this call took it.
            if (locked) openCloseLock.release();
        }
    }

    private void reportError(String error) {
        Log.e(TAG, "Camera error: " + error);
        if (stateCallback != null) stateCallback.onCameraError(error);
    }

    /** The first back-facing camera, else the first camera. */
    static String findCamera(CameraManager manager) throws CameraAccessException {
        // An id whose LENS_FACING is missing is skipped in the back-facing pass; with no ids at
        // all the result is null, which openCamera reports as "No camera found".
        String[] ids = manager.getCameraIdList();
        for (String id : ids) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) return id;
        }
        return ids.length > 0 ? ids[0] : null;
    }

    /** The largest output size for the target up to 1920x1080, else 1280x720. */
    static Size chooseSize(CameraCharacteristics characteristics, Class<?> target) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map != null ? map.getOutputSizes(target) : null;
        Size best = null;
        if (sizes != null) {
            for (Size size : sizes) {
                // Example: from 4032x3024, 1920x1080 and 1280x960 the first fails the bound and
                // 1920x1080 (2073600 pixels) beats 1280x960 (1228800); on equal area the earlier
                // size stays, as the comparison is strict.
                if (size.getWidth() <= MAX_SIZE.getWidth() && size.getHeight() <= MAX_SIZE.getHeight()
                        && (best == null || size.getWidth() * size.getHeight() > best.getWidth() * best.getHeight())) {
                    best = size;
                }
            }
        }
        // With no stream map, no sizes for the target class or none within bounds, 1280x720 is
        // returned as is.
        return best != null ? best : new Size(1280, 720);
    }

    /** A new, timestamped file in the app's own media folder of the given type. */
    static File newMediaFile(Context context, String type, String prefix, String extension) {
        File dir = context.getExternalFilesDir(type);
        // External app storage is preferred, with internal app storage as the fallback; the mkdirs
        // result is not checked, so a missing folder surfaces as an IOException when the file is
        // opened.
        if (dir == null) dir = context.getFilesDir();
        dir.mkdirs();
        // Locale.US keeps the digits ASCII whatever the device locale; two calls with the same
        // prefix in the same millisecond get the same name.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, prefix + stamp + extension);
    }
}
