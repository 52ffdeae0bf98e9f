/* Part of the Firestore replacement (see FirebaseFirestore): a filtered, limited read. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Each call builds a new query of equality filters and a limit. get() scans the collection in
 * order and keeps each match until the limit is reached, then gives an already finished Task,
 * where Firestore's get() completes asynchronously.
 */
public class Query {
    private final CollectionReference collection;
    private final Map<String, Object> equalTo;
    private final int limit;

    Query(CollectionReference collection, Map<String, Object> equalTo, int limit) {
        this.collection = collection;
        this.equalTo = equalTo;
        this.limit = limit;
    }

    CollectionReference source() {
        return collection;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> filters = new HashMap<>(equalTo);
        filters.put(field, value);
        return new Query(source(), filters, limit);
    }

    public Query limit(long limit) {
        return new Query(source(), equalTo, (int) Math.min(limit, this.limit));
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> found = new ArrayList<>();
        for (DocumentSnapshot document : source().documents()) {
            boolean matches = found.size() < limit;
            for (Map.Entry<String, Object> filter : equalTo.entrySet()) {
                matches &= document.getData().containsKey(filter.getKey())
                        && Objects.equals(document.getData().get(filter.getKey()), filter.getValue());
            }
            if (matches) {
                found.add(document);
            }
        }
        return Tasks.forResult(new QuerySnapshot(found));
    }
}
