/*
 * Runs beacon "lasso" detection and redemption as a singleton. It installs an in-range trigger
 * with the event manager for the registered custom-value keys. When that trigger fires for a new
 * beacon, it drops any earlier lasso, records the new one and installs a tap trigger limited to
 * that beacon's serial number and radius. On a tap, the registered callback approves the request
 * and supplies a string map, which is packed into a length-prefixed record packet with a SHA-256
 * digest and sent to the beacon; the reply is parsed back into a name-to-value map for the
 * callback. The lasso map, key set, enabled flag and redeeming flag are shared by the public
 * methods, the event callback and the exit-monitor listener, and triggers are installed only after
 * initialization and only while enabled with at least one key.
 */
package com.valtenor.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BCLassoManager {

    private static final String TAG = "BCLassoManager";

    /**
     * Event identifiers used both to register each trigger and to tell the two kinds of triggered
     * event apart in onTriggeredEvent.
     */
    private static final String triggerInRangeLasso = "triggerInRangeLasso";
    private static final String triggerTapLasso = "triggerTapLasso";
    /**
     * Its bytes are XORed, repeating, over the outgoing packet before hashing; see
     * BCKLassoPacketData.
     */
    private static final String SHARED_SECRET_KEY = "SHARED_SECRET_KEY";
    /**
     * Size of the digest record's payload, counted into the packet length byte before the digest
     * itself is computed.
     */
    private static final byte CC_SHA256_DIGEST_LENGTH = 32;

    private boolean isEnabled;
    /**
     * Set while a tap request is in flight; while true, new lassos are not entered and further tap
     * events are ignored.
     */
    private boolean isRedeeming;

    /**
     * Becomes true in initLassoManager; until then mEventMgr is unset and trigger setup returns
     * early.
     */
    private volatile Boolean isInitialized = false;

    /**
     * Registered with the exit monitor in initLassoManager, so beacons it reports as exited drop
     * their lassos and produce didExitLasso calls.
     */
    private StringListCallback mExitMonitorCallback = new StringListCallback() {
        @Override
        public void onResult(final List<String> serialNumbers) {
            exitLassoForSerialNumbers(serialNumbers);
        }
    };

    /**
     * Lassos keyed by beacon serial number; the in-range branch exits all existing entries before
     * adding one, so it holds at most one lasso after that branch runs.
     */
    private Map<String, BCLasso> mLassoMapForSerialNumber;
    private Set<String> mLassoRegisterKeySet;
    private BCEventManager mEventMgr;
    /**
     * Held weakly, so the callback can be collected if the caller keeps no strong reference; every
     * use re-reads it and checks for null.
     */
    private WeakReference<BCLassoManagerCallback> mLassoManagerCallback = new WeakReference<BCLassoManagerCallback>(null);

    private BCEventManagerCallback mEventManagerCallback = new BCEventManagerCallback() {
        @Override
        public void onTriggeredEvent(final BCTriggeredEvent bcTriggeredEvent) {
            // Only the first beacon of the filtered micro-location is used; the in-range trigger's
            // closest-beacon filter is what makes it the nearest one.
            final BCBeaconInternal beacon = (BCBeaconInternal)bcTriggeredEvent.getFilteredMicroLocation().getBeacons().get(0);
            if (beacon == null) { return; }

            final BCLasso lasso = new BCLasso(beacon);

            // check for trigger
            if (triggerInRangeLasso.equals(bcTriggeredEvent.getEvent().getEventIdentifier())) {
                // Locks the same monitor as exitLassoForSerialNumbers, which this block calls
                // re-entrantly, so entry, exit and the map update are not interleaved with the
                // exit monitor.
                synchronized (mLassoMapForSerialNumber) {
                    final BCLassoManagerCallback callback = mLassoManagerCallback.get();

                    // A beacon already lassoed only gets didRangeLasso, and no new lasso can start
                    // while a redemption is in progress.
                    if (!mLassoMapForSerialNumber.containsKey(beacon.getSerialNumber()) && !isRedeeming) {
                        // Passes a snapshot of the current keys, so every existing lasso gets
                        // didExitLasso before the new one replaces it.
                        exitLassoForSerialNumbers(new ArrayList<String>(mLassoMapForSerialNumber.keySet()));

                        mLassoMapForSerialNumber.put(beacon.getSerialNumber(), lasso);

                        if (callback != null) {
                            callback.didEnterLasso(lasso);
                        }
                        // Moves the tap trigger to this beacon; only the newest lasso can be
                        // redeemed.
                        setupRedemptionEventFilterForLasso(lasso);
                    }

                    // Called on every in-range event, including the first one, right after
                    // didEnterLasso.
                    if (callback != null) {
                        callback.didRangeLasso(lasso);
                    }
                }
            } else { // triggerTapLasso
                // Any non-in-range event is dropped while a request is pending, even before its
                // identifier is checked.
                if (isRedeeming) {
                    return;
                }

                if (triggerTapLasso.equals(bcTriggeredEvent.getEvent().getEventIdentifier())) {
                    // Set before asking the callback, so a second tap arriving during the request
                    // is ignored.
                    isRedeeming = true;

                    final BCLassoManagerCallback callback = mLassoManagerCallback.get();

                    // first confirm with the listener if we should proceed
                    boolean shouldBeginRequest = (callback != null) ? callback.shouldBeginRedemptionRequest(lasso) : true;

                    if (shouldBeginRequest) {
                        // get the command to tap
                        Map<String, String> map = null;
                        if (callback != null) {
                            map = callback.getMappingForLasso(lasso);
                        }

                        // An absent or empty mapping ends the flow; the flag is cleared so a later
                        // tap can try again.
                        if (map == null || map.size() < 1) {
                            isRedeeming = false;
                            return;
                        }

                        ByteBuffer arg = BCKLassoPacketData(map);
                        Logger.Printer.verbose(TAG, "tap command initialized.");

                        beacon.requestDataForLasso(Arrays.asList(new ByteBuffer[] {arg}), new BCBeaconCommandCallback() {
                            @Override
                            public void onDidUpdateStatus() {
                            }

                            @Override
                            public void onDidUpdateProgress(int requestType, int percentComplete, String message) {
                                Logger.Printer.verbose(TAG, "type: %d progress: %d %s", requestType, percentComplete, message);
                            }

                            @Override
                            public void onDidComplete(BCError error) {
                                // Only reports if onDidResponseData has not already cleared the
                                // flag, so a request that returned data does not also get an
                                // error-style report here.
                                if (isRedeeming) {
                                    isRedeeming = false;

                                    BCLassoManagerCallback callback = mLassoManagerCallback.get();
                                    if (callback != null) {
                                        callback.didLassoResponse(lasso, null, error);
                                    }
                                }
                            }

                            @Override
                            public void onDidResponseData(final List<ByteBuffer> list) {
                                // Clears the flag before reporting, which makes a following
                                // onDidComplete a no-op.
                                isRedeeming = false;

                                // With no data returned, the callback still gets an empty map
                                // rather than null.
                                Map<String, Object> params = new HashMap<String, Object>();
                                if (list != null && list.size() > 0) {
                                    ByteBuffer result = list.get(0);
                                    params = BCKLassoParseData(result);
                                }

                                BCLassoManagerCallback callback = mLassoManagerCallback.get();
                                if (callback != null) {
                                    callback.didLassoResponse(lasso, params, null);
                                }
                            }
                        });
                    } else {
                        isRedeeming = false;
                    }
                }
            }
        }
    };

    private IValteNorSDKServiceCallback mValteNorSDKServiceCallback = new IValteNorSDKServiceCallback() {
        @Override
        public void onDidStartService() {
            Logger.Printer.verbose(TAG, "onDidStartService");

            // Each service start repeats initialization and, if enabled, reinstalls the in-range
            // trigger on the new components.
            initLassoManager();
            setupRegisterEventFilters();
        }
        @Override
        public void onScanStart(final String sessionId, final long when) { }
        @Override
        public void onScanStop(final String sessionId, final long when) { }
        @Override
        public void onScanResult(final String sessionId) { }
        @Override
        public void onDidFailWithError(BCError error) { }
        @Override
        public void onDidStopService() { }
    };

    //----------------------
    // constructors/factories
    //----------------------

    private BCLassoManager() {
        // A concurrent map and a synchronized set, because the event callback, the exit monitor
        // and public callers all touch them.
        mLassoMapForSerialNumber = new ConcurrentHashMap<String, BCLasso>();
        mLassoRegisterKeySet = Collections.synchronizedSet(new HashSet<String>());

        // Initializes now only if the service is already running; otherwise onDidStartService does
        // it later.
        if (ValteNorSDKService.getServiceContext() != null) {
            initLassoManager();
        }
        // Register the callback to Service: each service start brings new components to set up
        ValteNorSDKService.registerServiceCallback(getClass().getName(), mValteNorSDKServiceCallback);
    }

    private void initLassoManager() {
        mEventMgr = BCEventManager.getInstance();

        // Registered under the class name, so repeated initialization registers under the same
        // name.
        ServiceLocator.getInstance().getExitMonitor().addListener(getClass().getName(), mExitMonitorCallback);

        synchronized (isInitialized) {
            isInitialized = true;
        }
    }

    /**
     * Instance holder singleton pattern.
     */
    private static class InstanceHolder {
        static final BCLassoManager instance = new BCLassoManager();
    }

    //----------------
    // public methods
    //----------------

    public static BCLassoManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Replaces any earlier callback; only one callback is held at a time.
     */
    public void registerLassoManagerCallback(BCLassoManagerCallback callback) {
        mLassoManagerCallback = new WeakReference<BCLassoManagerCallback>(callback);
    }

    /**
     * Keys are set-backed, so duplicates are ignored; when enabled, the in-range trigger is
     * rebuilt at once with the new set.
     */
    public void addLassoKeys(List<String> keys) {
        synchronized (mLassoRegisterKeySet) {
            mLassoRegisterKeySet.addAll(keys);
        }

        if (isEnabled) {
            setupRegisterEventFilters();
        }
    }

    /**
     * Removing every key leaves the in-range trigger unregistered on the next rebuild, since
     * setupRegisterEventFilters removes it before finding the set empty.
     */
    public void removeLassoKeys(List<String> keys) {
        synchronized (mLassoRegisterKeySet) {
            for (String key : keys) {
                mLassoRegisterKeySet.remove(key);
            }
        }

        if (isEnabled) {
            setupRegisterEventFilters();
        }
    }

    /**
     * Enabling installs triggers only on a change from disabled and only with at least one key;
     * disabling drops all lassos and both triggers. The flag is stored in every case.
     */
    public void setEnabled(boolean enabled) {
        int registerNum = 0;

        synchronized (mLassoRegisterKeySet) {
            registerNum = mLassoRegisterKeySet.size();
        }

        if (enabled && !isEnabled && registerNum > 0) {
            // Set before the setup call because setupRegisterEventFilters returns early while
            // disabled.
            isEnabled = enabled;
            setupRegisterEventFilters();
        } else if (!enabled) {
            mLassoMapForSerialNumber.clear();
            // mEventMgr is only assigned during initialization, so the triggers are removed only
            // after that has run.
            synchronized (isInitialized) {
                if (isInitialized) {
                    mEventMgr.removeMonitoredEvent(triggerTapLasso);
                    mEventMgr.removeMonitoredEvent(triggerInRangeLasso);
                }
            }
        }

        isEnabled = enabled;
    }

    //-----------------
    // private methods
    //-----------------

    private void setupRegisterEventFilters() {
        if (!isEnabled) {
            return;
        }
        if (!isInitialized) {
            return;
        }

        // Removing first means each call replaces the previous in-range trigger instead of adding
        // a second one.
        mEventMgr.removeMonitoredEvent(triggerInRangeLasso);

        List<String> customValueKeys;
        synchronized (mLassoRegisterKeySet) {
            customValueKeys = new ArrayList<String>(mLassoRegisterKeySet);
        }

        if (customValueKeys.size() == 0) {
            Logger.Printer.verbose(TAG, "mLassoRegisterKeySet is empty.");
            return;
        }

        List<IBCEventFilter> filters = new ArrayList<IBCEventFilter>();

        // register Event
        IBCEventFilter eventRegisterKeyValueFilter = BCEventFilter.filterByCustomValuesWithKeys(customValueKeys);

        filters.add(eventRegisterKeyValueFilter);

        // apply smoothed accuracy
        IBCEventFilter smoothedAccuracyFilter = BCEventFilter.filterApplySmoothedAccuracyOverTimeInterval(5000L);

        filters.add(smoothedAccuracyFilter);

        // filter by closest one
        IBCEventFilter closestBeaconFilter = BCEventFilter.filterByClosestBeacon();

        filters.add(closestBeaconFilter);

        // create Trigger
        BCTrigger triggerInRange = new BCTrigger(triggerInRangeLasso, filters);
        // Fires repeatedly rather than once, which is what drives the didRangeLasso calls.
        triggerInRange.setRepeatCount(Integer.MAX_VALUE);
        mEventMgr.monitorEventWithTrigger(triggerInRange, mEventManagerCallback);

        Logger.Printer.verbose(TAG, "triggerInRangeLasso is setup");
    }

    private void setupRedemptionEventFilterForLasso(BCLasso lasso) {
        if (lasso == null) {
            return;
        }

        final String lassoSerialNumber = lasso.getBeacon().getSerialNumber();

        // Replaces the tap trigger of any earlier lasso.
        mEventMgr.removeMonitoredEvent(triggerTapLasso);

        List<IBCEventFilter> filters = new ArrayList<IBCEventFilter>();

        IBCEventFilter serialNumberFilter;

        serialNumberFilter = BCEventFilter.filterByPredicate(new BCPredicate() {
            @Override
            public boolean apply(Object filterObject) {
                BCBeacon beacon = (BCBeacon) filterObject;
                String hexSerialNumber = beacon.getSerialNumber();

                // Matches by exact serial-number equality with the lasso's beacon; beacons without
                // a serial never match.
                return (hexSerialNumber != null && hexSerialNumber.equals(lassoSerialNumber));
            }
        });

        filters.add(serialNumberFilter);

        double radius = (lasso != null && lasso.getBeacon() != null) ? lasso.getRadius() : 0.10;

        // Accuracy Range Filter
        IBCEventFilter accuracyRangeFilter = BCEventFilter.filterByAccuracyRangeFrom(0.0, radius);
        filters.add(accuracyRangeFilter);

        BCTrigger triggerTapLasso = new BCTrigger(BCLassoManager.triggerTapLasso, filters);
        triggerTapLasso.setRepeatCount(Integer.MAX_VALUE);
        mEventMgr.monitorEventWithTrigger(triggerTapLasso, mEventManagerCallback);

        Logger.Printer.verbose(TAG, "triggerTapLasso is setup");
    }

    /**
     * Reads a packet of the form length byte, function byte, then records of [record length, type
     * id, payload], where the record length counts the type id plus the payload; for example, an
     * amount record is 5, 0x22 and 4 bytes.
     */
    private Map<String, Object> BCKLassoParseData(ByteBuffer data) {
        Map<String, Object> params = new HashMap<String, Object>();

        byte[] arr = data.array();

        // Fewer than two bytes gives an empty map, without even a DataType entry.
        if (arr.length < 2) {
            return params;
        }

        // idx always points at the last consumed byte
        int idx = 0;
        int len = arr[idx] & 0xFF;

        byte function = arr[++idx];

        String propertyName;
        int propertyLen;
        byte propertyDataId;
        Object propertyData;

        params.put("DataType", function);

        // Stops when the next index reaches the declared length, or earlier when a record header
        // or payload would run past the array.
        while (idx + 1 < len) {
            if (idx + 2 >= arr.length) {
                break;
            }

            propertyLen = arr[++idx] & 0xFF;  // property length

            propertyDataId = arr[++idx];

            int propertyDataLen = propertyLen - 1;
            if (propertyDataLen < 0 || idx + 1 + propertyDataLen > arr.length) {
                break;
            }

            propertyName = BCKLassoValueTypeKeyForEnum(propertyDataId);
            // For a record whose length byte sits at index 2 with length 5, the payload starts at
            // index 4 and has 4 bytes.
            propertyData = BCKDecodeDataForValueType(propertyDataId, data, ++idx, propertyLen - 1);

            if (!StringUtils.isBlank(propertyName)) {
                params.put(propertyName, propertyData);
            }

            // idx then ends on the last payload byte (index 7 in that example), so the next loop
            // reads the following record's length at index 8.
            idx += (propertyLen - 2);

        }

        return params;
    }

    private Object BCKDecodeDataForValueType(byte valueType, ByteBuffer data, int offset, int length) {
        // The amount and device time are read as 4-byte ints in the buffer's current byte order;
        // if fewer than 4 bytes remain, they fall through to the raw copy at the end.
        if (valueType == BCLasso.LassoValueType.LASSO_VALUE_TYPE_AMOUNT.getByteValue() && offset + 4 <= data.limit()) {
            return data.getInt(offset);
        } else if (valueType == BCLasso.LassoValueType.LASSO_VALUE_TYPE_DEVICE_TIME.getByteValue() && offset + 4 <= data.limit()) {
            int timeSeconds = data.getInt(offset);

            // The value is seconds since the epoch, widened to long before the multiply so the
            // millisecond value cannot overflow an int.
            return new Date(((long) timeSeconds) * 1000L);
        } else if (valueType == BCLasso.LassoValueType.LASSO_VALUE_TYPE_OFFER_ID.getByteValue() ||
                valueType == BCLasso.LassoValueType.LASSO_VALUE_TYPE_REFERENCE_ID.getByteValue() ||
                valueType == BCLasso.LassoValueType.LASSO_VALUE_TYPE_CODE.getByteValue() ||
                valueType == BCLasso.LassoValueType.LASSO_VALUE_TYPE_RESPONSE_CODE.getByteValue() ||
                valueType == BCLasso.LassoValueType.LASSO_VALUE_TYPE_MESSAGE.getByteValue()) {

            byte[] array = data.array();
            return new String(array, offset, length, Charset.forName("US-ASCII"));
        }

        // Type ids with no decoding of their own come back as a ByteBuffer over a copy of the
        // payload bytes.
        byte[] newArray = new byte[length];

        System.arraycopy(data.array(), offset, newArray, 0, length);
        return ByteBuffer.wrap(newArray);
    }

    /**
     * Unknown ids are logged and return null, so the parser stores nothing for them.
     */
    private String BCKLassoValueTypeKeyForEnum(byte enumType) {
        switch (enumType) {
            case 0x20:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_DEVICE_ID.getName();
            case 0x21:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_TRANSACTION.getName();
            case 0x22:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_AMOUNT.getName();
            case 0x23:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_CODE.getName();
            case 0x24:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_OFFER_ID.getName();
            case 0x25:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_DEVICE_TIME.getName();
            case 0x26:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_REFERENCE_ID.getName();
            case 0x27:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_AUX_DATA.getName();
            case 0x28:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_ACCOUNT_HOLDER_UID.getName();
            case 0x29:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_DIGEST.getName();
            case 0x2a:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_RESPONSE_CODE.getName();
            case 0x2b:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_MESSAGE.getName();
            case 0x4:
                return BCLasso.LassoValueType.LASSO_VALUE_TYPE_FUNCTION.getName();

            default:
                Logger.Printer.verbose(TAG, "Unknown Lasso Value Type(id:%d)", enumType);
                break;
        }

        return null;
    }

    /**
     * Builds records of [length, type id, value], each length counting the type id plus the value.
     * Order: amount, transaction, code, offer id, reference id, then the fixed redeem function and
     * the device time, and finally a digest record. For Amount "100" with Transaction "Discount",
     * the body is 6+3+3+6=18 bytes, the length byte is 18+32+2+1=53, and the whole packet is
     * 2+18+34=54 bytes.
     */
    private ByteBuffer BCKLassoPacketData(Map<String, String> data) {
        if (data == null) {
            return null;
        }

        ByteArrayOutputStream dataBody = new ByteArrayOutputStream();

        // Amount;
        String lassoAmount = data.get("Amount");

        if (!StringUtils.isBlank(lassoAmount)) {
            try {
                // A non-numeric amount throws here and is caught, so the amount record is left out
                // and packing continues.
                int value = Integer.parseInt(lassoAmount);

                byte[] amountHeader = {5, BCLasso.LassoValueType.LASSO_VALUE_TYPE_AMOUNT.getByteValue()};

                ByteBuffer buffer = ByteBuffer.allocate(4);
                // Little-endian, so an amount of 100 is written as 100, 0, 0, 0.
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                buffer.putInt(value);

                dataBody.write(amountHeader);
                dataBody.write(buffer.array());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Transaction Type
        String trxType = data.get("Transaction");

        if (!StringUtils.isBlank(trxType)) {
            BCLasso.LassoTransactionType trxValue = BCKLassoTransactionTypeForKey(trxType);
            byte[] trx = {2, BCLasso.LassoValueType.LASSO_VALUE_TYPE_TRANSACTION.getByteValue(), (byte) trxValue.getValue()};

            try {
                dataBody.write(trx);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The code record is only sent when the transaction type is exactly "Code".
        if (!StringUtils.isBlank(trxType) &&
                trxType.equals("Code")) {

            String lassoCode = data.get("Code");

            if (!StringUtils.isBlank(lassoCode)) {
                byte[] codeValue = lassoCode.getBytes(Charset.forName("US-ASCII"));
                // The length byte counts the type id, so a 6-character code gets length 7.
                byte codeLen = (byte) (codeValue.length + 1);

                byte[] lassoCodeHeader = {codeLen, BCLasso.LassoValueType.LASSO_VALUE_TYPE_CODE.getByteValue()};

                try {
                    dataBody.write(lassoCodeHeader);
                    dataBody.write(codeValue);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        String offerId = data.get("OfferId");

        if (!StringUtils.isBlank(offerId)) {
            byte[] offerValue = offerId.getBytes(Charset.forName("US-ASCII"));
            byte offerLen = (byte) (offerValue.length + 1);

            byte[] lassoOfferHeader = {offerLen, BCLasso.LassoValueType.LASSO_VALUE_TYPE_OFFER_ID.getByteValue()};

            try {
                dataBody.write(lassoOfferHeader);
                dataBody.write(offerValue);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        String referenceId = data.get("ReferenceId");

        if (!StringUtils.isBlank(referenceId)) {
            byte[] referenceValue = referenceId.getBytes(Charset.forName("US-ASCII"));
            byte referenceLen = (byte) (referenceValue.length + 1);

            byte[] lassoReferenceHeader = {referenceLen, BCLasso.LassoValueType.LASSO_VALUE_TYPE_REFERENCE_ID.getByteValue()};

            try {
                dataBody.write(lassoReferenceHeader);
                dataBody.write(referenceValue);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // Function;
        byte[] functionHeader = {2, BCLasso.LassoValueType.LASSO_VALUE_TYPE_FUNCTION.getByteValue(), BCLasso.LassoFunctionType.LASSO_FUNCTION_TYPE_REDEEM.getByteValue()};

        try {
            dataBody.write(functionHeader);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Device Time
        byte[] deviceTimeHeader = {5, BCLasso.LassoValueType.LASSO_VALUE_TYPE_DEVICE_TIME.getByteValue()};

        // Seconds since the epoch must fit in a signed 32-bit int; otherwise the whole packing
        // fails with a RuntimeException.
        long second = System.currentTimeMillis() / 1000L;

        if (second > Integer.MAX_VALUE) {
            throw new RuntimeException("second value is greater than 32 bits");
        }

        try {
            ByteBuffer timeBuffer = ByteBuffer.allocate(4);
            timeBuffer.order(ByteOrder.LITTLE_ENDIAN);
            timeBuffer.putInt((int) second);

            dataBody.write(deviceTimeHeader);
            dataBody.write(timeBuffer.array());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Lasso eof Header
        byte lassoLen = (byte) (dataBody.size() + CC_SHA256_DIGEST_LENGTH + 2 + 1);

        byte[] dataHeader = {lassoLen, 1};

        ByteArrayOutputStream returnData = new ByteArrayOutputStream();

        try {
            returnData.write(dataHeader);
            returnData.write(dataBody.toByteArray());

            Logger.Printer.verbose(TAG, "data body size:%d, len:%d, retdata size:%d", dataBody.size(), dataBody.toByteArray().length, returnData.size());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // SHA digest
        byte[] sharedSecret = SHARED_SECRET_KEY.getBytes(Charset.forName("US-ASCII"));

        // calculating sha256 hash
        byte[] dataArray = returnData.toByteArray();
        int secretLen = sharedSecret.length;

        ByteArrayOutputStream dataToSend = new ByteArrayOutputStream();

        // Each header and body byte is XORed with the secret byte at the same index modulo the
        // secret's length; these mixed bytes are only hashed, never sent.
        for (int i = 0; i < returnData.size(); i++) {
            byte data1 = dataArray[i];
            byte data2 = sharedSecret[i % secretLen];
            byte xor = (byte) (data1 ^ data2);

            dataToSend.write(xor);
        }

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bytehash = md.digest(dataToSend.toByteArray());

            Logger.Printer.verbose(TAG, "SHA-256: %s", new String(bytehash));

            // Appended after the plain header and body, with length 33 for the 32-byte SHA-256
            // value plus its type id.
            byte[] sha256Header = {(byte) (bytehash.length + 1), BCLasso.LassoValueType.LASSO_VALUE_TYPE_DIGEST.getByteValue()};
            returnData.write(sha256Header);
            returnData.write(bytehash);
        } catch (NoSuchAlgorithmException necaExp) {
            necaExp.printStackTrace();
        } catch (IOException ioExp) {
            ioExp.printStackTrace();
        }

        Logger.Printer.verbose(TAG, "return data len:%d", returnData.toByteArray().length);

        return ByteBuffer.wrap(returnData.toByteArray());
    }

    /**
     * Matching is exact and case-sensitive; blank or unrecognised keys give the UNKNOWN type.
     */
    private BCLasso.LassoTransactionType BCKLassoTransactionTypeForKey(String key) {
        if (StringUtils.isBlank(key)) {
            return BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_UNKNOWN;
        }

        if (key.equals("Discount")) {
            return BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_DISCOUNT;
        } else if (key.equals("Value")) {
            return BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_VALUE;
        } else if (key.equals("Code")) {
            return BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_CODE;
        }

        return BCLasso.LassoTransactionType.LASSO_TRANSACTION_TYPE_UNKNOWN;
    }

    /**
     * Matching lassos are collected first and removed after the loop, so the map is not modified
     * while its values are iterated; each match triggers didExitLasso once.
     */
    private void exitLassoForSerialNumbers(List<String> serialNumbers) {
        synchronized (mLassoMapForSerialNumber) {
            List<String> removedLassoSerialNumbers = new ArrayList<String>();

            for (BCLasso lasso : mLassoMapForSerialNumber.values()) {
                if (serialNumbers.contains(lasso.getBeacon().getSerialNumber())) {
                    removedLassoSerialNumbers.add(lasso.getBeacon().getSerialNumber());

                    BCLassoManagerCallback callback = mLassoManagerCallback.get();
                    if (callback != null) {
                        callback.didExitLasso(lasso);
                    }
                }
            }

            for (String serialNumber : removedLassoSerialNumbers) {
                mLassoMapForSerialNumber.remove(serialNumber);
            }
        }
    }

    //----------------------
    // inner enum/consts/etc
    //----------------------

    public enum LassoDataType {
        LASSO_DATA_TYPE_ASCII(1),
        LASSO_DATA_TYPE_INTEGER(2),
        LASSO_DATA_TYPE_DATA(3),
        LASSO_DATA_TYPE_DATE(4),
        ;
        /**
         * Stored by the constructor; the enum has no accessor for it.
         */
        private int mValue = 0;

        private LassoDataType(int value) {
            mValue = value;
        }
    }
}
