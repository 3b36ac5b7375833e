package com.zalnezo.scanner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalnezo.scanner.api.ApiModels;
import com.zalnezo.scanner.api.ArrowApiClient;
import com.zalnezo.scanner.print.ZebraPrintManager;
import com.zalnezo.scanner.ptt.PttAudioManager;
import com.zalnezo.scanner.ptt.PttFabManager;
import com.zalnezo.scanner.tasks.TaskManager;
import com.zalnezo.stubs.PrinterStandIn;
import com.zalnezo.stubs.WarehouseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Starts the warehouse server replacement and the printer stand-in of stubs/ for each test, and
 * clears the app's singletons so every test starts as a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class ServerTestBase {

    protected WarehouseServer server;
    protected PrinterStandIn printer;
    protected Context context;

    @Before
    public void startServers() throws Exception {
        context = RuntimeEnvironment.getApplication();
        resetSingletons();
        server = new WarehouseServer(Paths.get("stubs/seed.json"));
        server.start(0);
        printer = new PrinterStandIn(0, null).start();
    }

    @After
    public void stopServers() throws Exception {
        resetSingletons();
        server.shutdown();
        printer.close();
    }

    private static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[] {ArrowApiClient.class, TaskManager.class, PttAudioManager.class,
                PttFabManager.class, ZebraPrintManager.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            Object instance = field.get(null);
            if (instance instanceof PttAudioManager) ((PttAudioManager) instance).release();
            field.set(null, null);
        }
        // Activities of earlier tests stay resumed and registered for scans in the old instance.
        java.lang.reflect.Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** Points the app at the replacement the way Advanced Settings does (dev mode, custom URL). */
    protected ArrowApiClient configureCompany() {
        ArrowApiClient api = ArrowApiClient.getInstance(context);
        api.setDevMode(true);
        api.setCustomApiUrl(server.apiUrl());
        api.saveCompanyConfig("northwind", "Northwind Supply", server.apiUrl());
        return api;
    }

    /** Signs dana in through the app's own login call and saves the token as LoginActivity does. */
    protected ArrowApiClient signIn() {
        ArrowApiClient api = configureCompany();
        ApiModels.LoginResponse[] result = new ApiModels.LoginResponse[1];
        api.login("dana", "scan1234", new ArrowApiClient.ApiCallback<ApiModels.LoginResponse>() {
            @Override public void onSuccess(ApiModels.LoginResponse response) { result[0] = response; }
            @Override public void onError(String message) { throw new AssertionError(message); }
        });
        await(() -> result[0] != null);
        api.saveAuthToken(result[0].token, "dana", result[0].user);
        return api;
    }

    /** Sends the broadcast DataWedge sends for a scan. */
    protected void scan(String barcode) {
        Intent intent = new Intent("com.zalnezo.scanner.SCAN");
        intent.putExtra("com.symbol.datawedge.data_string", barcode);
        intent.putExtra("com.symbol.datawedge.label_type", "LABEL-TYPE-CODE128");
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent the activity started for this screen, past others (e.g. permission requests). */
    protected static Intent started(Activity activity, Class<?> screen) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(screen.getName())));
        return intent;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds (answers arrive from OkHttp's threads). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
