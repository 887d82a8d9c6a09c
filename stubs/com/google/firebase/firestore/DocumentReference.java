/* Stand-in for Firestore's document reference: see FirebaseFirestore. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String id) {
        return new CollectionReference(firestore, path + "/" + id);
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Replaces the whole document. */
    public Task<Void> set(Map<String, Object> data) {
        return firestore.write(path, data, false);
    }

    /** Changes one field of an existing document; fails when there is no such document. */
    public Task<Void> update(String field, Object value) {
        return firestore.write(path, Collections.singletonMap(field, value), true);
    }
}
