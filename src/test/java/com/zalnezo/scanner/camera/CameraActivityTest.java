/*
 * Robolectric tests for CameraActivity: photo capture with and without a product upload, video
 * recording, and the paths that close the screen on a refused permission or a missing camera.
 * startCamera registers a back camera if asked, grants permissions, builds the screen and hands
 * its preview a surface; takePhoto then waits for the capture button, presses it and waits for the
 * screen to finish. Results are read from the result intent's file_path and media_url extras, and
 * stored counts what the stub server holds by reflection. takePhoto and stored are public static,
 * so other test classes can call them.
 */
package com.zalnezo.scanner.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.TextureView;
import android.widget.Button;

import com.zalnezo.scanner.R;
import com.zalnezo.scanner.ServerTestBase;
import com.zalnezo.stubs.WarehouseServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/**
 * Extends ServerTestBase for context, server, signIn and await.
 */
public class CameraActivityTest extends ServerTestBase {

    /** Grants the permissions, opens the screen and gives its preview a surface, as the device would. */
    static CameraActivity startCamera(Context context, Intent intent, boolean withCamera) {
        // Registers camera 0 as back-facing; with false, no camera exists and the screen reports
        // No camera found.
        if (withCamera) {
            CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(ch).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
            shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", ch);
        }
        // Granting both permissions up front means the screen does not wait on a permission
        // result.
        shadowOf((Application) context.getApplicationContext())
                .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        TextureView preview = activity.findViewById(R.id.cameraPreview);
        // Robolectric draws nothing, so the surface is set and the preview's listener is told
        // directly that a 640x480 surface is available.
        SurfaceTexture surface = new SurfaceTexture(0);
        preview.setSurfaceTexture(surface);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 480);
        return activity;
    }

    /** Opens the camera and takes a photo; returns once the screen has closed. */
    public static CameraActivity takePhoto(Context context, Intent intent) {
        CameraActivity activity = startCamera(context, intent, true);
        Button capture = activity.findViewById(R.id.captureButton);
        // The capture button is enabled only once the camera is ready.
        await(capture::isEnabled);
        capture.performClick();
        await(activity::isFinishing);
        return activity;
    }

    /** The size of a list the replacement server keeps, e.g. ("product", "p-1001", "media"). */
    public static int stored(WarehouseServer server, String kind, String id, String list) throws Exception {
        // Reads the server's private data field, calls its method named kind with the id, and
        // reads the entity's field named list, so ("product", "p-1001", "media") calls
        // product("p-1001") and returns the size of its media list; any other name throws.
        Field data = WarehouseServer.class.getDeclaredField("data");
        data.setAccessible(true);
        Object store = data.get(server);
        Method find = store.getClass().getDeclaredMethod(kind, String.class);
        find.setAccessible(true);
        Object entity = find.invoke(store, id);
        Field field = entity.getClass().getDeclaredField(list);
        field.setAccessible(true);
        // The size is read while holding the store's lock.
        synchronized (store) {
            return ((List<?>) field.get(entity)).size();
        }
    }

    private static byte[] resultFile(Activity activity) throws Exception {
        // Asserts RESULT_OK before reading the file named by the file_path extra.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return Files.readAllBytes(new File(shadowOf(activity).getResultIntent().getStringExtra("file_path")).toPath());
    }

    @Test
    public void takePhotoWithoutProductReturnsJpegAtOnce() throws Exception {
        CameraActivity activity = takePhoto(context, new Intent(context, CameraActivity.class));

        byte[] jpeg = resultFile(activity);
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // Without a product ID nothing is uploaded, so no media_url is returned.
        assertNull(shadowOf(activity).getResultIntent().getStringExtra("media_url"));
        assertEquals("Photo captured!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void takePhotoForProductUploadsItAndReturnsMediaUrl() throws Exception {
        // Uploading needs a signed-in session.
        signIn();
        Intent intent = new Intent(context, CameraActivity.class)
                .putExtra("product_id", "p-1001").putExtra("product_name", "LM358DR");
        CameraActivity activity = takePhoto(context, intent);

        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getStringExtra("media_url").startsWith(server.url() + "/media/"));
        assertEquals((byte) 0xFF, resultFile(activity)[0]);
        // The upload adds exactly one entry to the product's media list on the server.
        assertEquals(1, stored(server, "product", "p-1001", "media"));
        assertEquals("Uploaded successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedUploadStillReturnsThePhotoWithoutUrl() throws Exception {
        signIn();
        // The server knows no product p-9999, so the upload fails while the photo is still
        // returned.
        Intent intent = new Intent(context, CameraActivity.class).putExtra("product_id", "p-9999");
        CameraActivity activity = takePhoto(context, intent);

        assertEquals("Upload error: Product p-9999 not found", ShadowToast.getTextOfLatestToast());
        assertEquals((byte) 0xD8, resultFile(activity)[1]);
        assertFalse(shadowOf(activity).getResultIntent().hasExtra("media_url"));
    }

    @Test
    public void recordVideoGivesMp4AndDurationAndRefusesModeSwitch() throws Exception {
        // The mode extra VIDEO opens the screen in recording mode.
        CameraActivity activity = startCamera(context,
                new Intent(context, CameraActivity.class).putExtra("mode", "VIDEO"), true);
        Button capture = activity.findViewById(R.id.captureButton);
        await(capture::isEnabled);
        assertEquals("Start Recording", capture.getText().toString());

        capture.performClick();
        // The label change shows that recording has actually started.
        await(() -> "Stop Recording".contentEquals(capture.getText()));
        // Switching mode while recording is refused with a toast.
        activity.findViewById(R.id.switchModeButton).performClick();
        assertEquals("Stop recording first", ShadowToast.getTextOfLatestToast());
        // Advancing the main looper clock by two seconds gives the recording its reported 2s
        // length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        capture.performClick();
        await(activity::isFinishing);

        File video = new File(shadowOf(activity).getResultIntent().getStringExtra("file_path"));
        assertTrue(video.getName().endsWith(".mp4") && video.exists());
        assertEquals("Video saved (2s)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPermissionOrMissingCameraClosesTheScreen() {
        // The permission dialog pauses the screen, which stops the camera that never started.
        CameraActivity refused = Robolectric.buildActivity(CameraActivity.class,
                new Intent(context, CameraActivity.class)).setup().pause().get();
        // Both permissions are reported as denied, so the screen shows the toast and finishes.
        refused.onRequestPermissionsResult(100,
                new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission required", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        // Without a registered camera, the screen finishes after reporting the error.
        CameraActivity noCamera = startCamera(context, new Intent(context, CameraActivity.class), false);
        await(noCamera::isFinishing);
        assertEquals("Camera error: No camera found", ShadowToast.getTextOfLatestToast());
    }
}
