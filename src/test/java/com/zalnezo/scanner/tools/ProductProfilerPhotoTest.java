/*
 * Checks that a photo taken for a profiled product comes back as one thumbnail and is stored once
 * on the server. The profiler is opened after a scan; the camera intent it starts is run through
 * CameraActivityTest.takePhoto, and the result is handed back by hand. A one-second loop then
 * keeps the main looper and background work going, so that any second upload would have time to
 * land before the count is checked.
 */
package com.zalnezo.scanner.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalnezo.scanner.R;
import com.zalnezo.scanner.ServerTestBase;
import com.zalnezo.scanner.camera.CameraActivity;
import com.zalnezo.scanner.camera.CameraActivityTest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProductProfilerPhotoTest extends ServerTestBase {

    @Test
    public void takePhotoAddsThumbnailAndReachesProductMediaOnce() throws Exception {
        signIn();
        ProductProfilerActivity profiler = Robolectric.buildActivity(ProductProfilerActivity.class).setup().get();
        scan("012345678905");
        // The photo section shows only once the scanned product has loaded.
        await(() -> profiler.findViewById(R.id.profilerPhotoSection).getVisibility() == View.VISIBLE);

        profiler.findViewById(R.id.profilerTakePhotoButton).performClick();
        Intent cameraIntent = shadowOf(profiler).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
        // The camera is told which product the photo belongs to.
        assertEquals("p-1001", cameraIntent.getStringExtra("product_id"));
        CameraActivity camera = CameraActivityTest.takePhoto(context, cameraIntent);
        // Robolectric does not route activity results, so the camera's result is delivered to the
        // profiler directly.
        shadowOf(profiler).receiveResult(cameraIntent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());

        LinearLayout row = profiler.findViewById(R.id.profilerPhotoRow);
        assertEquals(1, row.getChildCount());
        assertTrue(((ImageView) row.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        long end = System.currentTimeMillis() + 1000; // room for a second upload to arrive
        while (System.currentTimeMillis() < end) {
            // Idling runs posted callbacks, and the sleep gives upload threads time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, CameraActivityTest.stored(server, "product", "p-1001", "media"));
    }
}
