/* Stand-in for Firestore's error type: see FirebaseFirestore. */
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {

    /**
     * Message only here, unlike Firestore's exception, which also takes and reports an error Code.
     */
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
