/* Stand-in for Firebase Cloud Firestore (see FirebaseFirestore): the error that a failed operation gives. */
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {

    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
