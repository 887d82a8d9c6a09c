/*
 * A BCOperation subclass whose cancel does nothing.
 */
package com.valtenor.sdk;

class PassiveOperation extends BCOperation {
    public PassiveOperation() {
    }

    @Override
    public void cancel() {

    }
}
