/*
 * Runs at launch and either stages a verified app update or prepares game data and starts the
 * game. prepare starts one background worker, which reads the channel name, fetches the update
 * catalog and narrows it to the native ABI. If the catalog offers a newer APK, the worker
 * downloads and verifies it and hands off to showInstall on the UI thread. Otherwise it installs
 * native data, commits the catalog, writes a default client config on first run and opens
 * TorbefenActivity. The worker and the UI share pendingApk, pendingApkInfo and destroyed, and a
 * failure shows its message with a retry button.
 */
package com.torbefen.mobil;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalsatra.client.NativeDataInstaller;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Prepares game data and checks for updates, then either hands a verified APK to the system
 * installer or installs native data and launches TorbefenActivity.
 */
public final class ArtemisBootstrap extends Activity {
    private ProgressBar progress;
    private TextView status;
    private TextView detail;
    private Button retry;
    /**
     * prepare will not start a second thread while this one is alive. The failure path clears it
     * on the UI thread, so a retry can start a new worker.
     */
    private Thread worker;
    /**
     * Set when installApk sends the user to the unknown-sources settings screen. onResume uses it
     * to continue the install once permission has been granted.
     */
    private boolean waitingForInstallPermission;
    /**
     * Written by the worker only after verifyApk passes, and read later on the UI thread by
     * installApk. installApk does nothing while this is null.
     */
    private File pendingApk;
    private JSONObject pendingApkInfo;
    /**
     * Set in onDestroy. The progress, install and failure callbacks posted by the worker check it
     * so they do not touch views or start activities after teardown.
     */
    private volatile boolean destroyed;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // If the game activity is already running, it is brought to the front and this launcher
        // closes without preparing anything.
        if (TorbefenActivity.isGameRunning()) {
            startActivity(new Intent(this, TorbefenActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            finish();
            return;
        }
        // Lets the layout extend into the display cutout on API 28 and later, and draws edge to
        // edge on API 30 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            layout.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(layout);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            getWindow().setDecorFitsSystemWindows(false);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff12100e);
        // The background image is optional. If the asset cannot be opened, the panel is shown over
        // the plain dark colour.
        try (InputStream image = getAssets().open("boot/login.png")) {
            ImageView background = new ImageView(this);
            background.setImageBitmap(BitmapFactory.decodeStream(image));
            background.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(background, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        } catch (IOException ignored) {
        }

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(24), dp(20), dp(24), dp(20));
        panel.setBackgroundColor(0xe611100e);
        // The panel is a fixed 360 dp wide and centred; its height wraps its content.
        root.addView(panel, new FrameLayout.LayoutParams(dp(360),
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        status = new TextView(this);
        status.setTextSize(17);
        status.setTextColor(0xffffffff);
        status.setPadding(0, dp(16), 0, dp(8));
        panel.addView(status);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is measured in thousandths, so 1000 means complete; the worker's progress
        // callback does the scaling.
        progress.setMax(1000);
        panel.addView(progress);

        detail = new TextView(this);
        detail.setTextSize(13);
        detail.setTextColor(0xffd7d0bf);
        detail.setPadding(0, dp(8), 0, dp(8));
        panel.addView(detail);

        retry = new Button(this);
        retry.setText("Tekrar dene");
        retry.setVisibility(View.GONE);
        // The button starts out as a retry for prepare. showInstall later rebinds it to
        // installApk, and prepare binds it back.
        retry.setOnClickListener(v -> prepare());
        panel.addView(retry);
        setContentView(root);

        prepare();
    }

    /**
     * Converts density-independent units to pixels. For example, at density 2.75, dp(24) =
     * round(66.0) = 66 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void prepare() {
        // A second tap on retry while the worker is still alive is ignored.
        if (worker != null && worker.isAlive()) {
            return;
        }
        retry.setVisibility(View.GONE);
        retry.setOnClickListener(v -> prepare());
        status.setText("Oyun dosyaları hazırlanıyor");
        worker = new Thread(() -> {
            try {
                // Adapts AssetManager.open to NativeDataInstaller.Assets so that the catalog code
                // and the installer read from the same source.
                NativeDataInstaller.Assets assets = getAssets()::open;
                InputStream profile = assets.open("connection-profile.txt");
                String name;
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(profile, "US-ASCII"))) {
                    // Only the trimmed first line of the profile is used, as the update channel
                    // name. An empty asset makes readLine return null, and the resulting exception
                    // goes to the retry path.
                    name = reader.readLine().trim();
                }
                runOnUiThread(() -> status.setText("Güncellemeler kontrol ediliyor"));
                MobileUpdate.Catalog channelCatalog = MobileUpdate.fetch(getFilesDir(),
                        assets, name, NativeDataInstaller.HTTPS);
                // The ABI reported by the native library selects the per-ABI catalog and, later,
                // the bundled manifest.
                String abi = TorbefenActivity.gameAbi();
                MobileUpdate.Catalog catalog = MobileUpdate.forAbi(channelCatalog, abi);
                long currentVersion = versionCode(getPackageManager().getPackageInfo(getPackageName(), 0));
                // When the installed app is ahead of the catalog, apk stays null, so no update is
                // offered and the bundled manifest is used unchanged.
                boolean bundledIsNewer = MobileUpdate.bundledAheadOfCatalog(catalog, currentVersion);
                JSONObject apk = bundledIsNewer ? null : catalog.apk(abi);
                // Rejects an APK entry that names another package, or whose versionCode is below
                // the catalog's own minNativeVersion.
                if (apk != null && !getPackageName().equals(apk.getString("package")))
                    throw new IOException("Uygulama güncelleme kimliği geçersiz.");
                if (apk != null && apk.getLong("versionCode") <
                        catalog.payload.getLong("minNativeVersion"))
                    throw new IOException("Güncelleme sürümü geçersiz.");
                // A one-element array lets the lambda record the time of its last posted update.
                long[] lastProgress = {0};
                NativeDataInstaller.Progress progress = (title, current, total) -> {
                    long now = SystemClock.elapsedRealtime();
                    // Posts at most one UI update every 150 ms, but the final call, where current
                    // equals total, always gets through. For example, calls at 0, 100 and 200 ms
                    // post only at 0 and 200.
                    if (now - lastProgress[0] < 150 && current != total) return;
                    lastProgress[0] = now;
                    runOnUiThread(() -> {
                        if (destroyed) return;
                        status.setText(title);
                        // For example, 5 MB of 20 MB gives 5 * 1000 / 20 = 250 of 1000. A total of
                        // 0 shows 0 and avoids dividing by zero.
                        this.progress.setProgress(total > 0 ? (int) (current * 1000 / total) : 0);
                        detail.setText(String.format(Locale.ROOT, "%.1f / %.1f MB",
                                current / 1048576.0, total / 1048576.0));
                    });
                };
                // Only a strictly newer versionCode triggers a download. An equal version goes on
                // to the data install.
                if (apk != null && apk.getLong("versionCode") > currentVersion) {
                    File candidate = MobileUpdate.downloadApk(getFilesDir(), apk,
                            NativeDataInstaller.HTTPS, progress);
                    // The worker ends here without installing native data. The APK is stored only
                    // after verification, and installation continues from showInstall on the UI
                    // thread.
                    verifyApk(candidate, apk);
                    pendingApk = candidate;
                    pendingApkInfo = apk;
                    runOnUiThread(() -> { if (!destroyed) showInstall(); });
                    return;
                }
                // No newer APK was offered, but the installed app is below the catalog minimum, so
                // the game cannot proceed.
                if (currentVersion < catalog.payload.getLong("minNativeVersion"))
                    throw new IOException("Yeni uygulama sürümü gerekiyor.");
                byte[] nativeManifest = MobileUpdate.bundledManifest(assets, abi);
                // When the app is ahead of the catalog, the bundled manifest is used as is.
                // Otherwise MobileUpdate combines the catalog with the bundled manifest.
                byte[] manifest = bundledIsNewer ? nativeManifest :
                        MobileUpdate.effectiveManifest(catalog, nativeManifest);
                // The installer reads native-data.json from the chosen manifest bytes and every
                // other path from the APK assets.
                NativeDataInstaller installer = new NativeDataInstaller(getFilesDir(),
                        path -> "native-data.json".equals(path)
                                ? new ByteArrayInputStream(manifest) : assets.open(path),
                        NativeDataInstaller.HTTPS, progress);
                installer.install();
                // This is reached only if install returns without throwing; any exception skips it
                // and goes to the retry path.
                MobileUpdate.commit(getFilesDir(), catalog);
                File clientConfig = new File(getFilesDir(), "metin2.cfg");
                // The config is written only on first run, and an existing file is kept. WIDTH
                // takes the larger dimension and HEIGHT the smaller, so 1080x2400 gives WIDTH
                // 2400, HEIGHT 1080 in either orientation.
                if (!clientConfig.exists()) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                    try (Writer writer = new OutputStreamWriter(
                            new FileOutputStream(clientConfig), "US-ASCII")) {
                        writer.write("WIDTH " + Math.max(metrics.widthPixels, metrics.heightPixels) + "\n"
                                + "HEIGHT " + Math.min(metrics.widthPixels, metrics.heightPixels) + "\n"
                                + "BPP 32\nFREQUENCY 60\nWINDOWED 0\nVISIBILITY 3\nSOFTWARE_CURSOR 0\n");
                    }
                }
                runOnUiThread(() -> {
                    if (destroyed) return;
                    startActivity(new Intent(this, TorbefenActivity.class));
                    finish();
                });
            } catch (Exception e) {
                // On failure, worker is cleared so a retry can start a new thread, and the
                // exception message is shown as the detail text.
                Log.e("ArtemisInstaller", "Asset preparation failed", e);
                runOnUiThread(() -> {
                    if (destroyed) return;
                    worker = null;
                    status.setText("Dosyalar hazırlanamadı");
                    detail.setText(e.getMessage());
                    retry.setVisibility(View.VISIBLE);
                });
            }
        }, "ArtemisAssetInstaller");
        worker.start();
    }

    /**
     * Uses getLongVersionCode on API 28 and later, and the int field on older versions.
     */
    private long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Returns the signer certificates Base64-encoded in a set, so comparing two sets ignores order
     * and duplicates. A missing or empty signature list throws.
     */
    private Set<String> certificates(PackageInfo info) throws IOException {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
                : info.signatures;
        if (signatures == null || signatures.length == 0)
            throw new IOException("Uygulama imzası okunamadı.");
        Set<String> names = new HashSet<>();
        for (Signature signature : signatures)
            names.add(Base64.getEncoder().encodeToString(signature.toByteArray()));
        return names;
    }

    /**
     * The candidate must parse as an archive, carry this app's package name and exactly the
     * versionCode from the catalog, and have the same signer set as the installed app. Any
     * mismatch throws.
     */
    private void verifyApk(File candidate, JSONObject expected) throws Exception {
        int signingFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo candidateInfo = getPackageManager().getPackageArchiveInfo(
                candidate.getAbsolutePath(), signingFlag);
        PackageInfo installedInfo = getPackageManager().getPackageInfo(getPackageName(), signingFlag);
        if (candidateInfo == null || !getPackageName().equals(candidateInfo.packageName) ||
                versionCode(candidateInfo) != expected.getLong("versionCode") ||
                !certificates(installedInfo).equals(certificates(candidateInfo)))
            throw new IOException("Uygulama güncellemesinin kimliği veya imzası geçersiz.");
    }

    private void showInstall() {
        status.setText("Uygulama güncellemesi hazır");
        detail.setText("Kurulumu Android ekranından onaylayın. Oyun verileriniz korunur.");
        retry.setText("Güncellemeyi yükle");
        retry.setOnClickListener(v -> installApk());
        retry.setVisibility(View.VISIBLE);
        // If the app may already request installs, the install starts right away. Otherwise the
        // user taps the button.
        if (getPackageManager().canRequestPackageInstalls()) installApk();
    }

    private void installApk() {
        if (pendingApk == null) return;
        try {
            // The APK is verified again on every attempt, immediately before the installer intent
            // is built.
            verifyApk(pendingApk, pendingApkInfo);
            // Without the install permission, this opens the unknown-sources settings screen for
            // this package and lets onResume retry.
            if (!getPackageManager().canRequestPackageInstalls()) {
                waitingForInstallPermission = true;
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
                return;
            }
            waitingForInstallPermission = false;
            // Points at the only path ApkUpdateProvider serves, /candidate.apk.
            Uri file = Uri.parse("content://" + getPackageName() + ".apk-update/candidate.apk");
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(file, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Places the same URI in ClipData alongside the data field, together with the
            // read-permission flag.
            install.setClipData(ClipData.newRawUri("Artemis2", file));
            // Asks the installer to report a result back under request code 102.
            install.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            startActivityForResult(install, 102);
        } catch (Exception e) {
            detail.setText(e.getMessage());
            retry.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Continues the install only after returning from settings with the permission now
        // granted.
        if (waitingForInstallPermission && getPackageManager().canRequestPackageInstalls()) {
            waitingForInstallPermission = false;
            installApk();
        }
    }

    @Override
    protected void onDestroy() {
        // destroyed is marked first so callbacks already queued by the worker do nothing; then the
        // worker thread is interrupted.
        destroyed = true;
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }
}
