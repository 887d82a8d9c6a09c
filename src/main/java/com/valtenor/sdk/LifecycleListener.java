/*
 * Receives calls when the app moves to the foreground or background.
 */
package com.valtenor.sdk;

interface LifecycleListener {
    void onForeground();

    void onBackground();
}
