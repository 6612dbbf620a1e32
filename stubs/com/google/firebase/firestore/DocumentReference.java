/* Stand-in for Firebase Cloud Firestore (see FirebaseFirestore): one document, written and read in this process. */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class DocumentReference {

    private final Map<String, Map<String, Object>> documents;
    private final String id;

    DocumentReference(Map<String, Map<String, Object>> documents, String id) {
        this.documents = documents;
        this.id = id;
    }

    // the object's public fields, under their own names, become the whole document
    public Task<Void> set(Object data) {
        Map<String, Object> fields = new HashMap<>();
        try {
            for (Field field : data.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    fields.put(field.getName(), field.get(data));
                }
            }
        } catch (IllegalAccessException e) {
            return Tasks.forException(e);
        }
        synchronized (documents) {
            documents.put(id, fields);
        }
        return Tasks.forResult(null);
    }

    /**
     * Each key is taken as a literal field name, while Firestore reads a dotted key as a path into
     * nested fields.
     */
    public Task<Void> update(Map<String, Object> data) {
        synchronized (documents) {
            Map<String, Object> fields = documents.get(id);
            if (fields == null) {
                return Tasks.forException(new FirebaseFirestoreException("NOT_FOUND: no document to update: " + id));
            }
            fields.putAll(data);
        }
        return Tasks.forResult(null);
    }

    // like the server's first answer: the document as it is now, on the main thread, after this call returns,
    // unless the listener is removed before then
    public ListenerRegistration addSnapshotListener(final EventListener<DocumentSnapshot> listener) {
        final DocumentSnapshot snapshot;
        synchronized (documents) {
            Map<String, Object> fields = documents.get(id);
            snapshot = new DocumentSnapshot(fields == null ? null : new HashMap<>(fields));
        }
        final Handler mainThread = new Handler(Looper.getMainLooper());
        final Runnable answer = new Runnable() {
            @Override
            public void run() {
                listener.onEvent(snapshot, null);
            }
        };
        mainThread.post(answer);
        return new ListenerRegistration() {
            @Override
            public void remove() {
                mainThread.removeCallbacks(answer);
            }
        };
    }
}
