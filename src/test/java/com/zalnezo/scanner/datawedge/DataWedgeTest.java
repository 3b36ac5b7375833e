/*
 * Checks the scanner configuration in two steps. First, DataWedgeConfig must broadcast a profile
 * whose intent output reaches the manifest's DataWedgeReceiver, and its enable and disable
 * commands must carry the matching plugin strings. Second, a scan that arrives while the launcher
 * is in front must open ProductLookupActivity with the barcode and its type, and later scans must
 * reach only the lookup. Each command is read back from the broadcasts Robolectric records, newest
 * first.
 */
package com.zalnezo.scanner.datawedge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zalnezo.scanner.R;
import com.zalnezo.scanner.ServerTestBase;
import com.zalnezo.scanner.ToolLauncherActivity;
import com.zalnezo.scanner.tools.ProductLookupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class DataWedgeTest extends ServerTestBase {

    /**
     * Walks the recorded broadcasts from the end and returns the newest one with the command
     * action, so after several commands each check sees the one just sent. With none, it fails the
     * test with a readable message instead of a null.
     */
    private Intent lastDataWedgeCommand() {
        List<Intent> sent = shadowOf((Application) context).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("com.symbol.datawedge.api.ACTION".equals(sent.get(i).getAction())) return sent.get(i);
        }
        throw new AssertionError("no DataWedge command sent");
    }

    @Test
    public void profileRoutesScansToTheManifestReceiverAndScannerToggles() {
        DataWedgeConfig.configureDataWedge(context);
        Bundle profile = lastDataWedgeCommand().getBundleExtra("com.symbol.datawedge.api.SET_CONFIG");
        assertEquals(context.getPackageName(), profile.getString("PROFILE_NAME"));
        assertEquals("CREATE_IF_NOT_EXIST", profile.getString("CONFIG_MODE"));
        // The app list is a parcelable array, and only its first entry is checked against this
        // package.
        Bundle app = (Bundle) profile.getParcelableArray("APP_LIST")[0];
        assertEquals(context.getPackageName(), app.getString("PACKAGE_NAME"));
        Bundle intentParams = null;
        // Keeps the parameter bundle of the plugin named INTENT. If no entry has that name it
        // stays null, and the next assertion fails.
        for (Bundle plugin : profile.<Bundle>getParcelableArrayList("PLUGIN_CONFIG")) {
            if ("INTENT".equals(plugin.getString("PLUGIN_NAME"))) intentParams = plugin.getBundle("PARAM_LIST");
        }
        assertNotNull(intentParams);
        assertEquals("2", intentParams.getString("intent_delivery"));
        // The action the profile names is the one the manifest's DataWedgeReceiver listens for.
        Intent scan = new Intent(intentParams.getString("intent_action"));
        // Resolving the profile's action through the package manager shows that the manifest
        // declares this receiver for exactly the action written into the profile.
        assertEquals(DataWedgeReceiver.class.getName(), context.getPackageManager()
                .queryBroadcastReceivers(scan, 0).get(0).activityInfo.name);

        DataWedgeConfig.setScannerEnabled(context, false);
        assertEquals("DISABLE_PLUGIN",
                lastDataWedgeCommand().getStringExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN"));
        DataWedgeConfig.setScannerEnabled(context, true);
        assertEquals("ENABLE_PLUGIN",
                lastDataWedgeCommand().getStringExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN"));
    }


    @Test
    public void scanOnLauncherOpensProductLookupAndThenReachesOnlyTheLookup() {
        signIn();
        ActivityController<ToolLauncherActivity> launcher =
                Robolectric.buildActivity(ToolLauncherActivity.class).setup();
        // Opening the launcher by itself sends the enable command, before any scan.
        assertEquals("ENABLE_PLUGIN",
                lastDataWedgeCommand().getStringExtra("com.symbol.datawedge.api.SCANNER_INPUT_PLUGIN"));

        scan("012345678905");
        Intent next = started(launcher.get(), ProductLookupActivity.class);
        assertNotNull(next);
        assertEquals("012345678905", next.getStringExtra("barcode"));
        assertEquals("LABEL-TYPE-CODE128", next.getStringExtra("barcodeType"));

        // The lookup comes to the front: the next scan is its alone.
        launcher.pause();
        ProductLookupActivity lookup = Robolectric.buildActivity(ProductLookupActivity.class, next).setup().get();
        scan("NE555P");
        assertEquals("Looking up: NE555P",
                ((TextView) lookup.findViewById(R.id.lookupPrompt)).getText().toString());
        assertNull(started(launcher.get(), ProductLookupActivity.class));
    }
}
