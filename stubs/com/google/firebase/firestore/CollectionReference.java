/* Stand-in for Firestore's collection reference: see FirebaseFirestore. */
package com.google.firebase.firestore;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    public DocumentReference document() {
        return document(firestore.newId());
    }

    public DocumentReference document(String id) {
        // The id is joined unchecked, whereas the client throws on a null id.
        return new DocumentReference(firestore, path + "/" + id);
    }
}
