/*
 * String and collection helpers: blank and UUID checks, an order-free comparison of collection
 * contents, and a numeric comparison of dotted version strings.
 */
package com.valtenor.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

class StringUtils {

    /**
     * Null and whitespace-only strings both count as blank.
     */
    public static boolean isBlank(String string) {
        if (string == null || string.trim().length() == 0)
            return true;
        else
            return false;
    }

    public static boolean isEmptyUuid(String uuid) {
        String emptyUuid = getEmptyUuid();
        if (uuid.equals(emptyUuid))
            return true;
        else
            return false;
    }

    private static String getEmptyUuid() {
        return "00000000-0000-0000-0000-000000000000";
    }

    /**
     * Any exception from UUID.fromString, including one caused by null input, yields false instead
     * of propagating.
     */
    public static boolean isValidUuid(String uuid) {
        try {
            UUID.fromString(uuid);
            return true;
        } catch (NullPointerException err) {
            // Null UUID string.
            return false;
        } catch (IllegalArgumentException err) {
            // Invalid UUID string.
            return false;
        } catch (Exception err) {
            // Undetermined error.
            return false;
        }
    }

    // checks if two collections contain the same elements with n squared runtime, not optimal
    public static <T> boolean containsSameElements(Collection<T> one, Collection<T> two) {
        // Compares sizes, then removes every element of two from a copy of one. Since removeAll
        // drops all copies, duplicate counts are not compared, so [a, a, b] and [a, b, b] count as
        // the same.
        if (one.size() == two.size()) {
            Collection<T> containsCollection = new ArrayList<T>(one);
            containsCollection.removeAll(two);
            if (containsCollection.size() == 0)
                return true;
        }
        return false;
    }

    /**
     * Splits on dots, pads the shorter list with 0 parts and compares each part as an integer,
     * returning -1, 0 or 1. For example, 1.2 against 1.10 gives -1, and 1.0 against 1 gives 0; a
     * non-numeric part throws NumberFormatException.
     */
    public static int compareVersions(String version1, String version2) {
        int ret = 0;

        List<String> v1 = new ArrayList<String>(Arrays.asList(version1.split("\\.")));
        List<String> v2 = new ArrayList<String>(Arrays.asList(version2.split("\\.")));

        if (v1.size() < v2.size()) {
            while (v1.size() != v2.size()) {
                v1.add("0");
            }
        } else if (v1.size() > v2.size()) {
            while (v1.size() != v2.size()) {
                v2.add("0");
            }
        }

        for (int i = 0; i < v1.size(); i++) {
            int val1 = Integer.parseInt(v1.get(i));
            int val2 = Integer.parseInt(v2.get(i));

            if (val1 == val2)
                continue;

            if (val1 > val2) {
                ret = 1;
                break;
            } else if (val1 < val2) {
                ret = -1;
                break;
            }
        }
        return ret;
    }
}
