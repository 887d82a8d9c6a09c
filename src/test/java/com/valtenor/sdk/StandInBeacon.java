package com.valtenor.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import static org.robolectric.Shadows.shadowOf;

/**
 * Device stand-in: a beacon in range that answers the SDK's GATT command protocol, built on
 * Robolectric's Bluetooth GATT shadows. It offers the command service with its five
 * characteristics, and, as a phone's Bluetooth stack does, it delivers every callback later, on the
 * main looper (the shadows call back inside the write or read), and none after close(). It logs in
 * any milk, answers request-data parts with {@link #answer} and keeps the control writes it got.
 */
final class StandInBeacon {
    static final UUID SERVICE = UUID.fromString("DDBFBA71-9C58-4B5F-BE23-E5FDEEF11EF4");

    /** Water the login reads: security type none, four bytes. */
    byte[] water = {0, 4, 1, 2, 3, 4};
    /** The reply to one request-data part. */
    UnaryOperator<byte[]> answer = part -> part;
    /** GATT status for control writes: 0 accepts them, anything else refuses them. */
    int controlStatus = BluetoothGatt.GATT_SUCCESS;
    /** Everything written to the control characteristic, one entry a write. */
    final List<byte[]> control = new CopyOnWriteArrayList<>();

    /**
     * Every callback is posted here, so it runs after the shadow's call has returned and in the
     * order posted.
     */
    private final Handler air = new Handler(Looper.getMainLooper());
    /**
     * Payload bytes of request-data writes, gathered until the total named in a write's byte 2 is
     * reached.
     */
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();

    StandInBeacon(String address) {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address))
                .setGattConnectionInterceptor(this::connected);
    }

    /**
     * Builds the service anew for each connection, so water is read from the field as it stands at
     * connect time.
     */
    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic indicator = characteristic(service, BCBeaconCommand.indicatorCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_INDICATE);
        indicator.addDescriptor(new BluetoothGattDescriptor(BCBeaconCommand.clientConfigDescriptorUuid,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        indicator.setValue(new byte[]{0, 1});
        characteristic(service, BCBeaconCommand.waterCharacteristicUuid, BluetoothGattCharacteristic.PROPERTY_READ).setValue(water);
        characteristic(service, BCBeaconCommand.milkCharacteristicUuid, BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(service, BCBeaconCommand.controlCharacteristicUuid, BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(service, BCBeaconCommand.streamCharacteristicUuid, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        shadow.addDiscoverableService(service);
        // Set before connect(), so the connection report too goes through Later and arrives late.
        shadow.setGattCallback(new Later(gatt, shadow.getGattCallback(), indicator));
        gatt.connect();
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** Hands the shadow's callbacks on later to the SDK's, and does the beacon's part after a write. */
    private final class Later extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic indicator;

        Later(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic indicator) {
            this.gatt = gatt;
            this.app = app;
            this.indicator = indicator;
        }

        private void later(Runnable callback) {
            air.post(() -> {
                // Checked when the post runs, so nothing posted before close() reaches the SDK
                // after it.
                if (!shadowOf(gatt).isClosed()) {
                    callback.run();
                }
            });
        }

        private void indicate(byte[] value) {
            later(() -> {
                indicator.setValue(value);
                app.onCharacteristicChanged(gatt, indicator);
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            later(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            later(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            later(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            later(() -> app.onCharacteristicRead(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Copied now; the entry kept in control must not follow later changes to the array.
            byte[] value = characteristic.getValue().clone();
            UUID uuid = characteristic.getUuid();
            boolean isControl = uuid.equals(BCBeaconCommand.controlCharacteristicUuid);
            int answered = isControl ? controlStatus : status;
            // Posted before any indication below, so the SDK always sees its write acknowledged
            // first.
            later(() -> app.onCharacteristicWrite(gatt, characteristic, answered));
            // A refused write gets no indication and is not kept in control.
            if (answered != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            if (uuid.equals(BCBeaconCommand.milkCharacteristicUuid)) {
                indicate(new byte[]{0, 1});
            } else if (isControl) {
                control.add(value);
                if (value[0] == BCBeaconCommand.BCBeaconOpcode.BC_BEACON_OPCODE_REQUEST_DATA.getValue()) {
                    // Bytes from index 3 on are payload. Example: byte 2 = 12 and writes of 10
                    // then 8 bytes add 7 and 5 payload bytes; the second reaches 12 and sends the
                    // reply.
                    request.write(value, 3, value.length - 3);
                    // Compared with >=, so a write that overshoots still replies, with every byte
                    // gathered; request then starts empty.
                    if (request.size() >= (value[2] & 0xFF)) {
                        reply(answer.apply(request.toByteArray()));
                        request.reset();
                    }
                }
            }
        }

        /** A reply goes out as indications of [total length, up to 19 bytes]. */
        private void reply(byte[] data) {
            // Example: 45 bytes go out as packets of 20, 20 and 6 bytes, each starting with 45.
            // Only the low eight bits of the length are sent.
            for (int offset = 0; offset < data.length; offset += 19) {
                byte[] packet = new byte[1 + Math.min(19, data.length - offset)];
                packet[0] = (byte) data.length;
                System.arraycopy(data, offset, packet, 1, packet.length - 1);
                indicate(packet);
            }
        }
    }

}
