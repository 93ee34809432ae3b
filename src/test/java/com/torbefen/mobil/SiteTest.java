/*
 * Base for tests that launch the bootstrap against the served site. Before each test the site is
 * copied into a fresh temporary folder and PatchServer is pointed at the copy; after each test the
 * server is stopped. payload and publish read and write the unsigned payload of the live catalog,
 * and PatchServer signs that payload each time it is requested. So a publish takes effect at the
 * next launch or retry, with no other step.
 */
package com.torbefen.mobil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalsatra.client.NativeDataInstaller;
import com.torbefen.stubs.LaunchApp;
import com.torbefen.stubs.PatchServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Serves a copy of stubs/site through the stand-in server and launches the bootstrap on it. */
abstract class SiteTest {
    @Rule public final TemporaryFolder temporary = new TemporaryFolder();
    Path site;

    @Before
    public void serveSite() throws Exception {
        site = temporary.newFolder("site").toPath();
        Path from = Paths.get("stubs/site");
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk visits a folder before its contents, so each directory is created before
            // any file is copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = site.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(to); else Files.copy(file, to);
            }
        }
        PatchServer.serve(site);
    }

    @After
    public void stopServer() {
        PatchServer.stop();
    }

    JSONObject payload() throws Exception {
        return new JSONObject(Files.readString(site.resolve("patch/mobile/client-live-channel.json")));
    }

    /**
     * Any payload can be published, whether invalid or stale, since signing happens only when the
     * catalog is requested.
     */
    void publish(JSONObject payload) throws Exception {
        Files.writeString(site.resolve("patch/mobile/client-live-channel.json"), payload.toString());
    }

    /** Launches the bootstrap and lets it work until it starts an activity or shows its button. */
    ActivityController<ArtemisBootstrap> launch() throws Exception {
        ActivityController<ArtemisBootstrap> bootstrap = Robolectric.buildActivity(ArtemisBootstrap.class).setup();
        LaunchApp.settle(bootstrap.get(), false);
        return bootstrap;
    }

    /** HTTPS to the stand-in server, noting the offset of every request. */
    static NativeDataInstaller.Transport recording(List<Long> offsets) {
        return (url, offset) -> {
            offsets.add(offset);
            return NativeDataInstaller.HTTPS.open(url, offset);
        };
    }

    static String started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call sees only a later
        // start; null means nothing was started.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}
