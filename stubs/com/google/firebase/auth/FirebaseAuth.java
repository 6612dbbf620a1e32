/*
 * Stand-in for Firebase Authentication, which no registry reachable here serves and whose sign-in service is not
 * rebuilt: the app only asks for the instance, so that is all this is.
 */
package com.google.firebase.auth;

/**
 * An empty object with no sign-in methods, unlike the Firebase Authentication class, which signs
 * users in.
 */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }
}
