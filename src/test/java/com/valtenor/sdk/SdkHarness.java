package com.valtenor.sdk;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the SDK the way an app does, against the stand-in API seeded from stubs/standin, and does
 * Android's part: it creates the service the SDK asks to start and runs the main looper.
 */
final class SdkHarness {
    static final String TOKEN = "sample-app-token-1";

    /**
     * The field is static because the static startApi sets it, and networkBack calls startApi
     * again after a restart.
     */
    private static String base;
    private ServiceController<ValteNorSDKService> service;

    SdkHarness() throws Exception {
        // The API is started before anything else, so its base URL is set as an option before the
        // SDK starts.
        startApi();

        // Android's part: Bluetooth on, location on and the app's permissions granted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
    }

    /** A device in range advertising the given scan record, as the Bluetooth LE scanner hears it. */
    static void advertise(String address, String hexRecord, int rssi) {
        BluetoothAdapter adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ScanRecord record = ScanRecord.parseFromBytes(HexUtils.fromHexString(hexRecord));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(
                adapter.getRemoteDevice(address), record, rssi, SystemClock.elapsedRealtimeNanos()));
    }

    /**
     * Every device goes out of range: the scanner shadow has no remove, so its stored results are
     * emptied; later scan windows hear nothing until something advertises again.
     */
    static void silence() {
        BluetoothAdapter adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // This reads the shadow's private "scanResults" field by name, so the name must match
        // Robolectric's shadow.
        ReflectionHelpers.<Set<?>>getField(shadowOf(adapter.getBluetoothLeScanner()), "scanResults").clear();
    }

    /** What the stand-in API holds at the path, as its JSON text ("" while it holds nothing there). */
    static String api(String path) {
        try (InputStream in = new URL(base + "/" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (FileNotFoundException e) {
            return "";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    void start(String token, String... options) {
        Map<String, String> more = new HashMap<>();
        // Options are read as key/value pairs. An odd count throws on the last key, and a repeated
        // key keeps its last value.
        for (int i = 0; i < options.length; i += 2) {
            more.put(options[i], options[i + 1]);
        }
        // The options are set before the start, so they apply from the SDK's first pass.
        ValteNorSDK.setOptions(more);
        ValteNorSDK.startPurringWithAppToken(app(), token);
        // Robolectric only records the SDK's start request. The service is built from that intent
        // and driven through create and onStartCommand here.
        Intent intent = shadowOf(app()).getNextStartedService();
        service = Robolectric.buildService(ValteNorSDKService.class, intent).create().startCommand(0, 1);
    }

    /** Starts the SDK with the sample token and fast scans and waits till it runs, with the app in the foreground. */
    void startInForeground() {
        start(TOKEN, RangingTest.FAST_SCANS);
        waitFor(ValteNorSDKService::getIsRunning);
        // The foreground is entered only after the service runs.
        ValteNorSDK.didEnterForeground();
    }

    /** The network drops: the API can no longer be reached. */
    static void networkDown() {
        StandInServer.stop();
    }

    /** The network is back: the API answers again, seeded afresh, and Android tells the app. */
    static void networkBack() throws Exception {
        startApi();
        // The connectivity broadcast is what tells the SDK that the network is back.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Starts the stand-in API, seeded from the sample, and points the SDK at it. */
    private static void startApi() throws Exception {
        // base is reassigned on every start, so the SDK option below always follows the current
        // server.
        base = StandInServer.start(Paths.get("stubs/standin/sample-api.json"));
        StandInServer.trustCertificate();
        ValteNorSDK.setOptions(Collections.singletonMap(ValteNorSDK.BC_OPTION_API_BASE_URL, base));
    }

    /** Every device goes quiet; in the foreground the scan state settles after 19.6 s, and then three missed passes are an exit. */
    static void goQuiet() {
        silence();
        // 20 s of looper time passes the 19.6 s settle time, so the missed passes that make an
        // exit can follow.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
    }

    /** Runs the main looper until the condition holds, while the SDK's own threads work. */
    static void waitFor(BooleanSupplier condition) {
        // The limit is 60 s of wall-clock time, polled every 20 ms; past it the test fails with
        // "timed out".
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Tasks posted to the main looper run only here, so callbacks delivered on it reach
            // the test through this call.
            shadowOf(getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Stops the SDK as an app does; Android then destroys the service. */
    void stop() {
        ValteNorSDK.stopPurring();
        // The service is destroyed only when Robolectric recorded a stop request; it is null if
        // start was never called.
        if (service != null && shadowOf(app()).getNextStoppedService() != null) {
            service.destroy();
            service = null;
        }
    }

    void close() {
        stop();
        StandInServer.stop();
        // The locator is cleared so the next test starts without this test's SDK state.
        ServiceLocator.getInstance().clear();
    }
}
