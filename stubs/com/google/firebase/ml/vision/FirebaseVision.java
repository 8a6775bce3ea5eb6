/*
 * Stand-in for Firebase ML Vision's entry point, which no package registry here serves.
 * Only what the project calls: the on-device text recognizer.
 */
package com.google.firebase.ml.vision;

import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

public class FirebaseVision {

    private static final FirebaseVision sInstance = new FirebaseVision();

    public static FirebaseVision getInstance() {
        return sInstance;
    }

    public FirebaseVisionTextRecognizer getOnDeviceTextRecognizer() {
        return new FirebaseVisionTextRecognizer();
    }
}
