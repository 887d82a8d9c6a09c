/*
 * Runs queued beacon commands one at a time over a single Bluetooth GATT connection, driven by a
 * low-priority background thread that wakes every 200 ms. Callers add commands with enqueue; the
 * thread's processQueue polls the next one, makes it currentCommand and hands it commandCallback,
 * through which the command gets devices, connects, reaches the gatt and service, and reports
 * completion or failure. gattCallback turns each GATT event into a dispatch on the current
 * command, or, on connection and discovery failures, into a retry by re-queuing. finishCommand is
 * the shared teardown: it marks the current command finished, clears it and closes the gatt, which
 * lets the thread start the next command.
 */
package com.valtenor.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import com.valtenor.sdk.BCBeaconCommand.BCBeaconCommandState;

import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BeaconCommandManager {

    /**
     * Static, so one worker thread is shared by all instances; start creates it only while this
     * field is null, and stop clears it.
     */
    private static Thread commandThread;              //a thread to deal with BeaconCommand
    /**
     * Held while the queue is changed: around the duplicate check and add in enqueue, and around
     * the clear in stop.
     */
    private final Object queueLock = new Object();    //queue lock
    /**
     * Taken around reads and writes of currentCommand in the connection callback, startCommand,
     * hasCurrentCommand, isDuplicate and finishCommand.
     */
    private final Object commandLock = new Object();  //current command lock

    /**
     * Set by connectDevice and reset to null by disconnectDevice and finishCommand after
     * disconnect and close.
     */
    private BluetoothGatt gatt;
    /**
     * The beacon service chosen in onServicesDiscovered; reset to null whenever the gatt is torn
     * down.
     */
    private BluetoothGattService service;

    /**
     * Worker loop: each pass sleeps 200 ms, and a counter forces processQueue on every 16th pass,
     * so the cancel and timeout checks run even when nothing new is queued.
     */
    private final Runnable commandRunnable = new Runnable() {

        @Override
        public void run() {
            Logger.Printer.verbose("BCBeaconCommandManager", "started mBeaconCommandThread");
            int skipLooper = 0;
            // Ends when stop clears running or interrupts the thread.
            while (isRunning() && !Thread.currentThread().isInterrupted()) {

                skipLooper++;
                // once per 3 seconds we will process the queue
                if (skipLooper > 15) {
                    // skipLooper passes 15 on the 16th pass, so with 200 ms sleeps this runs about
                    // every 3.2 seconds.
                    processQueue();
                    skipLooper = 0;
                } else {
                    // otherwise if the queue has a command in it and its enabled then process it
                    if (!hasCurrentCommand()) {
                        // Starts the queue head at once, without waiting for the periodic pass,
                        // only when it is enabled; a disabled head waits for the 16th-pass call,
                        // which starts it regardless.
                        synchronized (commandQueue) {
                            BCBeaconCommand command = commandQueue.peek();
                            if (command != null) {
                                if (command.isEnabled()) {
                                    processQueue();
                                    skipLooper = 0;
                                }
                            }
                        }
                    }
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // reset the interrupted flag
                    Logger.Printer.verbose("BCBeaconCommandManager", "mBeaconCommandThread interrupted");
                    Thread.currentThread().interrupt();
                    return;
                }
            }

            Logger.Printer.verbose("BCBeaconCommandManager", "stopped mBeaconCommandThread");
        }
    };

    /**
     * Receives events for the gatt opened in connectDevice and advances currentCommand by calling
     * dispatch with the characteristic or descriptor each event delivers.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Service discovery starts as soon as the link is up; onServicesDiscovered
                    // continues the command.
                    BeaconCommandManager.this.gatt.discoverServices();
                    notifyProgress(currentCommand, 18, "Discovering");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Logger.Printer.verbose("BCBeaconCommandManager", "Command disconnected");
                    BCBeaconCommand command;
                    synchronized (commandLock) {
                        command = currentCommand;
                    }
                    if (command != null) {
                        //if status is CLD, it means we are continuing the CLD write
                        if (command.getState() == BCBeaconCommandState.BC_BEACON_COMMAND_STATE_CONTINUE_BLOCK_DATA) {
                            Logger.Printer.verbose("BCBeaconCommandManager", "commond continue ... ");
                            // A block-data command is re-queued but is not finished here and stays
                            // current, so the worker starts nothing else meanwhile.
                            enqueue(command, true);
                        } else if (command.getState() != BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED) {
                            // Retries count down: with retriesLeft at 2, a command is re-queued
                            // twice, and the third failed connection calls failWithMessage.
                            if (command.retriesLeft > 0) {
                                command.retriesLeft--;
                                Logger.Printer.verbose("BCBeaconCommandManager", "command retry: %d disconnected when status is %s", command.retriesLeft, command.getState().getDisplayName());
                                // nonduplicate is true because the command is still current, so
                                // isDuplicate would reject it by beacon ID; it is queued before
                                // finishCommand clears it and closes the gatt.
                                enqueue(command, true);
                                finishCommand(command);
                            } else {
                                String message = "Disconnected when status is " + command.getState().getDisplayName();
                                command.failWithMessage(message);
                            }
                        } else {
                            Logger.Printer.verbose("BCBeaconCommandManager", "onConnectionStateChange: gatt conn is closed with success");
                        }
                    }
                }
            } else {
                Logger.Printer.verbose("BCBeaconCommandManager", "Connection fail");
                BCBeaconCommand command;
                synchronized (commandLock) {
                    command = currentCommand;
                }
                if (command != null) {
                    // Any non-success status, whether connecting or disconnecting, takes the same
                    // retry path as an unexpected disconnect and uses the same retriesLeft count.
                    if (command.retriesLeft > 0) {
                        command.retriesLeft--;
                        Logger.Printer.verbose("BCBeaconCommandManager", "commond retry: %d due to conn err no:%d", command.retriesLeft, status);
                        enqueue(command, true);
                        finishCommand(command);
                    } else {
                        String message = "onConnectionStateChange with fail status code " + status;
                        command.failWithMessage(message);
                    }
                } else {
                    // With no command running, only the gatt is torn down.
                    finishCommand(null);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> services = gatt.getServices();
                // Takes the first service that passes either test; a null service or UUID ends the
                // search early and leaves service unchanged.
                for (BluetoothGattService gattService : services) {
                    if (gattService != null && gattService.getUuid() != null && gattService.getUuid().toString() != null) {
                        String serviceUUIDStr = gattService.getUuid().toString().toUpperCase(Locale.getDefault());
                        if (serviceUUIDStr.equals("DDBFBA71-9C58-4B5F-BE23-E5FDEEF11EF4")) {
                            service = gattService;
                            break;
                        } else if (serviceUUIDStr.startsWith("FEC4", 4)) {
                            service = gattService;
                            break;
                        }
                    } else {
                        break;
                    }
                }

                if (currentCommand != null) {
                    // Runs even when no service matched, in which case the command gets null from
                    // getGattService; null is passed because no characteristic or descriptor comes
                    // with this event.
                    currentCommand.dispatch(null);
                }
            } else {
                Logger.Printer.verbose("BCBeaconCommandManager", "onServicesDiscovered fail");
                if (currentCommand != null) {
                    if (currentCommand.retriesLeft > 0) {
                        currentCommand.retriesLeft--;
                        Logger.Printer.verbose("BCBeaconCommandManager", "commond retry: %d  due to conn err no:%d", currentCommand.retriesLeft, status);
                        // Same retry rule as a failed connection.
                        enqueue(currentCommand, true);
                        finishCommand(currentCommand);
                    } else {
                        String message = "onServicesDiscovered with fail status code " + status;
                        currentCommand.failWithMessage(message);
                    }
                } else {
                    finishCommand(null);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (currentCommand != null) {
                    currentCommand.dispatch(characteristic);
                }

            } else {
                // A failed read or write fails the command outright, with no retry.
                if (currentCommand != null) {
                    String message = "onCharacteristicRead with fail status code " + status;
                    currentCommand.failWithMessage(message);
                } else {
                    finishCommand(null);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (currentCommand != null) {
                    currentCommand.dispatch(characteristic);
                }
            } else {
                if (currentCommand != null) {
                    String message = "onCharacteristicWrite with fail status code " + status;
                    currentCommand.failWithMessage(message);
                } else {
                    finishCommand(null);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Logger.Printer.verbose("BCBeaconCommandManager", "onCharacteristicChanged is called %s", characteristic.getUuid().toString());

            if (currentCommand != null) {
                currentCommand.dispatch(characteristic);
            } else {
                // A notification with no current command only closes the connection.
                finishCommand(null);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                Logger.Printer.verbose("BCBeaconCommandManager", "onDescriptorWrite success %s", descriptor.getUuid());
                if (currentCommand != null) {
                    currentCommand.dispatch(descriptor);
                }
            } else {
                // A failed descriptor write is only logged; the command is neither dispatched nor
                // failed here, so nothing in this callback moves it on.
                Logger.Printer.verbose("BCBeaconCommandManager", "onDescriptorWrite fail");
            }
        }
    };

    /**
     * Handed to each command in startCommand; it is how a command reaches the adapter, opens and
     * closes the gatt, and reports its end.
     */
    private GattCallbacks commandCallback = new GattCallbacks() {

        @Override
        public BluetoothDevice getDeviceByAddress(String address) {
            if (address == null) {
                return null;
            }
            Logger.Printer.verbose("BCBeaconCommandManager", "BeaconCommandM retrieving peripheral %s", address);
            // Uses the default adapter; getRemoteDevice throws IllegalArgumentException for a
            // malformed address.
            return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        }

        @Override
        public BluetoothGatt getGatt() {
            return gatt;
        }

        @Override
        public BluetoothGattService getGattService() {
            return service;
        }

        @SuppressLint("NewApi")
        @Override
        public void connectDevice(BluetoothDevice device) {
            // With a null device or no service context, this returns without connecting and
            // without reporting a failure.
            if (device != null && ValteNorSDKService.getServiceContext() != null) {
                Logger.Printer.verbose("BCBeaconCommandManager", "BeaconCommandM connecting peripheral %s", device.getAddress());
                // autoConnect false asks for a direct connection attempt; the results arrive in
                // gattCallback.
                gatt = device.connectGatt(ValteNorSDKService.getServiceContext(), false, gattCallback);

                if (gatt == null) {
                    // A null gatt fails the command with code -1, which also clears it through
                    // finishCommand.
                    onCommandFailed(currentCommand, new BCError(-1, "BluetoothGatt is null"));
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // High priority on API 21 and later for the command's transfer;
                    // disconnectDevice sets it back to balanced.
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }

                notifyProgress(currentCommand, 15, "Connecting");

                Logger.Printer.verbose("BCBeaconCommandManager", "start to connect %s", device.getAddress());
            }
        }


        @SuppressLint("NewApi")
        @Override
        public void disconnectDevice(BluetoothDevice device) {
            if (device != null) {
                Logger.Printer.verbose("BCBeaconCommandManager", "BeaconCommandM disconnecting peripheral %s", device.getAddress());
            }
            if (gatt != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                }
                service = null;
                // Closing after the disconnect releases the client, and clearing gatt makes a
                // later finishCommand skip the teardown.
                gatt.disconnect();
                gatt.close();
                gatt = null;
            }
        }

        @Override
        public void onCommandFinished(BCBeaconCommand command) {
            if (command != null) {
                Logger.Printer.verbose("BCBeaconCommandManager", "BeaconCommandM command for peripheral %s did finish", command.getLabel());
                // finishCommand runs before the callback, so the manager is idle during
                // onDidComplete, and a command enqueued from it is not rejected as a duplicate of
                // this one.
                finishCommand(command);
                // Code 0 marks success on the same onDidComplete callback that failures use.
                BCError error = new BCError(0, "no error.");

                if (command.getCallback() != null) {
                    command.getCallback().onDidComplete(error);
                }
            }
        }

        @Override
        public void onCommandFailed(BCBeaconCommand command, BCError error) {
            if (command != null) {
                Logger.Printer.verbose("BCBeaconCommandManager", "BeaconCommandManager command for peripheral %s did fail to finish with error %s", command.getLabel(), error.getMessage());
                finishCommand(command);
                if (command.getCallback() != null) {
                    command.getCallback().onDidComplete(error);
                }
            }
        }
    };

    private Queue<BCBeaconCommand> commandQueue = new ConcurrentLinkedQueue<>();
    private BCBeaconCommand currentCommand = null;

    private volatile Boolean running = false;
    /**
     * Set by cancel and consumed by processQueue, which clears it after cancelling or when nothing
     * is running.
     */
    private volatile Boolean cancelled = false;

    public BeaconCommandManager() {
    }

    private boolean isRunning() {
        synchronized (running) {
            return running;
        }
    }

    private void setRunning(boolean enabled) {
        synchronized (running) {
            running = enabled;
        }
    }


    /**
     * A thread is created only when the manager is not running and no worker exists; otherwise
     * only the log line runs.
     */
    public void start() {
        if (!isRunning()) {
            setRunning(true);
            if (commandThread == null) {
                commandThread = new Thread(commandRunnable, "BeaconCommandThread");
                commandThread.setPriority(Thread.MIN_PRIORITY);
                commandThread.start();
            }
        }
        Logger.Printer.verbose("BCBeaconCommandManager", "mBeaconCommandThread started timer with time interval %d milliseconds", 200L);
    }

    /**
     * Tears down the current connection first, then stops the worker, empties the queue and resets
     * the cancel flag.
     */
    public void stop() {
        //if we have a current clean up all our current connection state

        finishCommand(currentCommand);

        if (isRunning()) {
            setRunning(false);

            if (commandThread != null) {
                // The interrupt wakes the worker from its sleep, and the loop returns.
                commandThread.interrupt();
                commandThread = null;
            }
        }

        synchronized (queueLock) {
            commandQueue.clear();
        }

        currentCommand = null;
        clearCancel();
    }

    public void enqueue(BCBeaconCommand command) {
        this.enqueue(command, false);
    }

    /**
     * A command already in the queue is never added again; nonduplicate true skips only the
     * beacon-ID check in isDuplicate, which retries need because the retried command is still
     * current.
     */
    public void enqueue(BCBeaconCommand command, boolean nonduplicate) {
        synchronized (queueLock) {
            if (command != null && !commandQueue.contains(command)) {
                if (nonduplicate || !isDuplicate(command)) {
                    commandQueue.add(command);
                    Logger.Printer.verbose("BCBeaconCommandManager", "command added in queue.");
                }
            }
        }
    }

    /**
     * Compares beacon IDs with the current command and with every queued command; a null command
     * or beacon counts as a duplicate, so it can only be queued with nonduplicate true.
     */
    private boolean isDuplicate(BCBeaconCommand command) {
        if (command == null || command.beacon == null) {
            return true;
        }

        synchronized (commandLock) {
            if (currentCommand != null && currentCommand.beacon != null) {
                if (currentCommand.beacon.getBeaconID().equals(command.beacon.getBeaconID())) {
                    return true;
                }
            }
        }

        for (BCBeaconCommand currCommand : commandQueue) {
            if (currCommand != null && currCommand.beacon != null) {
                if (currCommand.beacon.getBeaconID().equals(command.beacon.getBeaconID())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns false, changing nothing, for a null command or when the current command has the same
     * label, compared ignoring case.
     */
    private boolean startCommand(BCBeaconCommand command) {
        if (command == null) {
            return false;
        }

        if (isCurrentAddress(command.getLabel())) {
            return false;
        }

        // The connection callbacks are set before the command becomes current and prepares, so
        // whatever it calls goes through this manager.
        command.setConnection(commandCallback);


        synchronized (commandLock) {
            currentCommand = command;
        }

        // Progress goes to 5 here, 15 in connectDevice and 18 when discovery starts.
        notifyProgress(command, 5, "Retrieving");

        command.prepareForConnection();

        Logger.Printer.verbose("BCBeaconCommandManager", "status btaddress : %s,bt_addata: %s,fw_addata: %s", command.beacon.getBluetoothAddress(),
                command.beacon.getBluetoothAddressFromValteNorAdData(),
                command.beacon.getFirmwareVersionFromValteNorAdData());

        return true;
    }

    /**
     * Passes the step to the command's callback with a fixed first value of 256; does nothing when
     * the command or its callback is null.
     */
    private void notifyProgress(BCBeaconCommand command, int status, String label) {
        if (command != null && command.getCallback() != null) {
            command.getCallback().onDidUpdateProgress(256, status, label);
        }
    }

    private boolean isCurrentAddress(String label) {
        // Reads currentCommand without commandLock and expects its label to be non-null.
        return currentCommand != null && currentCommand.getLabel().equalsIgnoreCase(label);
    }

    public boolean hasCurrentCommand() {
        synchronized (commandLock) {
            return currentCommand != null;
        }
    }

    public void cancel() {
        synchronized (cancelled) {
            cancelled = true;
        }
    }

    private void clearCancel() {
        synchronized (cancelled) {
            cancelled = false;
        }
    }

    private boolean isCancelled() {
        synchronized (cancelled) {
            return cancelled;
        }
    }


    /**
     * Called only from the worker thread: starts the queue head when idle, then applies a pending
     * cancel or a timeout to the current command.
     */
    private void processQueue() {

        // start the next queued command if there is no current command
        if (!hasCurrentCommand() && commandQueue.peek() != null) {
            BCBeaconCommand currCommand;
            synchronized (commandQueue) {
                // A command that startCommand rejects has already left the queue and is dropped.
                currCommand = commandQueue.poll();
            }
            startCommand(currCommand);
        }

        // process the commands state
        if (currentCommand != null) {
            BCBeaconCommand command = currentCommand;
            // cancel the command
            if (isCancelled()) {
                if (command.getCallback() != null) {
                    // Cancellation reports code -5 to the callback before finishCommand closes the
                    // connection.
                    BCError error = new BCError(-5, "Operation is cancelled by user.");
                    command.getCallback().onDidComplete(error);
                }
                finishCommand(command);
                clearCancel();
            } else if (command.checkTimeout()) {
                finishCommand(command);
            }
        } else {
            // A cancel requested while nothing is queued or running is discarded, so it cannot
            // cancel a later command.
            clearCancel();
        }
    }

    /**
     * Marks and clears the current command under commandLock, and also marks any non-null argument
     * finished; the gatt is then closed whether or not a command was current.
     */
    private void finishCommand(BCBeaconCommand command) {

        synchronized (commandLock) {
            if (currentCommand != null) {
                currentCommand.setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED);

                currentCommand = null;

                // if a command is passed our e.g. not cleared yet, also clear that
                if (command != null && command != currentCommand) {
                    command.setState(BCBeaconCommandState.BC_BEACON_COMMAND_STATE_FINISHED);
                }
            }
        }
        // Runs even with no current command, which is why the callbacks call finishCommand(null)
        // just to close the connection.
        if (gatt != null) {
            service = null;
            if (gatt != null) {
                gatt.disconnect();
            }
            if (gatt != null) {
                gatt.close();
            }
            gatt = null;
        }

    }
}
