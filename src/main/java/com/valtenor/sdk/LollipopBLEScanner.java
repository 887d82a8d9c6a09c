/*
 * Scans with the Lollipop BluetoothLeScanner API, choosing the scan mode from the current scan
 * state each time a scan starts. Each start creates and reports a new scan id before scanning, and
 * each stop reports that id and stops the shared callback. Single and batched results both reach
 * onBeaconDiscovered through the same callback path.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;

import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LollipopBLEScanner extends BleScheduledScanner {

    /**
     * May be null after construction when no adapter exists; startBleScan fetches it again.
     */
    private BluetoothLeScanner leScanner;

    public LollipopBLEScanner(BeaconEventListener listener) {
        super(listener);
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            leScanner = btAdapter.getBluetoothLeScanner();
        } else {
            Logger.Printer.warn("ValteNorBLEScannerScheduledLollipop", "error: mBtAdapter == null");
        }
    }

    @Override
    protected boolean startBleScan() {

        if (btAdapter == null || !btAdapter.isEnabled()) {
            Logger.Printer.warn("ValteNorBLEScannerScheduledLollipop", "error: mBtAdapter == null || !mBtAdapter.isEnabled()");

            return false;
        }

        if (leScanner == null) {
            leScanner = btAdapter.getBluetoothLeScanner();
        }

        try {
            UUID scanId = UUID.randomUUID();
            setScanId(scanId);
            if ( listener != null ) {
                Logger.Printer.warn("ValteNorBLEScannerScheduledLollipop", "started scanning %s", stateName(getScanState()));

                listener.onScanStarted(scanId.toString(), System.currentTimeMillis());
            }

            final ScanSettings SCAN_SETTINGS = new ScanSettings.Builder()
                    .setScanMode(selectScanMode())
                    .build();

            // A null filter list lets every advertisement through; all filtering happens later in
            // onBeaconDiscovered.
            leScanner.startScan(null, SCAN_SETTINGS, scanCallback);

        } catch (Exception e) {
            Logger.Printer.error("ValteNorBLEScannerScheduledLollipop", "Could not start scanning: %s", e);
            return false;
        }

        return true;
    }

    @Override
    protected boolean stopBleScan() {
        // Unlike startBleScan there is no adapter check; any exception, including one from a null
        // scanner, is caught and reported as false.
        try {

            Logger.Printer.warn("ValteNorBLEScannerScheduledLollipop", "stopped scanning");

            if ( listener != null ) {
                listener.onScanStopped(getScanId().toString(), System.currentTimeMillis());
            }

            leScanner.stopScan(scanCallback);
        } catch (Exception e) {
            Logger.Printer.error("ValteNorBLEScannerScheduledLollipop", "Could not stop scanning: %s", e);
            return false;
        }
        return true;
    }

    /**
     * With adaptiveTiming off every scan uses low latency; with it on, background states 0 and 4
     * use low power and states 1, 2 and 3 use low latency.
     */
    private int selectScanMode() {
        if (!adaptiveTiming) {
            return ScanSettings.SCAN_MODE_LOW_LATENCY;
        }

        // background states (4: in site, 0: not in site) scan with low power
        if (getScanState() == 4 || getScanState() == 0) {
            Logger.Printer.verbose("ValteNorBLEScannerScheduledLollipop", "scan mode low power");
            return ScanSettings.SCAN_MODE_LOW_POWER;
        }

        Logger.Printer.verbose("ValteNorBLEScannerScheduledLollipop", "scan mode low latency");
        return ScanSettings.SCAN_MODE_LOW_LATENCY;
    }

    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            // Results without a scan record are dropped; the name comes from the advertisement,
            // not from the BluetoothDevice.
            if(result != null && result.getScanRecord() != null) {

                onBeaconDiscovered(result.getScanRecord().getDeviceName(),
                        result.getDevice().getAddress(),
                        result.getRssi(),
                        result.getScanRecord().getBytes());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            Logger.Printer.verbose("ValteNorBLEScannerScheduledLollipop", "onBatchScanResults: %d", results.size());
            // Each batched result goes through onScanResult so the same null checks apply.
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The failure is only logged; scanning is not retried and the listener is not told.
            Logger.Printer.error("ValteNorBLEScannerScheduledLollipop", "error: ScanCallback.onScanFailed with code: %d", errorCode);
        }
    };
}
