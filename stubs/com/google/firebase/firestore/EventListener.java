/* Stand-in for Firebase Cloud Firestore (see FirebaseFirestore): what a snapshot listener is handed. */
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
