/*
 * Stand-in for FirebaseUI's Firestore list options, which the registry does not serve: the query to
 * show, the model class each document becomes, and the lifecycle that starts and stops listening.
 */
package com.firebase.ui.firestore;

import android.arch.lifecycle.LifecycleOwner;

import com.google.firebase.firestore.Query;

public class FirestoreRecyclerOptions<T> {
    final Query query;
    final Class<T> modelClass;
    final LifecycleOwner owner;

    private FirestoreRecyclerOptions(Query query, Class<T> modelClass, LifecycleOwner owner) {
        this.query = query;
        this.modelClass = modelClass;
        this.owner = owner;
    }

    public static class Builder<T> {
        private Query query;
        private Class<T> modelClass;
        private LifecycleOwner owner;

        public Builder<T> setQuery(Query query, Class<T> modelClass) {
            this.query = query;
            this.modelClass = modelClass;
            return this;
        }

        public Builder<T> setLifecycleOwner(LifecycleOwner owner) {
            this.owner = owner;
            return this;
        }

        public FirestoreRecyclerOptions<T> build() {
            // Unlike FirebaseUI's, this build() accepts a missing query instead of throwing.
            return new FirestoreRecyclerOptions<>(query, modelClass, owner);
        }
    }
}
