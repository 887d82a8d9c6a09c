/*
 * Declares, with no implementation here, what a host provides for Bluetooth GATT work: connecting
 * and disconnecting devices, reporting each command's outcome, and reaching the current
 * connection, service and devices by address.
 */
package com.valtenor.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

interface GattCallbacks {
    void connectDevice(BluetoothDevice device);
    void disconnectDevice(BluetoothDevice device);

    void onCommandFailed(BCBeaconCommand command, BCError error);

    void onCommandFinished(BCBeaconCommand command);

    BluetoothGattService getGattService();

    BluetoothGatt getGatt();

    BluetoothDevice getDeviceByAddress(String address);
}
