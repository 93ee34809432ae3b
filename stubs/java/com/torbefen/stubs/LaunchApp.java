package com.torbefen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torbefen.mobil.ArtemisBootstrap;
import com.torbefen.mobil.TorbefenActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for the device starting the app, with Robolectric as the Android host: the stand-in
 * server comes up on stubs/site, ArtemisBootstrap is launched as the launcher does, the main
 * looper runs while its worker works, and the activity it asks for is started. Prints the screen's
 * texts as they change and where the run ended. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void start() throws Exception {
        PatchServer.serve(Paths.get("stubs/site"));
        try {
            Activity bootstrap = Robolectric.buildActivity(ArtemisBootstrap.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            settle(bootstrap, true);
            Intent next = shadowOf(bootstrap).getNextStartedActivity();
            if (next == null) {
                System.out.println("run ended on the bootstrap screen");
                return;
            }
            if (!TorbefenActivity.class.getName().equals(next.getComponent().getClassName())) {
                System.out.println("run ended: the bootstrap started " + next);
                return;
            }
            Robolectric.buildActivity(TorbefenActivity.class, next).setup();
            System.out.println("run ended: TorbefenActivity started, game running: "
                    + TorbefenActivity.isGameRunning());
            Path files = bootstrap.getFilesDir().toPath();
            try (Stream<Path> all = Files.walk(files)) {
                all.filter(Files::isRegularFile).sorted().forEach(file -> System.out.println(
                        "  " + files.relativize(file) + " (" + file.toFile().length() + " bytes)"));
            }
        } finally {
            PatchServer.stop();
        }
    }

    /**
     * Lets the main looper run until the activity asks for another activity or shows a button,
     * printing the visible texts whenever they change when asked to.
     */
    public static void settle(Activity activity, boolean print) throws InterruptedException {
        String shown = "";
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end;
                Thread.sleep(10)) {
            String now = String.join(" | ", texts(activity));
            if (print && !now.equals(shown)) System.out.println(now);
            shown = now;
            if (shadowOf(activity).peekNextStartedActivity() != null || button(activity) != null) return;
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("the screen did not settle: " + shown);
    }

    /** The texts of the visible text views, buttons included, in screen order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : visible(activity.getWindow().getDecorView(), new ArrayList<>()))
            texts.add(view.getText().toString());
        return texts;
    }

    /** The visible button, or null. */
    public static Button button(Activity activity) {
        for (TextView view : visible(activity.getWindow().getDecorView(), new ArrayList<>()))
            if (view instanceof Button) return (Button) view;
        return null;
    }

    private static List<TextView> visible(View view, List<TextView> found) {
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                visible(((ViewGroup) view).getChildAt(i), found);
        return found;
    }
}
