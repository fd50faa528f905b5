// Local stand-in for the Firebase SDK's FirebaseApp (not the real SDK; Firebase is not served here).
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    private static FirebaseApp instance;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) instance = new FirebaseApp();
        Log.i("FirebaseApp", "initializeApp " + context.getPackageName());
        return instance;
    }
}
