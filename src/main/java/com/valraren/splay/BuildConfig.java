package com.valraren.splay;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
