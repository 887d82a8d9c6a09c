/* Stand-in for Firestore's query: see FirebaseFirestore. Equality filters and one ascending order. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseFirestore firestore;
    final String path;
    private final Map<String, Object> filters;
    private final String order;

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, new LinkedHashMap<String, Object>(), null);
    }

    private Query(FirebaseFirestore firestore, String path, Map<String, Object> filters, String order) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
        this.order = order;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> more = new LinkedHashMap<>(filters);
        more.put(field, value);
        return new Query(firestore, path, more, order);
    }

    public Query orderBy(String field) {
        // A second orderBy replaces the first here, while Firestore adds it as a secondary order.
        return new Query(firestore, path, filters, field);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(run());
    }

    /** Hands the listener the current result now and again after every write, until removed. */
    public ListenerRegistration addSnapshotListener(final EventListener<QuerySnapshot> listener) {
        final Runnable watcher = new Runnable() {
            @Override
            public void run() {
                listener.onEvent(Query.this.run(), null);
            }
        };
        // Each write to any path reruns every listener here, while the client reports only changes
        // to the query's result.
        firestore.watchers.add(watcher);
        FirebaseFirestore.post(watcher);
        return new ListenerRegistration() {
            @Override
            public void remove() {
                firestore.watchers.remove(watcher);
            }
        };
    }

    private QuerySnapshot run() {
        List<DocumentSnapshot> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : firestore.documents.entrySet()) {
            String docPath = doc.getKey();
            if (docPath.startsWith(path + "/") && docPath.indexOf('/', path.length() + 1) < 0
                    && matches(doc.getValue())) {
                found.add(new DocumentSnapshot(new DocumentReference(firestore, docPath),
                        new LinkedHashMap<>(doc.getValue())));
            }
        }
        if (order != null) {
            // Documents lacking the order field are kept and sorted first here, while Firestore
            // leaves them out of an ordered query.
            Collections.sort(found, (a, b) -> compare(a.get(order), b.get(order)));
        }
        return new QuerySnapshot(found);
    }

    private boolean matches(Map<String, Object> data) {
        for (Map.Entry<String, Object> filter : filters.entrySet()) {
            if (compare(data.get(filter.getKey()), filter.getValue()) != 0) {
                return false;
            }
        }
        return true;
    }

    /** Missing values sort first; numbers compare by value whatever their boxed type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.equals(b) ? 0 : a.getClass() == b.getClass() ? 1
                : a.getClass().getName().compareTo(b.getClass().getName());
    }
}
