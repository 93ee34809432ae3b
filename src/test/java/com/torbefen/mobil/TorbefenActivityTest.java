/*
 * Tests the game activity with the native library loaded, reading back what the library received
 * through NativeGame.received. Each test sets up a fresh activity and destroys it afterwards,
 * unless the test has already done so. The tests cover window setup and the running flag, routing
 * of IME text and key presses to the native side, and the helper methods offered to the native
 * game: clipboard, key mapping, vibration, links, soft keyboard, device id and messages.
 */
package com.torbefen.mobil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.torbefen.stubs.NativeGame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TorbefenActivityTest {
    private ActivityController<TorbefenActivity> game;
    private TorbefenActivity activity;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(TorbefenActivity.class).setup();
        activity = game.get();
    }

    @After
    public void endGame() {
        // The first test destroys the activity itself, so teardown checks the running flag to
        // avoid destroying it twice.
        if (TorbefenActivity.isGameRunning()) game.pause().stop().destroy();
    }

    @Test
    public void gameScreenHandsProfileToNativeSideAndComesToFront() {
        // received returns everything reported since its last call, so at this point it still
        // holds what setup sent.
        assertTrue(NativeGame.received().contains("configureNetwork true\n"));
        assertTrue(TorbefenActivity.isGameRunning());
        assertNotEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility()
                & View.SYSTEM_UI_FLAG_FULLSCREEN);

        // While the game runs, launching the bootstrap must bring the existing game forward with
        // REORDER_TO_FRONT and finish itself instead of preparing files again.
        ArtemisBootstrap bootstrap = Robolectric.buildActivity(ArtemisBootstrap.class).setup().get();
        Intent front = shadowOf(bootstrap).getNextStartedActivity();
        assertEquals(TorbefenActivity.class.getName(), front.getComponent().getClassName());
        assertNotEquals(0, front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        assertTrue(bootstrap.isFinishing());

        // The running flag is expected to drop once the activity is destroyed.
        game.pause().stop().destroy();
        assertFalse(TorbefenActivity.isGameRunning());
    }

    @Test
    public void imeTextAndPrintableKeysReachNativeSide() {
        // Drains the reports from setup so the assert below sees only this test's input.
        NativeGame.received();
        long now = SystemClock.uptimeMillis();
        // This constructor makes an ACTION_MULTIPLE event carrying a whole string, as an input
        // method sends it, and it is reported as one text.
        assertTrue(activity.dispatchKeyEvent(
                new KeyEvent(now, "merhaba dünya", KeyCharacterMap.VIRTUAL_KEYBOARD, 0)));
        // Only the key-down of a printable key yields text; the key-up of B, Enter and Delete
        // below add nothing to the reports.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("nativeOnText merhaba dünya\nnativeOnText a\n", NativeGame.received());
    }

    @Test
    public void helpersForTheNativeGame() {
        assertEquals("", activity.getClipboard());
        activity.setClipboard("kopya");
        assertEquals("kopya", activity.getClipboard());

        // The mapping uses the given keyboard and meta state, so the same key code with Shift on
        // gives the upper case.
        assertEquals('a', activity.keyToChar(KeyCharacterMap.VIRTUAL_KEYBOARD, KeyEvent.KEYCODE_A, 0));
        assertEquals('A', activity.keyToChar(KeyCharacterMap.VIRTUAL_KEYBOARD, KeyEvent.KEYCODE_A,
                KeyEvent.META_SHIFT_ON));

        activity.vibrate(40);
        assertEquals(40, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE))
                .getMilliseconds());

        activity.openUrl("https://www.example.org/destek");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.org/destek", view.getDataString());

        activity.showKeyboard(true);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        activity.showKeyboard(false);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // With no ANDROID_ID set, the device id is an empty string rather than null.
        assertEquals("", activity.getTorbefenDeviceId());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", activity.getTorbefenDeviceId());

        activity.showMessage("Sunucu", "Bakım var");
        assertEquals("Sunucu: Bakım var", ShadowToast.getTextOfLatestToast());
        // With an empty title, the message is shown without a prefix or colon.
        activity.showMessage("", "Bağlantı koptu");
        assertEquals("Bağlantı koptu", ShadowToast.getTextOfLatestToast());
    }
}
