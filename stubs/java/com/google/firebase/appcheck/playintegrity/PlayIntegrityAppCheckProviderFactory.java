// Local stand-in for Firebase App Check's Play Integrity provider factory (not the real SDK).
package com.google.firebase.appcheck.playintegrity;

import com.google.firebase.appcheck.AppCheckProviderFactory;

public class PlayIntegrityAppCheckProviderFactory implements AppCheckProviderFactory {
    private static final PlayIntegrityAppCheckProviderFactory instance = new PlayIntegrityAppCheckProviderFactory();

    public static PlayIntegrityAppCheckProviderFactory getInstance() {
        return instance;
    }
}
