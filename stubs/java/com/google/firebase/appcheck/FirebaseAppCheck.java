// Local stand-in for Firebase App Check (not the real SDK): logs the installed provider factory.
package com.google.firebase.appcheck;

import android.util.Log;

public class FirebaseAppCheck {
    private static final FirebaseAppCheck instance = new FirebaseAppCheck();

    public static FirebaseAppCheck getInstance() {
        return instance;
    }

    public void installAppCheckProviderFactory(AppCheckProviderFactory factory) {
        Log.i("FirebaseAppCheck", "installed " + factory.getClass().getSimpleName());
    }
}
