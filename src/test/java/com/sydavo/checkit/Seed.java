/*
 * Test helper that reads and writes Firestore documents by slash-separated paths and stores the
 * current account and event in the "app" preferences. Every call goes through the same
 * FirebaseFirestore instance the app gets from getInstance. query reads the task's result at once
 * without waiting for it.
 */
package com.sydavo.checkit;

import android.content.Context;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Test data through the app's own Firestore calls; every test takes an account of its own. */
final class Seed {
    /**
     * Shared by every test in the JVM, so each call returns a distinct name: acc1, acc2, and so
     * on.
     */
    private static final AtomicInteger accounts = new AtomicInteger();

    static String newAccount() {
        return "acc" + accounts.incrementAndGet();
    }

    /**
     * Segments alternate between collection and document. For example,
     * "accounts/acc1/registrants/r1" resolves to collection accounts, document acc1, collection
     * registrants, document r1. A path with an odd number of segments runs past the array and
     * throws.
     */
    static DocumentReference doc(String path) {
        String[] parts = path.split("/");
        DocumentReference doc = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) {
            doc = doc.collection(parts[i]).document(parts[i + 1]);
        }
        return doc;
    }

    static CollectionReference collection(String path) {
        int cut = path.lastIndexOf('/');
        // Everything before the last slash is the parent document. For example,
        // "accounts/acc1/registrants" gives document accounts/acc1 and collection registrants.
        return doc(path.substring(0, cut)).collection(path.substring(cut + 1));
    }

    static void put(String path, Object... keysAndValues) {
        Map<String, Object> data = new LinkedHashMap<>();
        // Arguments pair up as key then value. LinkedHashMap keeps their order, and a repeated key
        // overwrites the earlier value. An odd count leaves the last key without a value and
        // throws.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // set replaces the whole document, and the returned task is not awaited.
        doc(path).set(data);
    }

    static QuerySnapshot query(String collectionPath) {
        return collection(collectionPath).get().getResult();
    }

    /**
     * Scans all of the account's registrants and maps the one whose document id matches to User.
     * Returns null when none matches.
     */
    static User registrant(String account, String id) {
        for (DocumentSnapshot doc : query("accounts/" + account + "/registrants").getDocuments()) {
            if (doc.getId().equals(id)) {
                return doc.toObject(User.class);
            }
        }
        return null;
    }

    static void storeEvent(String account, String event) {
        // commit writes synchronously, so an activity built afterwards finds both values.
        RuntimeEnvironment.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putString("accounts", account).putString("events", event).commit();
    }

    static void idle() {
        // Runs every task already queued on the main looper.
        shadowOf(getMainLooper()).idle();
    }
}
