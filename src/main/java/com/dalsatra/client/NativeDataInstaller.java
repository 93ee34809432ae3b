/*
 * Installs the game data files listed in a bundled JSON manifest into a root folder, either by
 * copying them from app assets or by downloading them over HTTPS with resume. install() takes a
 * file lock and validates every manifest entry before writing anything. It then checks existing
 * files, using a cached ready record to skip rehashing, and checks free space. Each missing file
 * is written to a digest-named ".part" file, verified by length and SHA-256, and moved into place
 * atomically. The shared buffer and the total/completed counters are instance state used by
 * readSmall, digest and copy, so calls on one instance must not overlap.
 */
package com.dalsatra.client;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeDataInstaller {
    /**
     * Extra free space demanded beyond the bytes still to be written: 64L << 20 = 67,108,864
     * bytes.
     */
    private static final long RESERVE = 64L << 20;

    /**
     * The default transport turns off redirects, so a redirect reaches download() as a 3xx status
     * and is rejected there. It asks for identity encoding so that byte counts match file sizes,
     * and for offset > 0 it sends an open-ended range, e.g. offset 1000 gives "bytes=1000-".
     */
    public static final Transport HTTPS = (url, offset) -> {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (offset > 0L) {
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
        }
        try {
            final int status = connection.getResponseCode();
            final String encoding = connection.getContentEncoding();
            // A compressed body would make the length and the copied byte count differ from the
            // on-disk size, so any other encoding fails here.
            if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
                throw new IOException("Beklenmeyen indirme biçimi.");
            }
            return new Response() {
                @Override public int status() { return status; }
                @Override public long length() { return connection.getContentLengthLong(); }
                @Override public String range() { return connection.getHeaderField("Content-Range"); }
                @Override public InputStream body() throws IOException { return connection.getInputStream(); }
                @Override public void close() { connection.disconnect(); }
            };
        } catch (IOException e) {
            // The caller never receives a Response to close on this path, so the connection is
            // released here.
            connection.disconnect();
            throw e;
        }
    };

    private final File root;
    private final Assets assets;
    private final Transport transport;
    private final Progress progress;
    private final File incoming;
    /**
     * A 256 KiB buffer is reused by readSmall, digest and copy, one call at a time.
     */
    private final byte[] buffer = new byte[256 << 10];
    /**
     * total is the sum of the manifest sizes. completed counts bytes already verified or finished
     * and is the base that copy() adds to when it reports progress.
     */
    private long total;
    private long completed;

    public interface Assets { InputStream open(String path) throws IOException; }
    public interface Progress { void update(String label, long done, long total); }
    public interface Response extends AutoCloseable {
        int status();
        long length();
        String range();
        InputStream body() throws IOException;
        @Override void close();
    }
    public interface Transport { Response open(String url, long offset) throws IOException; }

    public NativeDataInstaller(File root, Assets assets, Transport transport, Progress progress)
            throws IOException {
        // Canonicalised so that target()'s plain string comparison against root.getPath() can
        // match.
        this.root = root.getCanonicalFile();
        this.assets = assets;
        this.transport = transport;
        this.progress = progress;
        incoming = target("native-incoming");
    }

    private static void cancelled() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Hazırlama durduruldu.");
        }
    }

    /**
     * Accepts a path only if its canonical form equals the plain join of root and path. Any "..",
     * a symlink leading elsewhere or an aliasing difference therefore fails, e.g. root /r with
     * "pack/a.epk" must resolve exactly to /r/pack/a.epk.
     */
    private File target(String path) throws IOException {
        final File file = new File(root, path);
        final String expected = root.getPath() + File.separator
                + path.replace('/', File.separatorChar);
        if (!file.getCanonicalPath().equals(expected)) {
            throw new IOException("Geçersiz oyun dosyası yolu.");
        }
        return file;
    }

    /**
     * Allow-list check on manifest paths: limited characters and length, no empty, "." or ".."
     * segments, and only the listed file kinds.
     */
    public static boolean safePath(String path) {
        if (path == null || path.length() > 240 || !path.matches("[A-Za-z0-9_./-]+")) {
            return false;
        }
        // The -1 limit keeps trailing empty parts, so "a/" and "a//b" both fail.
        for (final String part : path.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                return false;
            }
        }
        final String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".exe") || lower.endsWith(".dll") || lower.endsWith(".pyd")) {
            return false;
        }
        // && binds tighter than ||, so "pack/" pairs only with .eix/.epk and the four folder
        // prefixes pair only with the media extensions. For example, "data/x.png" passes, and
        // "data/x.py" passes through the .py rule.
        return lower.endsWith(".py") || lower.equals("loca.cfg") || lower.equals("config/locale.cfg")
                || lower.equals("pack/index") || lower.startsWith("pack/")
                && (lower.endsWith(".eix") || lower.endsWith(".epk"))
                || lower.matches("mobile/01_artemis_visual_[1-3]\\.zip")
                || (lower.startsWith("mobile_ui/") || lower.startsWith("data/")
                || lower.startsWith("bgm/") || lower.startsWith("fonts/"))
                && (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".mp3")
                || lower.endsWith(".ttf") || lower.endsWith(".txt"));
    }

    private static boolean allowedUrl(String raw, String path) {
        try {
            final URI uri = new URI(raw);
            // The raw authority must equal the host exactly, so a port or user info fails. The URL
            // must end in "/" + path and contain no ".." or percent escapes. A URI without a
            // scheme gives null here, and the NullPointerException is caught below as false.
            return uri.getScheme().equals("https")
                    && "patch.game.example".equals(uri.getRawAuthority())
                    && uri.getRawQuery() == null && uri.getRawFragment() == null
                    && (uri.getRawPath().startsWith("/patch/releases/")
                    || uri.getRawPath().startsWith("/patch/files/"))
                    && uri.getRawPath().endsWith("/" + path)
                    && !uri.getRawPath().contains("..") && !uri.getRawPath().contains("%");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Reads the whole stream into memory, refusing more than 2 << 20 = 2,097,152 bytes, and closes
     * the input through the try-with-resources.
     */
    private byte[] readSmall(InputStream input) throws IOException {
        try (input; ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (bytes.size() + read > (2 << 20)) {
                    throw new IOException("Hazırlama listesi çok büyük.");
                }
                bytes.write(buffer, 0, read);
            }
            return bytes.toByteArray();
        }
    }

    private static String hex(byte[] data) {
        final StringBuilder out = new StringBuilder(data.length * 2);
        // b & 255 makes the byte unsigned, so -1 becomes "ff" and the output matches the
        // manifest's lowercase form.
        for (byte b : data) out.append(String.format(Locale.ROOT, "%02x", b & 255));
        return out.toString();
    }

    /**
     * Streams the file through SHA-256 and checks for interruption after every chunk, so hashing a
     * large file can be stopped.
     */
    private String digest(File input) throws Exception {
        final MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(input)) {
            int read;
            while ((read = in.read(buffer)) >= 0) {
                cancelled();
                sha.update(buffer, 0, read);
            }
        }
        return hex(sha.digest());
    }

    private void atomic(File from, File to) throws IOException {
        // With ATOMIC_MOVE the target holds either its old content or the complete new file.
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }

    public void install() throws Exception {
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Oyun klasörü oluşturulamadı.");
        }
        if (!incoming.isDirectory() && !incoming.mkdirs()) {
            throw new IOException("İndirme klasörü oluşturulamadı.");
        }
        try (RandomAccessFile lockFile = new RandomAccessFile(target("native-install.lock"), "rw");
             FileChannel channel = lockFile.getChannel();
             FileLock lock = channel.tryLock()) {
            if (lock == null) throw new IOException("Oyun dosyaları zaten hazırlanıyor.");
            final byte[] manifestBytes = readSmall(assets.open("native-data.json"));
            final JSONObject manifest = new JSONObject(new String(manifestBytes,
                    StandardCharsets.UTF_8));
            // The release string is only checked for its format and is not used further.
            if (manifest.getInt("schema") != 1
                    || !manifest.getString("release").matches("[A-Za-z0-9._-]{1,80}")) {
                throw new IOException("Geçersiz oyun sürümü.");
            }
            // A digest of the raw manifest bytes, recorded in the ready file.
            final String manifestDigest = hex(MessageDigest.getInstance("SHA-256").digest(manifestBytes));
            final JSONArray files = manifest.getJSONArray("files");
            if (files.length() < 1 || files.length() > 8192) {
                throw new IOException("Geçersiz dosya listesi.");
            }
            final Set<String> paths = new HashSet<>();
            total = 0;
            completed = 0;
            for (int i = 0; i < files.length(); i++) {
                final JSONObject entry = files.getJSONObject(i);
                final String path = entry.getString("path");
                final long size = entry.getLong("size");
                // Paths are deduplicated in lowercase, so two entries differing only in case
                // cannot target one file. The has == has test rejects entries with both or neither
                // of "url" and "asset".
                if (!safePath(path) || !paths.add(path.toLowerCase(Locale.ROOT))
                        || size < 0 || size > (1L << 30)
                        || !entry.getString("sha256").matches("[a-f0-9]{64}")
                        || entry.has("url") == entry.has("asset")) {
                    throw new IOException("Geçersiz oyun dosyası.");
                }
                if (entry.has("url") && !allowedUrl(entry.getString("url"), path)) {
                    throw new IOException("Güvenilmeyen indirme adresi.");
                }
                if (entry.has("asset")
                        && !entry.getString("asset").equals("runtime/" + path)) {
                    throw new IOException("Geçersiz uygulama verisi.");
                }
                // Called only for its check, so a bad path fails before anything is written.
                target(path);
                total += size;
                // Running total capped at 8L << 30 bytes, checked after each entry.
                if (total > (8L << 30)) throw new IOException("Oyun verisi çok büyük.");
            }
            JSONObject known = new JSONObject();
            final File readyFile = target("native-ready.json");
            try {
                if (readyFile.isFile()) {
                    known = new JSONObject(new String(readSmall(new FileInputStream(readyFile)),
                            StandardCharsets.UTF_8)).getJSONObject("files");
                }
            } catch (Exception ignored) {
                // A damaged ready file is ignored; files are then checked by digest.
            }
            final boolean[] done = new boolean[files.length()];
            long needed = 0;
            for (int i = 0; i < files.length(); i++) {
                cancelled();
                final JSONObject entry = files.getJSONObject(i);
                final File out = target(entry.getString("path"));
                progress.update("Dosyalar doğrulanıyor", completed, total);
                final JSONObject hint = known.optJSONObject(entry.getString("path"));
                // A file counts as done only at the manifest size and with either a matching hint
                // (same digest, size and modification time) or a freshly computed matching digest.
                // Because of ||, hashing runs only when the hint misses.
                done[i] = out.isFile()
                        && out.length() == entry.getLong("size")
                        && (hint != null && entry.getString("sha256").equals(hint.optString("sha256"))
                                && hint.optLong("size", -1) == out.length()
                                && hint.optLong("modified", -1) == out.lastModified()
                        || entry.getString("sha256").equals(digest(out)));
                // needed sums the manifest sizes of entries not done, even when a partial .part
                // file already exists.
                if (done[i]) completed += out.length(); else needed += entry.getLong("size");
            }
            if (needed > 0) {
                final long available = root.getUsableSpace();
                // For example, needed of 100 MiB requires 164 MiB usable. The message divides by 1
                // MiB and rounds down.
                if (available < needed + RESERVE) {
                    throw new IOException("Yeterli boş alan yok. En az "
                            + (needed + RESERVE) / (1L << 20)
                            + " MB alan gerekli.");
                }
            }

            final JSONObject nextKnown = new JSONObject();
            for (int i = 0; i < files.length(); i++) {
                cancelled();
                final JSONObject entry = files.getJSONObject(i);
                final File out = target(entry.getString("path"));
                final long size = entry.getLong("size");
                if (!done[i]) {
                    // Named by digest so that an interrupted download resumes from the same file
                    // on the next run.
                    final File part = new File(incoming, entry.getString("sha256") + ".part");
                    if (!part.getCanonicalFile().getParentFile().equals(incoming)) {
                        throw new IOException("Geçersiz indirme yolu.");
                    }
                    if (!out.getParentFile().isDirectory() && !out.getParentFile().mkdirs()) {
                        throw new IOException("Oyun klasörü hazırlanamadı.");
                    }
                    // Assets are copied from byte zero each time into a truncated part file. Only
                    // downloads resume.
                    if (entry.has("asset")) {
                        try (InputStream input = assets.open(entry.getString("asset"));
                             FileOutputStream output = new FileOutputStream(part)) {
                            copy(input, output, 0, size, "Oyun hazırlanıyor");
                            output.getFD().sync();
                        }
                    } else {
                    download(entry, part);
                    }
                    // Both sources are verified the same way, and a bad part file is deleted so
                    // the next attempt starts over.
                    if (part.length() != size
                            || !entry.getString("sha256").equals(digest(part))) {
                        Files.deleteIfExists(part.toPath());
                        throw new IOException("Oyun dosyası doğrulanamadı; yeniden dene.");
                    }
                    atomic(part, out);
                    // completed advances only after the move, so an entry that failed is never
                    // counted.
                    completed += size;
                }
                // The record stores the file's actual length and modification time after the move,
                // so an unchanged file matches the hint next run and skips hashing.
                nextKnown.put(entry.getString("path"), new JSONObject()
                        .put("size", out.length())
                        .put("modified", out.lastModified())
                        .put("sha256", entry.getString("sha256")));
            }
            // Written to a temporary name, synced, then renamed, so an interruption leaves either
            // the old record or the new one.
            final File nextReadyFile = target("native-ready.next");
            try (FileOutputStream ready = new FileOutputStream(nextReadyFile)) {
                ready.write(new JSONObject().put("manifest", manifestDigest)
                        .put("files", nextKnown).toString().getBytes(StandardCharsets.UTF_8));
                ready.getFD().sync();
            }
            atomic(nextReadyFile, readyFile);
            progress.update("Oyun başlatılıyor", total, total);
        }
    }

    /**
     * local starts at the resume offset, so bytes already on disk count toward the size. A chunk
     * that would go past size fails at once, e.g. size 1000 with local 900 and a 200-byte read.
     */
    private void copy(InputStream input, FileOutputStream output, long start, long size,
                      String label) throws IOException {
        long local = start;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            cancelled();
            if (read > size - local) {
                throw new IOException("İndirme boyutu geçersiz.");
            }
            output.write(buffer, 0, read);
            local += read;
            progress.update(label, completed + local, total);
        }
        // On a short stream the partial file stays, and download() resumes from its length next
        // run.
        if (local != size) {
            throw new IOException("İndirme kesildi; yeniden denediğinde devam edecek.");
        }
    }

    private void download(JSONObject entry, File out) throws Exception {
        final long size = entry.getLong("size");
        // An empty entry needs no request, so an empty file is created and synced.
        if (size == 0) {
            try (FileOutputStream output = new FileOutputStream(out)) {
                output.getFD().sync();
            }
            return;
        }
        if (out.length() > size) Files.deleteIfExists(out.toPath());
        // A complete and matching part file from an earlier run skips the request, and install()
        // verifies it again afterwards.
        if (out.isFile() && out.length() == size
                && entry.getString("sha256").equals(digest(out))) {
            return;
        }
        // A full-size file that failed the digest restarts from zero. Otherwise the download
        // resumes at the current length, which is 0 when the file is missing.
        final long start = out.length() == size ? 0 : out.length();
        if (start != out.length()) Files.deleteIfExists(out.toPath());
        try (Response response = transport.open(entry.getString("url"), start)) {
            final long expectedStart;
            // A 200 response carries the whole body, so writing starts at zero and the file is
            // truncated.
            if (response.status() == 200) {
                expectedStart = 0;
            } else if (response.status() == 206
                    && Objects.equals(response.range(),
                    "bytes " + start + "-" + (size - 1) + "/" + size)) {
                expectedStart = start;
            } else {
                throw new IOException("İndirme sunucusu geçerli cevap vermedi; yeniden dene.");
            }
            // A negative length means the server gave none, and the byte count is then checked
            // only by copy().
            if (response.length() >= 0 && response.length() != size - expectedStart) {
                throw new IOException("İndirme boyutu eşleşmiyor.");
            }
            try (InputStream input = response.body();
                 FileOutputStream output = new FileOutputStream(out, expectedStart > 0)) {
                copy(input, output, expectedStart, size, "Oyun dosyaları indiriliyor");
                output.getFD().sync();
            }
        }
    }
}
