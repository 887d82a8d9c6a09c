package com.valtenor.sdk;

import java.util.Map;

/**
 * An error expected within the process of operating the API.
 * <p>
 * Errors can contain any of the following:
 * <ul>
 * <li>Status code: a number indicating the type of the error.
 * <li>Message: human readable message describing the error.
 * </ul>
 */
public class BCError {

    /**
     * A plain value holder, neither Parcelable nor Throwable. Every field can be changed through
     * its setter.
     */
    private int mStatusCode;
    private String mMessage;
    /**
     * Left null by the two-argument constructor, so callers must allow for a missing map.
     */
    private Map<String, String> mUserInfo;

    /**
     * A number indicating the type of the error.
     *
     * @return The value representing the error status code.
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Set the error status code.
     * @param statusCode    A number representing the code.
     */
    public void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }

    /**
     * Human readable message describing the error.
     *
     * @return The string message of the error.
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * Set the human readable message describing the error.
     * @param message   The description of the error.
     */
    public void setMessage(String message) {
        mMessage = message;
    }

    /**
     * Additional error details.
     *
     * @return The user info of this error.
     */
    public Map<String, String> getUserInfo() {
        return mUserInfo;
    }

    /**
     * Set the additional error details.
     *
     * @param userInfo  The user info of this error.
     */
    public void setUserInfo(Map<String, String> userInfo) {
        // The map is stored as given, not copied, so later changes to the caller's map show
        // through here.
        mUserInfo = userInfo;
    }

    /**
     * Construct an error with the specified status code and message.
     *
     * @param statusCode    The status code to be set.
     * @param message       The message to be set.
     */
    public BCError(int statusCode, String message) {
        mStatusCode = statusCode;
        mMessage = message;
    }

    /**
     * Construct an error with the specified status code, message and user info.
     *
     * @param statusCode    The status code to be set.
     * @param message       The message to be set.
     * @param userInfo      The user info to be set.
     */
    public BCError(int statusCode, String message, Map<String, String> userInfo) {
        mStatusCode = statusCode;
        mMessage = message;
        mUserInfo = userInfo;
    }

    @Override
    public String toString() {
        // Example: status code 5 with message "x" gives "5: x". A null message prints as "null",
        // and user info is never included.
        return mStatusCode + ": " + mMessage;
    }
}
