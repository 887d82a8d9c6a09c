package com.valtenor.sdk;

import android.os.Parcelable;

/**
 * An application registered with the cloud API. The SDK's instances are BCAppInternal objects.
 */
public interface BCApp extends Parcelable {

    /**
     * @return The verification code of this application
     */
    public String getVerificationCode();

    /**
     * Copies all api fields from the provided application into this application.
     *
     * @param app An application, or null to copy nothing
     */
    public void copyApiPropertiesFromApp(BCApp app);

    /**
     * @param timeInterval time interval in milliseconds
     * @return true if this app was verified less than the provided time interval ago
     */
    public boolean wasVerifiedWithinTimeInterval(long timeInterval);
}
