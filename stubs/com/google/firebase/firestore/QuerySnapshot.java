/* Stand-in for Firestore's query result: see FirebaseFirestore. */
package com.google.firebase.firestore;

import java.util.List;

/**
 * Only size and getDocuments exist here; the client's isEmpty, iteration and toObjects are absent.
 */
public class QuerySnapshot {
    private final List<DocumentSnapshot> documents;

    QuerySnapshot(List<DocumentSnapshot> documents) {
        this.documents = documents;
    }

    public int size() {
        return documents.size();
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }
}
