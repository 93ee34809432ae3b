/*
 * Robolectric shadow whose onCreate runs only Activity.onCreate, skipping NativeActivity's own
 * surface and input-queue takeover and native-code loading.
 */
package com.torbefen.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the device's loading of a NativeActivity's native code, which Robolectric can't
 * do: onCreate runs Activity.onCreate alone. The native side is stubs/cynexmobil.c, which the
 * activity loads itself. Registered in robolectric.properties.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @Implementation
    protected void onCreate(Bundle saved) {
        reflector(ActivityReflector.class, realActivity).onCreate(saved);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle saved);
    }
}
