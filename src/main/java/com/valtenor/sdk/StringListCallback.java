/*
 * Receives a list of strings as the result of a call.
 */
package com.valtenor.sdk;

import java.util.List;

interface StringListCallback {
    void onResult(List<String> resultList);
}
