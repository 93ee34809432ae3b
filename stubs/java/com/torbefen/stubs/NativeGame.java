package com.torbefen.stubs;

/**
 * Part of the stand-in for the native game library cynexmobil (stubs/cynexmobil.c): reads back
 * what the library has received. The library is loaded by TorbefenActivity.
 */
public final class NativeGame {
    private NativeGame() {}

    /** The reports made since the last call, one "method value" line each. */
    public static native String received();
}
