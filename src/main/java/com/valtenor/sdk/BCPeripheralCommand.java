/*
 * Defines the states of a peripheral command, each pairing a display name with an integer value;
 * the values 0 to 3 match the declaration order.
 */
package com.valtenor.sdk;

class BCPeripheralCommand {

    protected enum BCPeripheralCommandState {

        BC_PERIPHERAL_COMMAND_STATE_UNKNOWN("Unknown", 0),
        BC_PERIPHERAL_COMMAND_STATE_READY("Ready", 1),
        BC_PERIPHERAL_COMMAND_STATE_EXECUTING("Executing", 2),
        BC_PERIPHERAL_COMMAND_STATE_FINISHED("Finished", 3);

        private String mDisplayName;
        private int mValue;

        public String getDisplayName() {
            return mDisplayName;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Values are passed in explicitly, so reordering the constants would not change getValue.
         */
        BCPeripheralCommandState(String displayName, int value) {
            mDisplayName = displayName;
            mValue = value;
        }
    }
}
