package com.valtenor.sdk;

import android.util.Log;

/**
 * Logger class.
 *
 * Filters log output by the level configured for each tag.
 */
class Logger {

    /**
     * The list of tags that are valid tags for logging.
     */
    private static String[] tags = new String[]{};

    static class Printer {

        /**
         * Verbose output is disabled.
         *
         * @param tag The name of the log tag, defined in code.
         * @param msgFormat The format string of the message.
         * @param args The format arguments.
         */
        public static void verbose(String tag, String msgFormat, Object... args) {
        }

        public static void debug(String tag, String msgFormat, Object... args) {
            // Levels rise with detail: warn needs at least 1, debug 2, info 3. For example, a tag
            // at level 2 prints warn and debug but not info.
            if (isLoggable(tag, 2)) {
                // The message is formatted only after the level check passes, so filtered messages
                // cost no formatting.
                String msgFinal = String.format(msgFormat, args);
                Log.d("BeaconKitMedium_" + tag, msgFinal);
            }
        }

        public static void info(String tag, String msgFormat, Object... args) {
            if (isLoggable(tag, 3)) {
                String msgFinal = String.format(msgFormat, args);
                Log.i("BeaconKitMore_" + tag, msgFinal);
            }
        }

        public static void warn(String tag, String msgFormat, Object... args) {
            if (isLoggable(tag, 1)) {
                String msgFinal = String.format(msgFormat, args);
                Log.w("BeaconKitLess_" + tag, msgFinal);
            }
        }

        // Error output is disabled.
        public static void error(String tag, String msgFormat, Object... args) {
        }

        /**
         * The tag is mapped to a type, then the configured level for that type is compared against
         * the required level.
         */
        private static boolean isLoggable(String tag, int logLevelToCheck) {
            int type = BCLogManager.getInstance().getTypeForTag(tag);
            int logLevel = BCLogManager.getInstance().getLogLevel(type);
            return logLevel >= logLevelToCheck;
        }
    }
}
