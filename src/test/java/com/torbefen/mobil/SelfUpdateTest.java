/*
 * Checks the update of the app's own APK. The catalog lists an APK per ABI; the bootstrap
 * downloads and verifies it, asks for install permission if it lacks it, and hands a content URI
 * for the APK to the package installer. The setup publishes a catalog pointing at the built APK
 * and primes Robolectric's package manager so that the installed app and the downloaded candidate
 * carry the same certificate. Tests that want a mismatch change one side. The provider, the
 * resumable download and the version rule in MobileUpdate are also called directly.
 */
package com.torbefen.mobil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import com.dalsatra.client.NativeDataInstaller;
import com.torbefen.stubs.LaunchApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest extends SiteTest {
    private static final String PACKAGE = "com.torbefen.mobil";
    /**
     * The only URI the update provider is expected to serve; it maps to the candidate file set
     * below.
     */
    private static final Uri CANDIDATE = Uri.parse("content://com.torbefen.mobil.apk-update/candidate.apk");
    private byte[] apk;
    private File candidate;
    private ShadowPackageManager packages;

    @Before
    public void publishUpdate() throws Exception {
        // The APK must already be built at this path; its bytes are published and later compared
        // byte for byte with what the provider serves.
        apk = Files.readAllBytes(Paths.get("target/mobile-client-2.apk"));
        Files.createDirectories(site.resolve("patch/releases"));
        Files.write(site.resolve("patch/releases/mobile-client-2.apk"), apk);
        publish(withApk(payload(), update()));
        // Where the downloaded APK is expected to land; archive info is registered for this exact
        // path so the package and signer checks have something to read.
        candidate = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mobile-update/Artemis2.apk");
        // The package manager's records are the host's: Robolectric can't read an APK's signers.
        packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Both sides get the same certificate string, so the default setup passes the signer
        // check; one test swaps the archive's certificate to force a mismatch.
        packages.getInternalMutablePackageInfo(PACKAGE).signingInfo = signers("3082aa");
        packages.setPackageArchiveInfo(candidate.getAbsolutePath(), archive("3082aa"));
    }

    @Test
    public void updateIsDownloadedVerifiedAndHandedToInstaller() throws Exception {
        // Without install permission, the button must open this app's unknown-sources settings
        // page instead of the installer.
        packages.setCanRequestPackageInstalls(false);
        ActivityController<ArtemisBootstrap> controller = launch();
        ArtemisBootstrap bootstrap = controller.get();
        assertEquals("Uygulama güncellemesi hazır", LaunchApp.texts(bootstrap).get(0));
        LaunchApp.button(bootstrap).performClick();
        Intent settings = shadowOf(bootstrap).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + PACKAGE, settings.getDataString());

        packages.setCanRequestPackageInstalls(true);
        // Pausing and resuming acts as the return from settings; with permission now granted, the
        // install intent must follow on resume.
        controller.pause().resume();
        Intent install = shadowOf(bootstrap).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals(CANDIDATE, install.getData());
        try (InputStream served = bootstrap.getContentResolver().openInputStream(CANDIDATE)) {
            assertArrayEquals(apk, served.readAllBytes());
        }
    }

    @Test
    public void providerServesOnlyTheCandidateReadOnly() throws Exception {
        // The provider is tested without a launch, so the candidate is written directly.
        candidate.getParentFile().mkdirs();
        Files.write(candidate.toPath(), apk);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertEquals("application/vnd.android.package-archive", resolver.getType(CANDIDATE));
        // The asserts read column 0 as the display name and column 1 as the size in bytes.
        try (Cursor row = resolver.query(CANDIDATE, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Artemis2.apk", row.getString(0));
            assertEquals(apk.length, row.getLong(1));
        }
        // Write mode and delete are both refused, so the file can only be read through the
        // provider.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(CANDIDATE, "rw"));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(CANDIDATE, null, null));
        // A different file name, and the same path with a query string added, are both unknown: no
        // stream and a null cursor.
        for (Uri other : List.of(Uri.parse("content://com.torbefen.mobil.apk-update/other.apk"),
                Uri.parse(CANDIDATE + "?v=2"))) {
            assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(other));
            assertNull(resolver.query(other, null, null, null, null));
        }
        // Once the file is gone, even the candidate URI is no longer served.
        candidate.delete();
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(CANDIDATE));
        assertNull(resolver.query(CANDIDATE, null, null, null, null));
    }

    @Test
    public void apkDownloadResumesAndWrongDigestIsDeleted() throws Exception {
        File directory = temporary.newFolder();
        // Same resume rule as the game data: a .part file named by the expected SHA-256 under
        // mobile-update, seeded here with 100 bytes, so the single request must start at offset
        // 100.
        File part = new File(directory, "mobile-update/" + update().getString("sha256") + ".part");
        part.getParentFile().mkdirs();
        Files.write(part.toPath(), Arrays.copyOf(apk, 100));
        List<Long> offsets = new ArrayList<>();
        File downloaded = MobileUpdate.downloadApk(directory, update(), recording(offsets),
                (label, done, total) -> {});
        assertEquals(List.of(100L), offsets);
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));

        // A digest other than the APK's must fail with the app-file message and leave no partial
        // file behind.
        String wrong = "0".repeat(64);
        File other = temporary.newFolder();
        assertEquals("Uygulama dosyası doğrulanamadı.", assertThrows(IOException.class,
                () -> MobileUpdate.downloadApk(other, update().put("sha256", wrong),
                        NativeDataInstaller.HTTPS, (label, done, total) -> {})).getMessage());
        assertFalse(new File(other, "mobile-update/" + wrong + ".part").exists());
    }

    @Test
    public void updateForOtherPackageOlderThanMinimumOrOtherSignerIsRefused() throws Exception {
        // Captured after publishUpdate, so good already holds the valid APK entries.
        JSONObject good = payload();
        publish(withApk(payload(), update().put("package", "com.example.other")));
        ArtemisBootstrap bootstrap = launch().get();
        assertEquals(List.of("Dosyalar hazırlanamadı", "Uygulama güncelleme kimliği geçersiz.",
                "Tekrar dene"), LaunchApp.texts(bootstrap));

        // minNativeVersion 3 is above the APK's versionCode 2, so the update's version is refused.
        publish(withApk(payload().put("minNativeVersion", 3), update()));
        assertEquals("Güncelleme sürümü geçersiz.", retry(bootstrap));

        publish(good);
        // The archive's certificate now differs from the installed app's, while package and
        // version still match.
        packages.setPackageArchiveInfo(candidate.getAbsolutePath(), archive("3082bb"));
        assertEquals("Uygulama güncellemesinin kimliği veya imzası geçersiz.", retry(bootstrap));
    }

    @Test
    public void bundledBuildAheadOfEveryPublishedApk() throws Exception {
        // True only when the bundled version is above every published APK: 2 equals the APKs' 2,
        // while 3 is above it. A minNativeVersion of 4 above the bundled 3 turns the result false,
        // and so does an empty apks object. The last call alters payload, which is not used again.
        JSONObject payload = payload(); // APKs at versionCode 2
        assertFalse(MobileUpdate.bundledAheadOfCatalog(new MobileUpdate.Catalog(payload), 2));
        assertTrue(MobileUpdate.bundledAheadOfCatalog(new MobileUpdate.Catalog(payload), 3));
        assertFalse(MobileUpdate.bundledAheadOfCatalog(
                new MobileUpdate.Catalog(payload().put("minNativeVersion", 4)), 3));
        assertFalse(MobileUpdate.bundledAheadOfCatalog(
                new MobileUpdate.Catalog(payload.put("apks", new JSONObject())), 3));
    }

    /**
     * Clicks retry on the same screen, waits for it to settle again, and returns the second text,
     * which is the failure reason.
     */
    private String retry(ArtemisBootstrap bootstrap) throws Exception {
        LaunchApp.button(bootstrap).performClick();
        LaunchApp.settle(bootstrap, false);
        return LaunchApp.texts(bootstrap).get(1);
    }

    /**
     * Digest and size are computed from the built file, so the download check passes unless a test
     * replaces them.
     */
    private JSONObject update() throws Exception {
        return new JSONObject().put("package", PACKAGE).put("versionCode", 2)
                .put("url", "https://updates.example/patch/releases/mobile-client-2.apk")
                .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)))
                .put("size", apk.length);
    }

    private static JSONObject withApk(JSONObject payload, JSONObject apk) throws Exception {
        // The same entry goes under both ABI keys, so whichever of them is chosen, it points at
        // the built APK.
        return payload.put("apks", new JSONObject().put("x86_64", apk).put("arm64-v8a", apk));
    }

    /**
     * What the package manager reports for the candidate archive: the app's own package,
     * versionCode 2 and the given signer.
     */
    private static PackageInfo archive(String signer) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.setLongVersionCode(2);
        info.signingInfo = signers(signer);
        return info;
    }

    private static SigningInfo signers(String certificate) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {new Signature(certificate)});
        return info;
    }
}
