/* Stand-in for Firebase Cloud Firestore (see FirebaseFirestore): the documents of a collection whose field equals a value. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final Map<String, Map<String, Object>> documents;
    private final String field;
    private final Object value;

    Query(Map<String, Map<String, Object>> documents, String field, Object value) {
        this.documents = documents;
        this.field = field;
        this.value = value;
    }

    /**
     * Each call replaces the earlier filter, unlike Firestore, where chained whereEqualTo calls
     * must all match.
     */
    public Query whereEqualTo(String field, Object value) {
        return new Query(documents, field, value);
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> matches = new ArrayList<>();
        synchronized (documents) {
            for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
                if (field == null || value.equals(document.getValue().get(field))) {
                    matches.add(new DocumentSnapshot(new HashMap<>(document.getValue())));
                }
            }
        }
        return Tasks.forResult(new QuerySnapshot(matches));
    }
}
