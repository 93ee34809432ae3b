/*
 * Downloads a signed JSON update catalog, checks its RSA signature, schema and sequence, and helps
 * install the native data and APK it describes. fetch reads the last committed sequence from the
 * state file, downloads the channel document through the Transport and passes it to verify, which
 * returns a Catalog. forAbi swaps in an ABI-specific manifest, and effectiveManifest marks remote
 * files that identical bundled assets can supply. commit stores the catalog sequence, which the
 * next fetch uses as its minimum. downloadApk resumes a partial download named by the expected
 * digest and moves it to a fixed target only after a SHA-256 match.
 */
package com.torbefen.mobil;

import com.dalsatra.client.NativeDataInstaller;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches and verifies the signed mobile update catalog and downloads verified APK updates.
 */
public final class MobileUpdate {
    /**
     * Asset name of the DER-encoded X.509 RSA public key that fetch reads and passes to verify.
     */
    private static final String PUBLIC_KEY = "mobile-update-public.der";
    /**
     * State file holding the last committed sequence, written by commit and read by fetch.
     */
    private static final String STATE = "mobile-update-state.json";
    /**
     * 2 MiB cap, enforced while streaming in small and checked again in verify for documents
     * passed in directly.
     */
    private static final int MAX_DOCUMENT = 2 * 1024 * 1024;

    /**
     * Wraps a catalog payload; sequence is read eagerly, so construction throws JSONException when
     * it is missing.
     */
    public static final class Catalog {
        public final JSONObject payload;
        public final long sequence;
        Catalog(JSONObject value) throws JSONException {
            payload = value;
            sequence = value.getLong("sequence");
        }
        /**
         * A missing ABI key raises IOException with a user-facing message, while a missing "apks"
         * object raises JSONException.
         */
        public JSONObject apk(String abi) throws JSONException, IOException {
            JSONObject apks = payload.getJSONObject("apks");
            if (!apks.has(abi)) {
                throw new IOException("Bu cihaz için uygulama güncellemesi bulunamadı.");
            }
            return apks.getJSONObject(abi);
        }
    }

    /**
     * True only if the installed code meets minNativeVersion and exceeds the highest versionCode
     * across all ABIs, e.g. min 100 with apks 120 and 125: installed 130 gives true, 125 gives
     * false and 90 gives false; empty apks gives false.
     */
    public static boolean bundledAheadOfCatalog(Catalog update, long installedCode)
            throws JSONException {
        long minimum = update.payload.getLong("minNativeVersion");
        if (installedCode < minimum) {
            return false;
        }
        JSONObject published = update.payload.getJSONObject("apks");
        if (published.length() == 0) {
            return false;
        }
        long latest = 0L;
        Iterator<String> abis = published.keys();
        while (abis.hasNext()) {
            latest = Math.max(latest, published.getJSONObject(abis.next()).getLong("versionCode"));
        }
        return installedCode > latest;
    }

    /**
     * Returns the same instance when there is no per-ABI manifest; otherwise builds a new Catalog
     * whose "manifest" is the ABI entry.
     */
    public static Catalog forAbi(Catalog update, String abi) throws JSONException {
        if (!update.payload.has("abiManifests")) {
            return update;
        }
        JSONObject manifests = update.payload.getJSONObject("abiManifests");
        if (!manifests.has(abi)) {
            return update;
        }
        // The string round trip makes a deep copy, so put does not change the payload shared with
        // the original Catalog.
        JSONObject abiScoped = new JSONObject(update.payload.toString());
        abiScoped.put("manifest", manifests.getJSONObject(abi));
        return new Catalog(abiScoped);
    }

    /**
     * Reads the whole stream into memory and closes it, because try-with-resources takes ownership
     * of the passed stream.
     */
    private static byte[] small(InputStream stream) throws IOException {
        try (InputStream source = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = source.read(buffer)) != -1) {
                // Checked before writing, so a total of exactly MAX_DOCUMENT is allowed and one
                // byte more throws.
                if (output.size() + count > MAX_DOCUMENT) {
                    throw new IOException("Güncelleme listesi çok büyük.");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * The outer JSON carries base64 "payload" and "signature"; the SHA256withRSA signature covers
     * the decoded payload bytes, which are parsed only after they verify.
     */
    public static Catalog verify(byte[] document, byte[] publicKey, String profile,
                                 long currentSequence) throws Exception {
        if (document.length > MAX_DOCUMENT) {
            throw new IOException("Güncelleme listesi çok büyük.");
        }
        JSONObject root = new JSONObject(new String(document, "UTF-8"));
        byte[] payload = Base64.getDecoder().decode(root.getString("payload"));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(publicKey)));
        signature.update(payload);
        if (!signature.verify(Base64.getDecoder().decode(root.getString("signature")))) {
            throw new IOException("Güncelleme imzası doğrulanamadı.");
        }
        JSONObject catalog = new JSONObject(new String(payload, "UTF-8"));
        // An equal sequence passes, so refetching the committed catalog is accepted, e.g. with
        // currentSequence 5, sequence 5 passes and 4 throws; sequence must also be at least 1.
        if (catalog.getInt("schema") != 1 || !profile.equals(catalog.getString("profile"))
                || catalog.getLong("sequence") < currentSequence
                || catalog.getLong("sequence") < 1) {
            throw new IOException("Geçersiz veya eski güncelleme listesi.");
        }
        validateManifest(catalog.getJSONObject("manifest"));
        if (catalog.has("abiManifests")) {
            JSONObject abis = catalog.getJSONObject("abiManifests");
            // At most three ABI manifests, each named after one of the three accepted ABIs and
            // validated like the main manifest.
            if (abis.length() > 3) {
                throw new IOException("Geçersiz mimari listesi.");
            }
            Iterator<String> names = abis.keys();
            while (names.hasNext()) {
                String name = names.next();
                if (!name.equals("armeabi-v7a") && !name.equals("arm64-v8a")
                        && !name.equals("x86_64")) {
                    throw new IOException("Geçersiz mimari.");
                }
                validateManifest(abis.getJSONObject(name));
            }
        }
        return new Catalog(catalog);
    }

    /**
     * Requires a release id of 1–80 letters, digits, dots, underscores or hyphens and 1–8192 file
     * entries; each entry needs "url" and may not carry "asset", which only effectiveManifest
     * adds.
     */
    private static void validateManifest(JSONObject manifest) throws Exception {
        if (manifest.getInt("schema") != 1
                || !manifest.getString("release").matches("[A-Za-z0-9._-]{1,80}")) {
            throw new IOException("Geçersiz veri sürümü.");
        }
        JSONArray files = manifest.getJSONArray("files");
        if (files.length() < 1 || files.length() > 8192) {
            throw new IOException("Geçersiz dosya listesi.");
        }
        for (int i = 0; i < files.length(); i++) {
            if (files.getJSONObject(i).has("asset") || !files.getJSONObject(i).has("url")) {
                throw new IOException("Geçersiz uzaktan dosya kaydı.");
            }
        }
    }

    /**
     * Only the live and qa profiles are accepted, and the profile selects the channel URL.
     */
    public static Catalog fetch(File directory, NativeDataInstaller.Assets assets, String profile,
                                NativeDataInstaller.Transport transport) throws Exception {
        if (!profile.equals("live") && !profile.equals("qa")) {
            throw new IOException("Geçersiz bağlantı profili.");
        }
        String url = "https://updates.example/patch/mobile/client-" + profile
                + "-channel.json";
        // With no state file the minimum stays 0, so the first fetch accepts any sequence of at
        // least 1.
        long previous = 0L;
        File state = new File(directory, STATE);
        if (state.isFile()) {
            previous = new JSONObject(new String(small(new FileInputStream(state)), "UTF-8"))
                    .getLong("sequence");
        }
        byte[] document;
        // Requests from offset 0, and any status other than 200 is an error.
        try (NativeDataInstaller.Response response = transport.open(url, 0L)) {
            if (response.status() != 200) {
                throw new IOException("Güncelleme sunucusuna ulaşılamadı.");
            }
            document = small(response.body());
        }
        return verify(document, small(assets.open(PUBLIC_KEY)), profile, previous);
    }

    /**
     * Copies the catalog manifest and indexes installed files by path (a later duplicate path
     * wins). Each remote file whose bundled entry has an asset and equal size and sha256 gets its
     * url replaced by that asset, e.g. remote {path x, size 10, sha256 abc, url u} plus bundled
     * {path x, asset y, size 10, sha256 abc} gives {path x, size 10, sha256 abc, asset y}.
     */
    public static byte[] effectiveManifest(Catalog update, byte[] installedManifest)
            throws Exception {
        JSONObject result = new JSONObject(update.payload.getJSONObject("manifest").toString());
        JSONArray installed = new JSONObject(new String(installedManifest, "UTF-8"))
                .getJSONArray("files");
        Map<String, JSONObject> local = new HashMap<>();
        for (int i = 0; i < installed.length(); i++) {
            JSONObject file = installed.getJSONObject(i);
            local.put(file.getString("path"), file);
        }
        JSONArray files = result.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            JSONObject remote = files.getJSONObject(i);
            JSONObject bundled = local.get(remote.getString("path"));
            // Reuse the bundled asset instead of downloading when size and digest match.
            if (bundled != null && bundled.has("asset")
                    && bundled.getLong("size") == remote.getLong("size")
                    && bundled.getString("sha256").equals(remote.getString("sha256"))) {
                remote.remove("url");
                remote.put("asset", bundled.getString("asset"));
            }
        }
        return result.toString().getBytes("UTF-8");
    }

    public static byte[] bundledManifest(NativeDataInstaller.Assets assets) throws IOException {
        return small(assets.open("native-data.json"));
    }

    /**
     * Only armeabi-v7a has its own manifest; the shared one is used only when that open throws
     * FileNotFoundException, while other IOExceptions propagate.
     */
    public static byte[] bundledManifest(NativeDataInstaller.Assets assets, String abi)
            throws IOException {
        if (abi.equals("armeabi-v7a")) {
            try {
                return small(assets.open("native-data-armeabi-v7a.json"));
            } catch (FileNotFoundException ignored) {
                // Fall back to the shared manifest.
            }
        }
        return bundledManifest(assets);
    }

    /**
     * Writes and fsyncs a sibling file, then atomically renames it over the state file, so a crash
     * leaves either the old or the new sequence.
     */
    public static void commit(File directory, Catalog update) throws Exception {
        File next = new File(directory, "mobile-update-state.next");
        try (FileOutputStream output = new FileOutputStream(next)) {
            output.write(new JSONObject().put("sequence", update.sequence).toString()
                    .getBytes("UTF-8"));
            output.getFD().sync();
        }
        Files.move(next.toPath(), new File(directory, STATE).toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Accepts only https on exactly this authority, with no query or fragment, the release path
     * prefix, an .apk suffix and no ".." or percent escapes; a parse failure returns false.
     */
    public static boolean allowedApkUrl(String value) {
        try {
        URI uri = new URI(value);
        // The raw authority is compared whole, so a port or user info makes it fail.
        return "https".equals(uri.getScheme()) && "updates.example".equals(uri.getRawAuthority())
                && uri.getRawQuery() == null && uri.getRawFragment() == null
                && uri.getRawPath().startsWith("/patch/releases/mobile-client-")
                && uri.getRawPath().endsWith(".apk") && !uri.getRawPath().contains("..")
                && !uri.getRawPath().contains("%");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Streams the file through SHA-256 and returns lowercase hex, the form that downloadApk's
     * [a-f0-9]{64} check expects, stopping with InterruptedIOException if the thread is
     * interrupted.
     */
    private static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[256 * 1024];
        try (InputStream input = new FileInputStream(file)) {
            for (int read; (read = input.read(buffer)) != -1;) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException();
                }
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest()) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /** Returns only a digest-verified installable APK. */
    public static File downloadApk(File directory, JSONObject apk,
                                   NativeDataInstaller.Transport transport,
                                   NativeDataInstaller.Progress progress) throws Exception {
        String url = apk.getString("url");
        String expected = apk.getString("sha256");
        long size = apk.getLong("size");
        // The size must be between 1 byte and 512 MiB.
        if (!allowedApkUrl(url) || !expected.matches("[a-f0-9]{64}") || size < 1
                || size > 512L * 1024L * 1024L) {
            throw new IOException("Geçersiz uygulama güncellemesi.");
        }
        File update = new File(directory, "mobile-update");
        if (!update.isDirectory() && !update.mkdirs()) {
            throw new IOException("Güncelleme klasörü hazırlanamadı.");
        }
        // A target that already matches size and digest is returned without any network request.
        File target = new File(update, "Artemis2.apk");
        // Naming the partial file by its digest means bytes of a different release are never
        // resumed into.
        File part = new File(update, expected + ".part");
        if (target.isFile() && target.length() == size && hash(target).equals(expected)) {
            return target;
        }
        // File.length gives 0 for a missing file, so a fresh download starts at offset 0.
        long offset = part.length();
        // A partial longer than the expected size cannot be a prefix of it, so it is deleted and
        // the download restarts.
        if (offset > size) {
            Files.deleteIfExists(part.toPath());
            offset = 0;
        }
        // When the partial is already full size, the request is skipped and the digest check below
        // decides.
        if (offset != size) {
            // Errors propagate and keep the .part so a retry can resume from its current size.
            try (NativeDataInstaller.Response response = transport.open(url, offset)) {
                // 200 means the server ignored the range, so offset resets to 0 and the output
                // opens without append, truncating the partial.
                if (response.status() == 200) {
                    offset = 0;
                } else if (response.status() != 206 || !Objects.equals(response.range(),
                        "bytes " + offset + "-" + (size - 1) + "/" + size)) {
                    throw new IOException("Uygulama indirme yanıtı geçersiz.");
                }
                // A negative length means unknown and is allowed; the per-read check below still
                // bounds the body.
                if (response.length() >= 0 && response.length() != size - offset) {
                    throw new IOException("Uygulama boyutu eşleşmiyor.");
                }
                try (InputStream input = response.body();
                     FileOutputStream output = new FileOutputStream(part, offset > 0)) {
                    byte[] buffer = new byte[256 * 1024];
                    for (int read; (read = input.read(buffer)) != -1;) {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedIOException();
                        }
                        // Rejects a read that would take the partial past the expected size,
                        // before writing it.
                        if (read > size - offset) {
                            throw new IOException("Uygulama boyutu geçersiz.");
                        }
                        output.write(buffer, 0, read);
                        // offset advances by each read, so progress reports the cumulative byte
                        // count out of the full size.
                        progress.update("Uygulama güncelleniyor", offset += read, size);
                    }
                    output.getFD().sync();
                }
            }
        }
        if (part.length() != size) {
            // Keep the partial file so a retry resumes from its current size.
            throw new EOFException("Uygulama indirmesi kesildi; yeniden denendiğinde devam edecek.");
        }
        // A digest mismatch deletes the partial so the next attempt starts from zero instead of
        // resuming corrupt bytes.
        if (!hash(part).equals(expected)) {
            Files.deleteIfExists(part.toPath());
            throw new IOException("Uygulama dosyası doğrulanamadı.");
        }
        // The atomic replace means the target is only ever a complete, digest-checked file.
        Files.move(part.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
        return target;
    }
}
