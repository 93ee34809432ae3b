/*
 * Drives the launch screen end to end against the served site, and checks the two pieces it relies
 * on: the signed-catalog check in MobileUpdate and the game-data installer NativeDataInstaller.
 * Launch tests go through SiteTest, which serves a copied site, so a test may rewrite the
 * published catalog or delete patch files, and the next launch or retry sees the change. The
 * installer tests skip the activity. They call install directly, with a manifest built in memory
 * and a transport that can record the offset of each request.
 */
package com.torbefen.mobil;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.dalsatra.client.NativeDataInstaller;
import com.torbefen.stubs.LaunchApp;
import com.torbefen.stubs.PatchServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends SiteTest {
    /**
     * Class name the bootstrap is expected to start once game data is ready; it is compared with
     * started(), which reads the component of the next started activity.
     */
    private static final String GAME = TorbefenActivity.class.getName();

    @Test
    public void launchInstallsDataStartsGameAndSecondLaunchSkipsVerifiedFiles() throws Exception {
        // The first launch runs on an empty files folder: the bundled asset is copied, the two
        // patch files are downloaded, and the catalog's sequence, 3, is recorded in the update
        // state file.
        ArtemisBootstrap first = launch().get();
        assertEquals(GAME, started(first));
        assertEquals(List.of("Oyun başlatılıyor", "0.0 / 0.0 MB"), LaunchApp.texts(first));
        Path files = first.getFilesDir().toPath();
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/runtime/loca.cfg")),
                Files.readAllBytes(files.resolve("loca.cfg")));
        for (String downloaded : List.of("config/locale.cfg", "pack/index"))
            assertArrayEquals(Files.readAllBytes(site.resolve("patch/files/" + downloaded)),
                    Files.readAllBytes(files.resolve(downloaded)));
        assertEquals(3, new JSONObject(Files.readString(files.resolve("mobile-update-state.json")))
                .getLong("sequence"));
        Path config = files.resolve("metin2.cfg");
        // Only the first 21 characters are compared ("WIDTH 470\n" is 10 and "HEIGHT 320\n" is
        // 11), so any lines the config has after them are not checked.
        assertEquals("WIDTH 470\nHEIGHT 320\n", Files.readString(config).substring(0, 21));

        // Nothing is left to download: the second launch starts the game without the patch files.
        Files.delete(site.resolve("patch/files/config/locale.cfg"));
        Files.delete(site.resolve("patch/files/pack/index"));
        // Reading this text back unchanged after the second launch shows that the launch did not
        // rewrite the config.
        Files.writeString(config, "WIDTH 1\n");
        assertEquals(GAME, started(launch().get()));
        assertEquals("WIDTH 1\n", Files.readString(config));
    }

    @Test
    public void failureShowsReasonAndRetryReachesGame() throws Exception {
        // payload() reads the published catalog afresh, and the copy through toString keeps good
        // unchanged, since put alters the object it is called on.
        JSONObject good = payload();
        publish(new JSONObject(good.toString()).put("profile", "qa"));
        // A catalog for another profile is refused, and the screen shows the failure title, the
        // IOException's message and the retry button.
        ArtemisBootstrap bootstrap = launch().get();
        assertEquals(List.of("Dosyalar hazırlanamadı", "Geçersiz veya eski güncelleme listesi.",
                "Tekrar dene"), LaunchApp.texts(bootstrap));

        publish(good);
        // Retry runs on the same activity, so the game must be started from it and not from a new
        // launch.
        LaunchApp.button(bootstrap).performClick();
        LaunchApp.settle(bootstrap, false);
        assertEquals(GAME, started(bootstrap));
    }

    @Test
    public void catalogMustBeSignedCurrentAndForThisProfile() throws Exception {
        // The bundled public key has to pair with the key PatchServer signs with, or every check
        // below fails on the signature.
        byte[] key = Files.readAllBytes(Paths.get("src/main/assets/mobile-update-public.der"));
        byte[] payload = payload().toString().getBytes(UTF_8);
        byte[] document = PatchServer.signed(payload);
        // The last argument acts as the lowest sequence accepted: the catalog's sequence 3 passes
        // with 3 and is refused with 4, and a request for profile qa gets the same message as a
        // stale catalog.
        assertEquals(3, MobileUpdate.verify(document, key, "live", 3).sequence);
        assertEquals("Geçersiz veya eski güncelleme listesi.", assertThrows(IOException.class,
                () -> MobileUpdate.verify(document, key, "live", 4)).getMessage());
        assertEquals("Geçersiz veya eski güncelleme listesi.", assertThrows(IOException.class,
                () -> MobileUpdate.verify(document, key, "qa", 0)).getMessage());
        // Swaps in a payload with sequence 9 but keeps the old signature; with a minimum of 0 the
        // sequence alone would pass, so only the signature check can refuse it.
        byte[] forged = new JSONObject(new String(document, UTF_8)).put("payload", Base64.getEncoder()
                .encodeToString(payload().put("sequence", 9).toString().getBytes(UTF_8)))
                .toString().getBytes(UTF_8);
        assertEquals("Güncelleme imzası doğrulanamadı.", assertThrows(IOException.class,
                () -> MobileUpdate.verify(forged, key, "live", 0)).getMessage());
    }

    @Test
    public void downloadResumesWithRangeAndWrongDigestIsDeleted() throws Exception {
        // The pack/index entry of the published manifest, with its url, path and sha256.
        JSONObject index = remoteEntry();
        File root = temporary.newFolder();
        byte[] body = Files.readAllBytes(site.resolve("patch/files/pack/index"));
        // A partial download sits in native-incoming, named by the expected digest plus .part;
        // seeding it with the first 7 bytes should make the installer fetch only the rest.
        File part = new File(root, "native-incoming/" + index.getString("sha256") + ".part");
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), Arrays.copyOf(body, 7));
        List<Long> offsets = new ArrayList<>();
        install(root, recording(offsets), index);
        // Exactly one request, at offset 7, shows the partial file was resumed and not restarted.
        assertEquals(List.of(7L), offsets);
        assertArrayEquals(body, Files.readAllBytes(new File(root, "pack/index").toPath()));

        // A digest other than the body's: the install must fail and leave neither the partial file
        // nor the target behind.
        String wrong = "0".repeat(64);
        File other = temporary.newFolder();
        assertEquals("Oyun dosyası doğrulanamadı; yeniden dene.", assertThrows(IOException.class,
                () -> install(other, NativeDataInstaller.HTTPS, index.put("sha256", wrong))).getMessage());
        assertFalse(new File(other, "native-incoming/" + wrong + ".part").exists());
        assertFalse(new File(other, "pack/index").exists());
    }

    @Test
    public void badEntriesAreRefusedBeforeAnythingIsWritten() throws Exception {
        // Each bad entry follows the first bundled entry, and the check that loca.cfg is still
        // absent expects the whole list to be refused before anything is installed.
        JSONObject bundled = new JSONObject(Files.readString(Paths.get("src/main/assets/native-data.json")))
                .getJSONArray("files").getJSONObject(0);
        // The bad entries are an untrusted host, a path that climbs with .. (with its URL changed
        // to match, so only the path is wrong), and a remote entry that also names a bundled
        // asset.
        JSONObject[] bad = {
                remoteEntry().put("url", "https://files.example/patch/files/pack/index"),
                remoteEntry().put("path", "pack/../index").put("url",
                        "https://patch.game.example/patch/files/pack/../index"),
                remoteEntry().put("asset", "runtime/pack/index")};
        String[] reasons = {"Güvenilmeyen indirme adresi.", "Geçersiz oyun dosyası.",
                "Geçersiz oyun dosyası."};
        for (int i = 0; i < bad.length; i++) {
            File root = temporary.newFolder();
            JSONObject entry = bad[i];
            assertEquals(reasons[i], assertThrows(IOException.class,
                    () -> install(root, NativeDataInstaller.HTTPS, bundled, entry)).getMessage());
            assertFalse(new File(root, "loca.cfg").exists());
        }
    }

    private JSONObject remoteEntry() throws Exception {
        return payload().getJSONObject("manifest").getJSONArray("files").getJSONObject(2);
    }

    /**
     * Runs the installer on root with a manifest of the given entries: native-data.json is
     * answered from memory, any other asset path is read from src/main/assets, and progress
     * reports are dropped.
     */
    private static void install(File root, NativeDataInstaller.Transport transport, JSONObject... files)
            throws Exception {
        byte[] manifest = new JSONObject().put("schema", 1).put("release", "test")
                .put("files", new JSONArray(Arrays.asList(files))).toString().getBytes(UTF_8);
        new NativeDataInstaller(root, path -> "native-data.json".equals(path)
                ? new ByteArrayInputStream(manifest) : new FileInputStream("src/main/assets/" + path),
                transport, (label, done, total) -> {}).install();
    }
}
