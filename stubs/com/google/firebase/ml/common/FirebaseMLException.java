/*
 * Stand-in for Firebase ML's FirebaseMLException, which no package registry here serves.
 * Only what the project calls: the checked exception that frame processing may throw.
 */
package com.google.firebase.ml.common;

import com.google.firebase.FirebaseException;

public class FirebaseMLException extends FirebaseException {

    public FirebaseMLException(String message) {
        super(message);
    }
}
