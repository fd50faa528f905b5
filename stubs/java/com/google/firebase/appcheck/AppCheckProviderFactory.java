// Local stand-in for Firebase App Check's provider factory type (not the real SDK).
package com.google.firebase.appcheck;

public interface AppCheckProviderFactory {
}
