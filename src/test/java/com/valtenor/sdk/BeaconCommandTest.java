/*
 * Runs the SDK through SdkHarness and places a StandInBeacon at ADDRESS on the Bluetooth GATT
 * shadows, where it records the control writes it accepts. The lasso tests register a Tap callback
 * with a lasso key, enable lassos, advertise the iBeacon and wait for Tap to be answered; the
 * beacon's answer hook and control write status decide between a result and an error. The settings
 * tests feed discovery directly with decoded advertisement data through the beacon manager, then
 * check the control writes and the confirmation or error. setUp waits for the service to run
 * before the beacon exists, and tearDown turns lassos off before closing the harness, because
 * BCLassoManager is shared through getInstance.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothGatt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The two command jobs an app reaches, against a stand-in beacon on the GATT shadows: a lasso tap
 * (the sample's iBeacon carries the lasso key) and the crowd-sourced settings update the SDK runs
 * by itself (the same beacon may update settings, and the cloud holds a newer version).
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconCommandTest {
    /**
     * RangingTest ranges this same address as SAMPLE0003.
     */
    private static final String ADDRESS = "C4:7F:51:00:00:03";
    /** A lasso answer: length of the rest, function, then [length, type, value] for response code and message. */
    private static final byte[] APPROVED = {9, 1, 3, 0x2A, '0', '0', 3, 0x2B, 'O', 'K'};

    private SdkHarness sdk;
    private StandInBeacon beacon;

    /** What the app's lasso callback was told. */
    private static final class Tap implements BCLassoManagerCallback {
        /**
         * The callback may run on another thread while waitFor polls from the test thread. params
         * and error are written before the volatile answered, so they are visible once answered
         * reads true.
         */
        volatile boolean answered;
        Map<String, Object> params;
        BCError error;

        @Override
        public void didEnterLasso(BCLasso lasso) {
        }

        @Override
        public void didRangeLasso(BCLasso lasso) {
        }

        @Override
        public void didExitLasso(BCLasso lasso) {
        }

        @Override
        public boolean shouldBeginRedemptionRequest(BCLasso lasso) {
            // Returning true lets every lasso hit go on to a redemption request.
            return true;
        }

        @Override
        public Map<String, String> getMappingForLasso(BCLasso lasso) {
            // This mapping goes into the request; the first test finds Amount 250 encoded in the
            // written bytes.
            Map<String, String> redeem = new HashMap<>();
            redeem.put("Amount", "250");
            redeem.put("Transaction", "Value");
            return redeem;
        }

        @Override
        public void didLassoResponse(BCLasso lasso, Map<String, Object> params, BCError error) {
            this.params = params;
            this.error = error;
            answered = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        sdk = new SdkHarness();
        sdk.start(SdkHarness.TOKEN);
        SdkHarness.waitFor(ValteNorSDKService::getIsRunning);
        beacon = new StandInBeacon(ADDRESS);
    }

    @After
    public void tearDown() {
        BCLassoManager.getInstance().setEnabled(false);
        sdk.close();
    }

    private Tap tapLasso() {
        Tap tap = new Tap();
        BCLassoManager lassos = BCLassoManager.getInstance();
        lassos.registerLassoManagerCallback(tap);
        // The key matches the one the sample iBeacon carries, so its advertisement counts as a
        // lasso.
        lassos.addLassoKeys(Arrays.asList("Lasso"));
        lassos.setEnabled(true);
        // Advertises the iBeacon at RSSI -50, then blocks until the callback has answered.
        SdkHarness.advertise(ADDRESS, SdkStart.IBEACON, -50);
        SdkHarness.waitFor(() -> tap.answered);
        return tap;
    }

    @Test
    public void lassoTapSendsTheRedemptionAndHandsBackTheBeaconsAnswer() {
        // A one-slot array lets the answer lambda keep the request it was sent.
        byte[][] sent = new byte[1][];
        beacon.answer = part -> {
            sent[0] = part;
            return APPROVED;
        };

        Tap tap = tapLasso();
        assertNull(tap.error);
        assertEquals("00", tap.params.get(BCLasso.BCK_LASSO_VALUE_TYPE_RESPONSE_CODE_KEY));
        assertEquals("OK", tap.params.get(BCLasso.BCK_LASSO_VALUE_TYPE_MESSAGE_KEY));
        // The request opens with the length of the rest and carries the amount: 250 as four
        // little-endian bytes.
        assertEquals(sent[0].length - 1, sent[0][0]);
        assertArrayEquals(new byte[]{5, 0x22, (byte) 250, 0, 0, 0}, Arrays.copyOfRange(sent[0], 2, 8));
    }

    @Test
    public void lassoTapTheBeaconRefusesCompletesWithAnError() {
        // Every control write now fails with the GATT write-not-permitted status. The tap still
        // ends, but with an error and no params, and control stays empty.
        beacon.controlStatus = BluetoothGatt.GATT_WRITE_NOT_PERMITTED;

        Tap tap = tapLasso();
        assertNull(tap.params);
        assertNotNull(tap.error);
        assertTrue(beacon.control.isEmpty());
    }

    @Test
    public void crowdSourcedUpdateWritesTheCloudsSettingsAndConfirmsThem() throws Exception {
        // The beacon advertises the SDK's own iBeacon type with settings version 1 (firmware 0.3.0).
        Map<String, String> adData = adData("1");
        // This URL answers 200 once version 2 of beacon-ibeacon has been confirmed, and the test
        // polls it to see that the update finished.
        URL confirm = new URL(ServiceLocator.getInstance().getAppSettings().getApiBaseUrl()
                + "/beacons/beacon-ibeacon/versions/2/confirm");

        BeaconManagerInternal beacons = ServiceLocator.getInstance().getBeaconManagerInternal();
        // Discovery is called again on each poll until the beacon has accepted three control
        // writes.
        SdkHarness.waitFor(() -> {
            beacons.onBeaconDiscovered(ADDRESS, adData, -50, "scan");
            return beacon.control.size() == 3;
        });
        SdkHarness.waitFor(() -> status(confirm) == 200);
        // control holds the accepted writes in order, so the three checks below follow the write
        // sequence.
        List<byte[]> written = beacon.control;
        assertEquals(13, written.get(0)[0]);
        assertArrayEquals(new byte[]{14, 0x61, 0x68, 0x71, 0x09, (byte) 0x90, 0x5F, 0x44, 0x36,
                (byte) 0x91, (byte) 0xF8, (byte) 0xE6, 0x02, (byte) 0xF5, 0x14, (byte) 0xC9, 0x6D}, written.get(1));
        assertArrayEquals(new byte[]{15, 2}, written.get(2));
    }

    @Test
    public void aSettingsUpdateFailsWithoutWritingWhenTheCloudsVersionLacksLoudness() throws Exception {
        String api = ServiceLocator.getInstance().getAppSettings().getApiBaseUrl();
        // Replaces version 3 on the test API with a body whose beaconLoudness is null.
        HttpURLConnection put = (HttpURLConnection) new URL(api + "/versions/3").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write("{\"beaconLoudness\": null}".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, put.getResponseCode());
        // Version 2 is advertised already, so the SDK starts no update by itself.
        BeaconManagerInternal beacons = ServiceLocator.getInstance().getBeaconManagerInternal();
        // Waits until discovery has stored the beacon and given it a feature bit mask;
        // applySettings below is handed that record.
        SdkHarness.waitFor(() -> {
            beacons.onBeaconDiscovered(ADDRESS, adData("2"), -50, "scan");
            BCBeaconInternal found = beacons.getBeaconByBluetoothAddress(ADDRESS);
            return found != null && found.getFeatureBitMask() != null;
        });

        BCError[] completed = new BCError[1];
        beacons.applySettings(beacons.getBeaconByBluetoothAddress(ADDRESS), new BCBeaconCommandCallback() {
            @Override public void onDidUpdateStatus() { }
            @Override public void onDidResponseData(List<ByteBuffer> data) { }
            @Override public void onDidUpdateProgress(int progressType, int progress, String progressStatus) { }
            @Override public void onDidComplete(BCError error) {
                completed[0] = error;
            }
        });
        SdkHarness.waitFor(() -> completed[0] != null);
        // The failure comes back as status code -1, and because control is empty it happened
        // before any write.
        assertEquals(-1, completed[0].getStatusCode());
        assertTrue(beacon.control.isEmpty());
    }

    /**
     * What the scanner would decode from the sample iBeacon with the given settings version (firmware
     * 0.3.0): the native stand-in decodes no vendor type, so the tests hand the discovery entry this.
     */
    private static Map<String, String> adData(String settingsVersion) {
        Map<String, String> adData = new HashMap<>();
        adData.put("BC_AD_DATA_TYPE_KEY", "BC_AD_DATA_TYPE_VALTENOR_IBEACON_KEY");
        adData.put("BC_AD_DATA_PROXIMITY_UUID_STRING_KEY", "61687109-905F-4436-91F8-E602F514C96D");
        adData.put("BC_AD_DATA_MAJOR_KEY", "100");
        adData.put("BC_AD_DATA_MINOR_KEY", "3");
        adData.put("BC_AD_DATA_MEASURED_POWER_AT_1_METER_KEY", "-59");
        adData.put("BC_VALTENOR_AD_DATA_TYPE_KEY", "2");
        adData.put("BC_AD_DATA_FIRMWARE_VERSION_KEY", "0.3.0");
        // Only the settings version changes between calls; the tests pass 1 and 2.
        adData.put("BC_AD_DATA_VERSION_KEY", settingsVersion);
        return adData;
    }

    /**
     * Returns only the status of a plain request. A checked IOException is wrapped in an
     * AssertionError, so callers need no throws clause and an I/O failure fails the test.
     */
    private static int status(URL url) {
        try {
            return ((HttpURLConnection) url.openConnection()).getResponseCode();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
