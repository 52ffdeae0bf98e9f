/* Part of the Firestore replacement (see FirebaseFirestore): the documents of one collection. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CollectionReference extends Query {
    private final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();

    CollectionReference() {
        super(null, new HashMap<>(), Integer.MAX_VALUE);
    }

    @Override
    CollectionReference source() {
        return this;
    }

    /** Stores a new document under a new id. */
    public Task<DocumentReference> add(Map<String, Object> data) {
        Map<String, Object> stored = new HashMap<>();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            stored.put(entry.getKey(), value instanceof Date ? new Timestamp((Date) value) : value);
        }
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        synchronized (documents) {
            documents.put(id, stored);
        }
        // Returned already complete, so the document is visible at once; Firestore's add gives a
        // task that completes only after the write is committed.
        return Tasks.forResult(new DocumentReference(this, id));
    }

    List<DocumentSnapshot> documents() {
        List<DocumentSnapshot> snapshots = new ArrayList<>();
        synchronized (documents) {
            for (Map<String, Object> data : documents.values()) {
                snapshots.add(new DocumentSnapshot(new HashMap<>(data)));
            }
        }
        return snapshots;
    }

    DocumentSnapshot document(String id) {
        synchronized (documents) {
            Map<String, Object> data = documents.get(id);
            return new DocumentSnapshot(data == null ? null : new HashMap<>(data));
        }
    }
}
