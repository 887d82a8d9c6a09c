/*
 * Stand-in for the Firestore client library and its server, which the registry does not serve.
 * Documents are kept in memory for the life of the process, keyed by their path
 * ("accounts/a1/events/e9"); queries really filter and order them. Only the members the app and the
 * list adapter call are here.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static final String ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static FirebaseFirestore instance;

    private final SecureRandom random = new SecureRandom();
    final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
    final List<Runnable> watchers = new ArrayList<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    String newId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        return id.toString();
    }

    /** Stores a change and tells every listening query, on the main thread as the client does. */
    Task<Void> write(String path, Map<String, Object> data, boolean merge) {
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        Map<String, Object> old = documents.get(path);
        if (merge && old == null) {
            result.setException(new FirebaseFirestoreException("No document to update: " + path));
            return result.getTask();
        }
        Map<String, Object> stored = merge ? old : new LinkedHashMap<String, Object>();
        stored.putAll(data);
        documents.put(path, stored);
        // Every listener reruns on every write; Firestore only raises an event when that query's
        // result changes.
        for (Runnable watcher : new ArrayList<>(watchers)) {
            post(watcher);
        }
        result.setResult(null);
        return result.getTask();
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
