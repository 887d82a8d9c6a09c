/*
 * Scans with the pre-Lollipop BluetoothAdapter.startLeScan API and forwards every advertisement to
 * onBeaconDiscovered. Each start creates a new scan id, stores it through setScanId and reports it
 * to the listener before the radio scan begins. The stop call reports the same id and unregisters
 * the same callback object, so the two must pair.
 */
package com.valtenor.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.UUID;

class LegacyBLEScanner extends BleScheduledScanner {

    @SuppressLint("NewApi")
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            onBeaconDiscovered(device.getName(), device.getAddress(), rssi, scanRecord);
        }
    };

    public LegacyBLEScanner(BeaconEventListener listener) {
        super(listener);
        btAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    @SuppressLint("NewApi")
    protected boolean startBleScan() {
        // Without an enabled adapter no id is created and nothing is reported.
        if (btAdapter == null || !btAdapter.isEnabled()) {
            Logger.Printer.warn("ValteNorBLEScannerJellyBean", "error: mBtAdapter == null || !mBtAdapter.isEnabled()");

            return false;
        }

        try {
            UUID scanId = UUID.randomUUID();
            setScanId(scanId);
            if ( listener != null ) {
                Logger.Printer.info("ValteNorBLEScannerJellyBean", "started scanning %s",
                        stateName(getScanState()));

                listener.onScanStarted(scanId.toString(), System.currentTimeMillis());
            }

            // The same callback is unregistered before returning false when the adapter refuses to
            // start.
            if (btAdapter.startLeScan(leScanCallback) == false) {
                Logger.Printer.warn("ValteNorBLEScannerJellyBean", "mBtAdapter could not start Le Scan");
                btAdapter.stopLeScan(leScanCallback);
                return false;
            }

        } catch (Exception e) {
            Logger.Printer.warn("ValteNorBLEScannerJellyBean", "Could not start scanning: %s", e);
            return false;
        }

        return true;
    }

    @Override
    @SuppressLint("NewApi")
    protected boolean stopBleScan() {
        // With the adapter off or missing, stopLeScan is not called and no stop is reported.
        if (btAdapter == null || !btAdapter.isEnabled()) {
            Logger.Printer.warn("ValteNorBLEScannerJellyBean", "error: mBtAdapter == null || !mBtAdapter.isEnabled()");

            return false;
        }

        try {
            Logger.Printer.verbose("ValteNorBLEScannerJellyBean", "stopped scanning");

            if ( listener != null ) {
                listener.onScanStopped(getScanId().toString(), System.currentTimeMillis());
            }

            btAdapter.stopLeScan(leScanCallback);
        } catch (Exception e) {
            Logger.Printer.error("ValteNorBLEScannerJellyBean", "Could not stop scanning: %s", e);
            return false;
        }

        return true;
    }
}
