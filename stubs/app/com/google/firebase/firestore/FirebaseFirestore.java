/*
 * Replacement for Cloud Firestore (com.google.firebase:firebase-firestore), which is not served
 * here: a small database in memory for the process, with the members that the app calls. Results
 * are real play-services Tasks, whose listeners run on the main thread as Firestore's do. A
 * java.util.Date that is stored comes back as a com.google.firebase.Timestamp, as in Firestore.
 */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();

    private final Map<String, CollectionReference> collections = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return instance;
    }

    public synchronized CollectionReference collection(String collectionPath) {
        CollectionReference collection = collections.get(collectionPath);
        if (collection == null) {
            collection = new CollectionReference();
            collections.put(collectionPath, collection);
        }
        return collection;
    }
}
