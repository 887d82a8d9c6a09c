/*
 * Defines the key names and numeric codes used for lasso values, transaction types and function
 * types. It also wraps a beacon to read that beacon's redemption radius from its custom values.
 * Each LassoValueType pairs a code, exposed as a byte, with one of the key strings declared above.
 * The constructor looks up the radius once, and getRadius returns the result.
 */
package com.valtenor.sdk;

public class BCLasso {

    public static final String BCK_LASSO_CUSTOM_VALUE_REDEMPTION_RADIUS_KEY = "LassoRedemptionRadius";

    public static final String BCK_LASSO_VALUE_TYPE_DEVICE_ID_KEY = "DeviceId";
    public static final String BCK_LASSO_VALUE_TYPE_TRANSACTION_KEY = "Transaction";
    public static final String BCK_LASSO_VALUE_TYPE_AMOUNT_KEY = "Amount";
    public static final String BCK_LASSO_VALUE_TYPE_CODE_KEY = "Code";
    public static final String BCK_LASSO_VALUE_TYPE_OFFER_ID_KEY = "OfferId";
    public static final String BCK_LASSO_VALUE_TYPE_DEVICE_TIME_KEY = "DeviceTime";
    public static final String BCK_LASSO_VALUE_TYPE_REFERENCE_ID_KEY = "ReferenceId";
    public static final String BCK_LASSO_VALUE_TYPE_AUX_DATA_KEY = "AuxData";
    public static final String BCK_LASSO_VALUE_TYPE_ACCOUNT_UID_KEY = "AccountHolderUID";
    public static final String BCK_LASSO_VALUE_TYPE_DIGEST_KEY = "Digest";
    public static final String BCK_LASSO_VALUE_TYPE_FUNCTION_KEY = "Function";
    public static final String BCK_LASSO_VALUE_TYPE_RESPONSE_CODE_KEY = "ResponseCode";
    public static final String BCK_LASSO_VALUE_TYPE_MESSAGE_KEY = "Message";

    public static final String BCK_OFFER_TRANSACTION_TYPE_VALUE_KEY = "Value";
    public static final String BCK_OFFER_TRANSACTION_TYPE_DISCOUNT_KEY = "Discount";
    public static final String BCK_OFFER_TRANSACTION_TYPE_CODE_KEY = "Code";

    public static final String BCK_LASSO_RESPONSE_CODE_APPROVED = "00";

    /**
     * Each constant's code is stored as an int and narrowed by getByteValue. Every code shown lies
     * between 0x04 and 0x2B, so the cast to byte keeps its value.
     */
    public enum LassoValueType {
        LASSO_VALUE_TYPE_DEVICE_ID(0x20,BCK_LASSO_VALUE_TYPE_DEVICE_ID_KEY),
        LASSO_VALUE_TYPE_TRANSACTION(0x21,BCK_LASSO_VALUE_TYPE_TRANSACTION_KEY),
        LASSO_VALUE_TYPE_AMOUNT(0x22, BCK_LASSO_VALUE_TYPE_AMOUNT_KEY),
        LASSO_VALUE_TYPE_CODE(0x23, BCK_LASSO_VALUE_TYPE_CODE_KEY),
        LASSO_VALUE_TYPE_OFFER_ID(0x24,BCK_LASSO_VALUE_TYPE_OFFER_ID_KEY),
        LASSO_VALUE_TYPE_DEVICE_TIME(0x25,BCK_LASSO_VALUE_TYPE_DEVICE_TIME_KEY),
        LASSO_VALUE_TYPE_REFERENCE_ID(0x26,BCK_LASSO_VALUE_TYPE_REFERENCE_ID_KEY),
        LASSO_VALUE_TYPE_AUX_DATA(0x27,BCK_LASSO_VALUE_TYPE_AUX_DATA_KEY),
        LASSO_VALUE_TYPE_ACCOUNT_HOLDER_UID(0x28,BCK_LASSO_VALUE_TYPE_ACCOUNT_UID_KEY),
        LASSO_VALUE_TYPE_DIGEST(0x29,BCK_LASSO_VALUE_TYPE_DIGEST_KEY),
        LASSO_VALUE_TYPE_RESPONSE_CODE(0x2A,BCK_LASSO_VALUE_TYPE_RESPONSE_CODE_KEY),
        LASSO_VALUE_TYPE_MESSAGE(0x2B,BCK_LASSO_VALUE_TYPE_MESSAGE_KEY),
        LASSO_VALUE_TYPE_FUNCTION(0x04,BCK_LASSO_VALUE_TYPE_FUNCTION_KEY);

        private int mValue = 0;
        private String mKey = null;

        public byte getByteValue() {
            return (byte) mValue;
        }

        /**
         * Returns the matching key string, such as "Amount" for LASSO_VALUE_TYPE_AMOUNT. This is
         * the same constant as BCK_LASSO_VALUE_TYPE_AMOUNT_KEY.
         */
        public String getName() {
            return mKey;
        }

        private LassoValueType(int value,String key) {
            mValue = value;
            mKey = key;
        }// ~LassoValueType
    }// ~LassoValueType

    /**
     * Codes run from 0 for unknown to 3 for code. The value, discount and code entries parallel
     * the BCK_OFFER_TRANSACTION_TYPE string keys.
     */
    public enum LassoTransactionType {
        LASSO_TRANSACTION_TYPE_UNKNOWN(0),
        LASSO_TRANSACTION_TYPE_VALUE(1),
        LASSO_TRANSACTION_TYPE_DISCOUNT(2),
        LASSO_TRANSACTION_TYPE_CODE(3);

        private int mValue = 0;

        public int getValue() {
            return mValue;
        }

        private LassoTransactionType(int value) {
            mValue = value;
        }
    }// ~LassoTransactionType

    /**
     * Both codes are small positive ints, so getValue and getByteValue return the same number in
     * different widths.
     */
    public enum LassoFunctionType {
        LASSO_FUNCTION_TYPE_REDEEM(1),
        LASSO_FUNCTION_TYPE_QUERY(2);

        private int mValue = 0;

        public int getValue() {
            return mValue;
        }

        public byte getByteValue() {
            return (byte)mValue;
        }

        private LassoFunctionType(int value) {
            mValue = value;
        }// ~LassoFunctionType
    }// ~LassoFunctionType

    public static final byte LASSO_DATA_TYPE_ALPHA = 1;

    private static final String TAG = "BCLasso";
    private static final double DEFAULT_REDEMPTION_RADIUS = 0.25d;

    private BCBeaconInternal mBeacon;

    /**
     * Boxed so that getRadius can detect an unset value and fall back to the default.
     */
    private Double mRedemptionRadius;

    /**
     * The beacon is cast to BCBeaconInternal, so a beacon of any other implementation throws
     * ClassCastException here. A null beacon passes the cast and leaves the radius at its default.
     */
    public BCLasso(BCBeacon beacon) {
        super();
        mBeacon = (BCBeaconInternal)beacon;
        setupPropertiesFromCustomValues();
    }

    public BCBeacon getBeacon() {
        return mBeacon;
    }

    protected void setupPropertiesFromCustomValues() {
        // The default is set before anything else, so every early exit and every failed parse
        // leaves a radius of 0.25.
        mRedemptionRadius = DEFAULT_REDEMPTION_RADIUS;

        if(mBeacon == null) {
            return;
        }

        // Only the first custom value whose key is LassoRedemptionRadius counts, because the loop
        // breaks after it whether or not parsing succeeds. For example, "0.5" yields 0.5, while
        // "abc" throws NumberFormatException, which is caught and leaves 0.25.
        for(BCCustomValue customValue : mBeacon.getCustomValues()) {
            if(BCK_LASSO_CUSTOM_VALUE_REDEMPTION_RADIUS_KEY.equals(customValue.getKey())) {
                try {
                    mRedemptionRadius = Double.valueOf(customValue.getValue());
                } catch (NumberFormatException e) {
                    Logger.Printer.verbose(TAG,"custom value %s is not a valid Double value, use 0.1 by default.",BCK_LASSO_CUSTOM_VALUE_REDEMPTION_RADIUS_KEY);
                }
                break;
            }// ~if
        }// ~for
    }// ~setupPropertiesFromCustomValues

    public double getRadius() {
        // Replaces a null radius with the default on read. This covers the case where
        // setupPropertiesFromCustomValues is overridden and leaves the field unset, so the
        // unboxing on return never sees null.
        if(mRedemptionRadius == null) {
            mRedemptionRadius = DEFAULT_REDEMPTION_RADIUS;
        }

        return mRedemptionRadius;
    }// ~getRadius
}// ~BCLasso
