/* Stand-in for Firebase Cloud Firestore (see FirebaseFirestore): what addSnapshotListener gives back, to stop the listener. */
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
