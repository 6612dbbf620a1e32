/* Stand-in for Firebase Cloud Firestore (see FirebaseFirestore): the documents of one collection. */
package com.google.firebase.firestore;

import java.util.Map;

public class CollectionReference extends Query {

    CollectionReference(Map<String, Map<String, Object>> documents) {
        super(documents, null, null);
    }

    // as on the server, a document's path has an even number of segments: an id that holds a '/' names none here
    public DocumentReference document(String documentPath) {
        if (documentPath.split("/").length % 2 == 0) {
            throw new IllegalArgumentException("Invalid document reference: " + documentPath);
        }
        return new DocumentReference(documents, documentPath);
    }
}
