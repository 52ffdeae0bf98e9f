/* Part of the Firestore replacement (see FirebaseFirestore): one document as read. */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Timestamp getTimestamp(String field) {
        return data == null ? null : (Timestamp) data.get(field);
    }
}
