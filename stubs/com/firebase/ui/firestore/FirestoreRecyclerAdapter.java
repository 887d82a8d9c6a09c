/*
 * Stand-in for FirebaseUI's Firestore list adapter, which the registry does not serve: a
 * RecyclerView adapter that listens to its query between startListening and stopListening (or with
 * the options' lifecycle owner) and binds every row again on each change.
 */
package com.firebase.ui.firestore;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.Collections;
import java.util.List;

public abstract class FirestoreRecyclerAdapter<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {
    private final FirestoreRecyclerOptions<T> options;
    private List<DocumentSnapshot> snapshots = Collections.emptyList();
    private ListenerRegistration registration;

    public FirestoreRecyclerAdapter(@NonNull FirestoreRecyclerOptions<T> options) {
        this.options = options;
        if (options.owner != null) {
            // Only ON_START and ON_STOP are observed here; FirebaseUI's adapter also removes its
            // lifecycle observer at ON_DESTROY.
            options.owner.getLifecycle().addObserver(new LifecycleObserver() {
                @OnLifecycleEvent(Lifecycle.Event.ON_START)
                void start() {
                    startListening();
                }

                @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
                void stop() {
                    stopListening();
                }
            });
        }
    }

    public void startListening() {
        if (registration != null) {
            return;
        }
        registration = options.query.addSnapshotListener(new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {
                if (error != null) {
                    onError(error);
                    return;
                }
                snapshots = value.getDocuments();
                // Unlike FirebaseUI, which sends per-row inserts, changes, moves and removals,
                // this stub replaces the whole list and calls notifyDataSetChanged on every
                // snapshot.
                notifyDataSetChanged();
            }
        });
    }

    public void stopListening() {
        if (registration != null) {
            registration.remove();
            registration = null;
        }
    }

    public T getItem(int position) {
        return snapshots.get(position).toObject(options.modelClass);
    }

    @Override
    public int getItemCount() {
        return snapshots.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        onBindViewHolder(holder, position, getItem(position));
    }

    protected abstract void onBindViewHolder(@NonNull VH holder, int position, @NonNull T model);

    public void onError(@NonNull FirebaseFirestoreException e) {
    }
}
