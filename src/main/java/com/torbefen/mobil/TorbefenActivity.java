/*
 * Hosts the native game in a NativeActivity and adds Java helpers for input, clipboard, vibration,
 * links, the soft keyboard, toasts and the device ID. onCreate configures and checks networking
 * from the bundled connection profile before the native activity starts, and the static
 * gameRunning flag tells ArtemisBootstrap whether the game is already up. Key events and committed
 * IME text are forwarded to nativeOnText, and the helpers that touch the UI post their work to the
 * UI thread.
 */
package com.torbefen.mobil;

import android.app.NativeActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public class TorbefenActivity extends NativeActivity {
    private static native boolean verifyNetwork();
    private static native void configureNetwork(boolean localhost);
    private static native void nativeOnText(String text);
    public static native String gameAbi();

    /**
     * Set only after super.onCreate returns and cleared in onDestroy. ArtemisBootstrap reads it to
     * avoid starting the game twice.
     */
    private static boolean gameRunning;

    public static boolean isGameRunning() {
        return gameRunning;
    }

    @Override
    protected void onDestroy() {
        gameRunning = false;
        super.onDestroy();
    }

    static { System.loadLibrary("cynexmobil"); }
    private ClipboardManager clipboard;

    @Override
    protected void onCreate(Bundle saved) {
        // A first byte of 'l' passes true; any other byte, or -1 for an empty asset, passes false.
        // Both this call and verifyNetwork run before super.onCreate, so an unreadable profile or
        // a failed check aborts before the native activity starts.
        try (InputStream profile = getAssets().open("connection-profile.txt")) {
            // The first byte of the connection profile selects the network mode.
            configureNetwork(profile.read() == 'l');
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (!verifyNetwork()) throw new IllegalStateException("Network profile verification failed");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            layout.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(layout);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            getWindow().setDecorFitsSystemWindows(false);
        super.onCreate(saved);
        gameRunning = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        hideSystemBars();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the immersive flags each time the window regains focus, for example after a
        // dialog or the soft keyboard.
        if (hasFocus)
            hideSystemBars();
    }

    private void hideSystemBars() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    // Committed IME text arrives as ACTION_MULTIPLE with KEYCODE_UNKNOWN and is
    // forwarded as a whole; printable characters of key-down events are also
    // passed to native before normal dispatch.
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        if (ev.getAction() == KeyEvent.ACTION_MULTIPLE && ev.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
            String s = ev.getCharacters();
            if (s != null) nativeOnText(s);
            // Committed IME text is consumed here and never reaches super.dispatchKeyEvent.
            return true;
        }
        if (ev.getAction() == KeyEvent.ACTION_DOWN) {
            // Shift and other meta keys are applied, so Shift+A yields 'A' (0x41).
            int c = ev.getUnicodeChar(ev.getMetaState());
            if (c >= 0x20) {  // above the ASCII control characters (Enter, Backspace, etc.)
                nativeOnText(new String(Character.toChars(c)));
            }
        }
        // Printable key-downs also continue through normal dispatch, so the native side sees both
        // the text and the key event.
        return super.dispatchKeyEvent(ev);
    }

    /**
     * Returns 0 if the key map cannot be loaded, the same value KeyCharacterMap.get gives for a
     * key with no character.
     */
    public int keyToChar(int deviceId, int keyCode, int metaState) {
        try { return KeyCharacterMap.load(deviceId).get(keyCode, metaState); }
        catch (Exception e) { return 0; }
    }

    public void vibrate(int ms) {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Does nothing when there is no vibrator service or the device has no vibrator.
        if (v == null || !v.hasVibrator()) return;
        v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    public void openUrl(String url) {
        runOnUiThread(() -> {
            // Failures are ignored, for example when no installed app handles the URL.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception e) {}
        });
    }

    public void showKeyboard(boolean show) {
        runOnUiThread(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = getWindow().getDecorView();
            if (imm == null) return;
            if (show) imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
            else imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        });
    }

    public void setClipboard(String text) {
        runOnUiThread(() -> {
            if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("torbefen", text));
        });
    }

    public String getClipboard() {
        // Runs on the caller's thread and returns an empty string when there is no clip, the clip
        // has no items, or the text cannot be coerced.
        if (clipboard == null || !clipboard.hasPrimaryClip()) return "";
        ClipData data = clipboard.getPrimaryClip();
        if (data == null || data.getItemCount() == 0) return "";
        CharSequence text = data.getItemAt(0).coerceToText(this);
        return text == null ? "" : text.toString();
    }

	public String getTorbefenDeviceId() {
		String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// An empty string stands in for a null ANDROID_ID, so callers never receive null.
		return id == null ? "" : id;
	}

    public void showMessage(String title, String body) {
        runOnUiThread(() -> {
            // An empty title shows only the body, so ("", "x") gives "x" and ("A", "x") gives "A:
            // x".
            String message = title.isEmpty() ? body : title + ": " + body;
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        });
    }
}
