/*
 * Updates a beacon without encryption. It first fetches the beacon's latest version from the
 * webservice, then connects and writes that version in three control writes before confirming it.
 * prepareForConnection requests the version, and versionCallback stores it, connects and installs
 * loginCallback. From then on, each callback performs one write and installs the next: control
 * data, then proximity UUID, then version number, then confirmation. A successful confirmation
 * refreshes the beacon, and the refresh finishes the command, while errors reported through
 * versionCallback end it with fail.
 */
package com.valtenor.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

/**
 * BeaconSettingsUpdateLegacyCommand is the unsecure version of updating beacon process. The process starts from
 * getting the beacon settings data from webservice. After connected, several atom actions are used to write the data
 * to beacon. Finally the update is comfirmed with webservice.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BeaconSettingsUpdateLegacyCommand extends BCBeaconCommand {

    /**
     * Set only when the webservice returns the latest version; the write callbacks return without
     * acting while it is null.
     */
    private BCBeaconVersion beaconVersion;

    public BeaconSettingsUpdateLegacyCommand(BCBeaconInternal beaconInternal, String peripheralIdentifier) {
        super(beaconInternal, peripheralIdentifier);
        retriesLeft = 5;
    }

    /**
     * Requests the latest beacon version from the Webservice(API)
     *
     * @see #versionCallback
     */
    public void requestLatestVersion() {
        beacon.getLatestBeaconVersion(versionCallback);
    }

    /**
     * Begins the beacon update process.
     */
    @Override
    public void prepareForConnection() {

        // The version request runs before connecting; the connection is started only inside
        // onDidGetLatestBeaconVersion.
        requestLatestVersion();
        setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_PREPARING_FOR_CONNECTION);

    }

    //Version callback is set to only respond to the version update, confirm version and
    //refresh beacon operation
    protected BCBeaconCallback versionCallback = new BCBeaconCallback() {
        @Override
        public void onDidGetLatestBeaconVersion(BCBeaconVersion newBeaconVersion) {
            // Stored before connect so that the write callbacks that follow can read it.
            beaconVersion = newBeaconVersion;

            notifyWriteProgress(10, "Retrieved");
            connect();
            setCurrentCallback(loginCallback);
        }

        @Override
        public void onDidConfirmBeaconVersion() {
            // A successful confirmation is followed by a refresh and a region sync request; the
            // command finishes only when the refresh reports back in onDidRefreshBeacon.
            beacon.refreshBeacon(versionCallback);
            ServiceLocator.getInstance().getBeaconRegionManager().requestRegionSync();
            Logger.Printer.debug("BCBeaconSettingsUpdateLegacyCommand", "update comfirmed");
        }

        @Override
        public void onDidUpdateBeacon() {

        }
        @Override
        public void onDidRefreshBeacon() {
            finish();
            Logger.Printer.debug("BCBeaconSettingsUpdateLegacyCommand", "refresh beacon done");
        }

        @Override
        public void onDidGetLatestBeacon(BCBeacon beacon) {

        }

        @Override
        public void onDidFailWithError(BCError bcError) {
            // An error reported by any call that was handed versionCallback fails the command.
            fail(bcError);
        }

        @Override
        public void onDidLoadBeaconInsights(BCBeaconInsights beaconInsights) {
        }

        @Override
        public void onDidGetBeaconVersion(BCBeaconVersion beaconVersion) {

        }

        @Override
        public void onDidGetBeaconLoudnesses(BCBeaconLoudness[] beaconLoudnesses) {

        }

        @Override
        public void onDidGetBeaconModes(BCBeaconMode[] beaconModes) {

        }

        @Override
        public void onDidGetBeaconRegions(BCBeaconRegion[] beaconRegions) {

        }

        @Override
        public void onDidGetTargetSpeeds(BCTargetSpeed[] targetSpeeds) {

        }
    };

    /****************************Write Beacon Data Callbacks ******************************************************/
    Callback loginCallback = new Callback() {
        @Override
        public void onResult(Object param) {
            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONNECTED);
            notifyWriteProgress(20, "Writing 0");
            Logger.Printer.debug("BCBeaconSettingsUpdateLegacyCommand", "start to login...");
            loginWithIndicator(writeControlDataCallback);
        }
    };

    Callback writeControlDataCallback = new Callback() {
        @Override
        public void onResult(Object param) {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) param;

            // Only a result for the milk characteristic, or a null one, goes on; results for other
            // characteristics are ignored and this callback stays installed.
            if (characteristic != null && characteristic.getUuid().compareTo(milkCharacteristicUuid) != 0) {
                Logger.Printer.debug("BCBeaconSettingsUpdateLegacyCommand", "callbackLoginSuccess is with wrong char");
                return;
            }
            if (beaconVersion == null) {
                return;
            }

            notifyWriteProgress(60, "Writing 1");
            // A missing major or minor becomes 0, and a missing privacy duration becomes 1440
            // below.
            int minor = 0;
            if (beaconVersion.getMinor() != null) {
                minor = beaconVersion.getMinor();
            }
            int major = 0;
            if (beaconVersion.getMajor() != null) {
                major = beaconVersion.getMajor();
            }
            byte power = 0;
            // Measured power falls back in order: the version's own value, then its loudness's
            // value, then -80. byteValue keeps the low 8 bits, so -59 stays -59 while 200 becomes
            // -56.
            Integer measuredPowerAt1Meter = beaconVersion.getMeasuredPowerAt1Meter();
            if (measuredPowerAt1Meter != null) {
                power = measuredPowerAt1Meter.byteValue();
            } else if (beaconVersion.getBeaconLoudness() != null) {
                BCBeaconLoudness loudness = beaconVersion.getBeaconLoudness();
                power = (byte) loudness.getMeasuredPowerAt1Meter();
            } else {
                //Default when neither value is set
                power = -80;
            }

            int privacyDuration = 1440;
            if (beaconVersion.getPrivacyDuration() != null) {
                privacyDuration = beaconVersion.getPrivacyDuration();
            }
            // Loudness, target speed and mode have no default, unlike major, minor and power, so a
            // version without any of them fails the update.
            if (beaconVersion.getBeaconLoudness() == null || beaconVersion.getTargetSpeed() == null
                    || beaconVersion.getBeaconMode() == null) {
                failWithMessage("beacon version lacks loudness, target speed or mode.");
                return;
            }
            // Sends all control values in one write; the acknowledgement on the control
            // characteristic moves on to writeUuidCallback.
            writeLoudnessAndMode(
                    (byte) beaconVersion.getBeaconLoudness().getLevel(),
                    beaconVersion.getTargetSpeed().getMilliseconds(),
                    power,
                    (byte) beaconVersion.getBeaconMode().getBeaconModeID(),
                    major,
                    minor,
                    privacyDuration
            );

            setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_CONTROL_DATA);
            setCurrentCallback(writeUuidCallback);
            Logger.Printer.debug("BCBeaconSettingsUpdateLegacyCommand", "write line1 control data");
        }
    };

    Callback writeUuidCallback = new Callback() {
        @Override
        public void onResult(Object param) {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) param;

            // Only the control-characteristic acknowledgement of the previous write triggers the
            // next write; any other characteristic is only logged and the callback stays
            // installed.
            if (characteristic != null && characteristic.getUuid().compareTo(controlCharacteristicUuid) == 0) {
                if (beaconVersion == null) {
                    return;
                }
                notifyWriteProgress(70, "Writing 2");
                String uuid = "00000000-0000-0000-0000-000000000000";
                // A blank proximity UUID from the version is not written; the default string is
                // used instead.
                if (!StringUtils.isBlank(beaconVersion.getProximityUUID())) {
                    uuid = beaconVersion.getProximityUUID();
                }
                writeVersionLine2(uuid);

                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_UUID);
                setCurrentCallback(writeVersionLine3Callback);
                Logger.Printer.debug("BCBeaconSettingsUpdateLegacyCommand", "write line2 uuid");
                return;
            }

            Logger.Printer.debug("BCBeaconSettingsUpdateLegacyCommand", "callbackWriteVersionLine1 is with wrong char");
        }
    };

    Callback writeVersionLine3Callback = new Callback() {
        @Override
        public void onResult(Object param) {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) param;

            if (characteristic != null && characteristic.getUuid().compareTo(controlCharacteristicUuid) == 0) {
                if (beaconVersion == null) {
                    return;
                }
                notifyWriteProgress(80, "Writing 3");
                // The version number is written as one byte, keeping its low 8 bits, so version
                // 300 is written as 44.
                writeVersionLine3(Integer.valueOf(beaconVersion.getVersion()).byteValue());
                setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_WRITE_VERSION);
                setCurrentCallback(confirmVersionCallback);
                Logger.Printer.debug("BCBeaconSettingsUpdateLegacyCommand", "write line3 version");
                return;
            }

            Logger.Printer.debug("BCBeaconSettingsUpdateLegacyCommand", "callbackWriteVersionLine2 is with wrong char");
        }
    };

    BCBeaconCommand.Callback confirmVersionCallback = new BCBeaconCommand.Callback() {
        @Override
        public void onResult(Object param) {
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) param;
            if (characteristic != null && characteristic.getUuid().compareTo(controlCharacteristicUuid) == 0) {
                // The state is set straight to finished before the webservice confirmation;
                // finish() itself is called only after the later refresh.
                state = BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED;
                notifyWriteProgress(90, "Comfirming");
                beacon.needsToRediscoverPeripheral();
                // The peripheral is marked for rediscovery and the link is closed before the
                // confirmation request is sent.
                disconnect();
                confirmVersion();
                Logger.Printer.debug("BCBeaconSettingsUpdateLegacyCommand", "finish successful");
            }  else {
                Logger.Printer.debug("BCBeaconSettingsUpdateLegacyCommand", "callbackWriteVersionLine3 is with wrong char");
            }
        }
    };

    /**
     * Confirms the written version with the beacon's confirmBeaconVersion, reporting to {@link #versionCallback}.
     */
    public void confirmVersion() {
        // Skips the confirmation when beacon or the fetched version is null, and versionCallback
        // then receives nothing from this step.
        if (beacon != null && beaconVersion != null) {
            beacon.confirmBeaconVersion(beaconVersion.getVersion(), versionCallback);
            Logger.Printer.debug("BCBeaconSettingsUpdateLegacyCommand", "send confirmation beaconid %s new beaconid %s,new version %d", beacon.id, beaconVersion.getBeaconID(), beaconVersion.getVersion());
        }
    }
}
