/*
 * Initializes Firebase once when the application process starts, before any activity runs.
 */
package elvirio.flatocrextractor;

import android.app.Application;

import com.google.firebase.FirebaseApp;

public class LibOcr extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }
}
