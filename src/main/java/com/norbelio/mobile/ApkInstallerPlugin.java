/*
 * Downloads an update APK, checks it against a SHA-256 hash and opens the system installer on it,
 * for calls coming from the web layer. Plugin methods check arguments and the install permission
 * on the calling thread, then hand the slow work to one single-thread executor, so downloads and
 * installs run one after another. The download path runs from downloadApk through doDownloadApk
 * and downloadFromMirrors to downloadTo, which resumes partial files using a size sidecar and
 * Range requests. The fields cancelled and activeConn are shared between that worker and
 * cancelDownload, which stops a running download by flag and by closing its connection. Progress
 * goes out to listeners as downloadProgress events.
 */
package com.norbelio.mobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

/**
 * Downloads an APK and hands it to the system package installer.
 *
 * Nothing here installs silently: the user always sees, and taps, the
 * system's install screen.
 */
@CapacitorPlugin(name = "ApkInstaller")
public class ApkInstallerPlugin extends Plugin {
    /**
     * One worker thread: a second downloadApk, installApk or installDownloaded waits in the queue
     * until the current job ends, so only one job at a time uses the shared cancelled, activeConn
     * and currentVia fields.
     */
    private final java.util.concurrent.ExecutorService executor =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * Asks the package manager whether the user has allowed this app to request package installs;
     * installApk and installDownloaded check it before queuing any work.
     */
    private boolean canInstall() {
        return getContext().getPackageManager().canRequestPackageInstalls();
    }

    /** Where the staged APK is parked, keyed by version. */
    private File apkFile(String version) {
        // Every character outside letters, digits, dot, underscore and dash becomes an underscore,
        // so a version like 2.1 beta/3 maps to norbelio-update-2.1_beta_3.apk and the name holds no
        // path separator.
        String safe = version.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getContext().getCacheDir(), "norbelio-update-" + safe + ".apk");
    }

    /**
     * Download a file over a flaky link.
     *
     * Bytes already on disk are kept and only the rest is fetched with a
     * `Range` request. The size the file has to end up at is remembered in a
     * sidecar file, and any EOF short of that is treated as a cut, not a
     * finish. A 200 restarts the file; a 206 must carry a `Content-Range`
     * that starts where the file on disk ends.
     *
     * On cancel the file is kept on purpose: the next call resumes.
     */
    private void downloadTo(String url, File dest) throws IOException, InterruptedException {
        // Default settings: a 30 s connect timeout and MAX_ATTEMPTS tries.
        downloadTo(url, dest, 30000, MAX_ATTEMPTS);
    }

    /**
     * Each attempt re-reads the on-disk length as its start offset, so bytes written by a cut
     * attempt are kept and the next attempt asks only for the rest. Returns normally only once the
     * file is judged complete; otherwise it throws on a non-5xx error status, on cancel, or after
     * maxAttempts failed tries, leaving the partial file and sidecar where they are.
     */
    private void downloadTo(String url, File dest, int connectTimeout, int maxAttempts)
            throws IOException, InterruptedException {
        File meta = totalFile(dest);
        // The sidecar total is used only when there are bytes on disk to resume; readTotal gives
        // -1 when the sidecar is missing or unreadable, which keeps progress silent until a
        // response supplies a length.
        long total = dest.exists() && dest.length() > 0 ? readTotal(meta) : -1;
        if (total > 0) progress(dest.length(), total);

        // ETag (or Last-Modified) of the last response, sent as If-Range so
        // a server whose file has changed sends it whole instead of a piece.
        String etag = null;
        // Holds the most recent failure so the final exception can carry its message and cause.
        IOException last = null;

        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            checkCancelled();
            // Example: with 4,000,000 bytes already on disk the request asks for bytes=4000000-
            // and a 206 reply must start at offset 4000000.
            long start = dest.exists() ? dest.length() : 0;

            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Published so cancelDownload can disconnect it from another thread; cleared again in
            // finally.
            activeConn = conn;
            try {
                conn.setInstanceFollowRedirects(true);
                conn.setConnectTimeout(connectTimeout);
                // A 60 s read timeout turns a stalled transfer into an IOException, which counts
                // as one failed attempt instead of holding the worker forever.
                conn.setReadTimeout(60000);
                // gzip would make the byte count meaningless, and the byte
                // count is how we know nothing was lost.
                conn.setRequestProperty("Accept-Encoding", "identity");
                if (start > 0) {
                    conn.setRequestProperty("Range", "bytes=" + start + "-");
                    if (etag != null) conn.setRequestProperty("If-Range", etag);
                }

                // The status decides how the body is written: 206 appends at start, 416 may mean
                // the file is already whole, any other 2xx rewrites the file from zero, 5xx is
                // retried, and anything else ends the download.
                int code = conn.getResponseCode();
                boolean append;
                if (code == 206) {
                    long[] range = parseContentRange(conn.getHeaderField("Content-Range"));
                    // A missing header, a wildcard start of -1, or a start other than the file's
                    // current length means the body would not line up with the disk; the
                    // IOException makes it a failed attempt. Example: bytes
                    // 4000000-9999999/10000000 with start 4000000 appends and sets total to
                    // 10000000.
                    if (range == null || range[0] != start) {
                        throw new IOException("bad Content-Range");
                    }
                    append = true;
                    total = range[1];
                } else if (code == 416 && start > 0) {
                    // Nothing left to fetch, if the server's size matches
                    // what is already on disk.
                    long[] range = parseContentRange(conn.getHeaderField("Content-Range"));
                    if (range != null && range[1] == start) {
                        progress(start, start);
                        meta.delete();
                        return;
                    }
                    // Otherwise it's not the file we started. Don't splice
                    // two versions together.
                    dest.delete();
                    meta.delete();
                    // continue skips the back-off wait but still uses up one attempt; the next
                    // attempt has start 0 and fetches the whole file.
                    continue;
                } else if (code / 100 == 2) {
                    append = false;
                    // A full reply, such as a 200 when the server ignores Range or the If-Range
                    // validator no longer matches, overwrites the file from offset zero.
                    // getContentLengthLong returns -1 when the length is unknown, and then any EOF
                    // counts as a finish.
                    start = 0;
                    total = conn.getContentLengthLong();
                } else if (code / 100 == 5) {
                    // Server errors are thrown as IOException, which the catch below records so
                    // the loop retries. The IllegalStateException for other codes is not an
                    // IOException, so it passes that catch and ends downloadTo at once.
                    throw new IOException("HTTP " + code);
                } else {
                    // A 4xx won't sort itself out if we ask again.
                    throw new IllegalStateException("HTTP " + code);
                }

                // This validator is sent as If-Range on a later resume within the same call only;
                // it is not stored, so a fresh call resumes without one.
                String tag = conn.getHeaderField("ETag");
                if (tag == null) tag = conn.getHeaderField("Last-Modified");
                etag = tag;
                // The expected size is saved before any body bytes are written, so a cut mid-body
                // still leaves a sidecar for the next call to resume against.
                writeTotal(meta, total);
                progress(start, total);

                long received = start;
                // Progress is throttled: an event goes out only when the whole-number percentage
                // changes or a second has passed, e.g. about 100 events for a fast 100 MB download
                // rather than one per 16 KB buffer.
                int lastPct = total > 0 ? (int) ((received * 100) / total) : -1;
                long lastEmit = System.currentTimeMillis();

                try (InputStream in = conn.getInputStream();
                        OutputStream out = new FileOutputStream(dest, append)) {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        // Checked per buffer, so a cancel takes effect at the next read; a read
                        // blocked on a dead link is ended by cancelDownload's disconnect instead.
                        checkCancelled();
                        out.write(buf, 0, n);
                        received += n;
                        int pct = total > 0 ? (int) ((received * 100) / total) : -1;
                        long now = System.currentTimeMillis();
                        if (pct != lastPct || now - lastEmit >= 1000) {
                            lastPct = pct;
                            lastEmit = now;
                            progress(received, total);
                        }
                    }
                    out.flush();
                }

                // An EOF short of the expected size is a cut, not a finish.
                if (total > 0 && received != total) {
                    // Recorded rather than thrown, so the loop falls through to the back-off and
                    // the next attempt resumes from the new length.
                    last = new IOException("connection closed at " + received + "/" + total + " bytes");
                } else {
                    // Complete: the sidecar is removed so a later call does not treat this file as
                    // a partial one.
                    meta.delete();
                    return;
                }
            } catch (IOException e) {
                last = e;
                // An IOException while cancelled usually comes from cancelDownload closing the
                // connection, so it is reported as cancellation instead of being retried.
                if (cancelled) throw new app.bridge.CancelledException();
            } finally {
                activeConn = null;
                // Runs on every exit from the attempt, including return, continue and a thrown
                // exception.
                conn.disconnect();
            }

            // The wait grows 1 s per attempt up to 5 s: attempts 1 to 5 wait 1, 2, 3, 4 and 5 s,
            // in 200 ms steps. No wait follows the last attempt.
            if (attempt < maxAttempts) {
                // Back off a little before the next attempt, still
                // answering a cancel every 200 ms.
                long wait = Math.min(1000L * attempt, 5000);
                for (long waited = 0; waited < wait; waited += 200) {
                    checkCancelled();
                    Thread.sleep(200);
                }
            }
        }

        // Whatever we got stays put. The next call picks up where the cut fell.
        throw new IOException("download kept getting cut off"
                + (last != null ? " (" + last.getMessage() + ")" : ""), last);
    }

    /** {start, size} from a `bytes a-b/size` Content-Range. The range may
     *  be the wildcard `*`, in which case start is -1. Null on anything
     *  else. */
    private static long[] parseContentRange(String h) {
        if (h == null) return null;
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("bytes (?:(\\d+)-\\d+|\\*)/(\\d+)")
                .matcher(h.trim());
        if (!m.matches()) return null;
        long start = m.group(1) != null ? Long.parseLong(m.group(1)) : -1;
        long size = Long.parseLong(m.group(2));
        return new long[] { start, size };
    }

    /**
     * Attempts per source for ordinary sources; LAN sources use 2 instead.
     */
    private static final int MAX_ATTEMPTS = 6;

    /** Label of the source currently being downloaded from, reported with
     *  each progress event. */
    private volatile String currentVia = null;

    /**
     * Suffix of the sidecar holding the expected byte count beside a download, e.g.
     * norbelio-update-2.0.apk.part.total.
     */
    private static final String SIDECAR_SUFFIX = ".total";

    private static File totalFile(File dest) {
        return new File(dest.getPath() + SIDECAR_SUFFIX);
    }

    private static void writeTotal(File meta, long total) {
        // Unknown (-1) or zero lengths are not stored, and any sidecar already there is left as it
        // was.
        if (total <= 0) return;
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(meta)) {
            out.write(Long.toString(total).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        } catch (IOException ignored) {
            // Best effort: without the sidecar a later resume just has no
            // expected size to show progress against.
        }
    }

    private static long readTotal(File meta) {
        try (java.io.FileInputStream in = new java.io.FileInputStream(meta)) {
            byte[] buf = new byte[32];
            int n = in.read(buf);
            // 32 bytes is more than a long's decimal digits need; an empty read or text that is
            // not a number yields -1, the same as no sidecar.
            return n > 0 ? Long.parseLong(new String(buf, 0, n, java.nio.charset.StandardCharsets.US_ASCII).trim()) : -1;
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }

    private void downloadFromMirrors(java.util.List<app.bridge.MirrorSource> mirrors, File dest,
            String sha256) throws Exception {
        Exception last = null;
        for (app.bridge.MirrorSource m : mirrors) {
            // Set before downloading so each progress event names the source it came from; cleared
            // in doDownloadApk's finally.
            currentVia = m.via;
            // Only the exact label lan counts as a local source.
            boolean lan = "lan".equals(m.via);
            try {
                // The partial file and its sidecar are kept when a source
                // fails, so the next source resumes where this one stopped.
                // LAN gets two quick tries, every other source six.
                downloadTo(m.url, dest,
                        lan ? 3000 : 30000,
                        lan ? 2 : MAX_ATTEMPTS);
            } catch (app.bridge.CancelledException c) {
                // A cancel stops the whole loop; it must not fall through to the next source.
                throw c;
            } catch (Exception e) {
                last = e;
                // A failure that happens while cancelled becomes a cancellation instead of moving
                // on to the next source.
                if (cancelled) throw new app.bridge.CancelledException();
                continue;
            }

            // Every source is checked against the expected hash; one that
            // delivers the wrong bytes is discarded and the next is tried.
            if (update.ChecksumUtil.matchesSha256(dest, sha256)) return;

            last = new IOException("checksum mismatch (" + m.via + ")");
            // Both the bad file and its sidecar go, so the next source starts from zero instead of
            // appending to wrong bytes.
            dest.delete();
            totalFile(dest).delete();
        }
        // The last failure is thrown; with an empty list there was none, so a generic error is
        // used.
        throw last != null ? last : new IOException("no mirror to download from");
    }

    private void doInstallApk(String url, PluginCall call, String expectedSha256) {
        // Clears any cancel left from earlier so this run is not stopped at its first check.
        cancelled = false;
        try {
            // download starts from scratch at a fixed path, unlike the resumable versioned path
            // used by downloadApk.
            File apk = download(url, call);
            if (!update.ChecksumUtil.matchesSha256(apk, expectedSha256)) {
                apk.delete();
                // The file named by hashFile for this APK is deleted along with it, so no entry
                // for the rejected file is left behind.
                update.ChecksumUtil.hashFile(apk).delete();
                throw new IOException("checksum mismatch");
            }
            launchInstaller(apk);
            call.resolve();
        } catch (Exception e) {
            // Every failure here, cancellation included, is reported as INSTALL_FAILED.
            call.reject("APK install failed: " + e.getMessage(), "INSTALL_FAILED", e);
        }
    }

    /** Deletes every other norbelio-update file in the cache, keeping this
     *  version's APK, its .part file and that file's size sidecar. */
    private void pruneOtherDownloads(File keep) {
        // listFiles returns null when the directory cannot be read; nothing is pruned then.
        File[] files = getContext().getCacheDir().listFiles();
        if (files == null) return;
        String keepPart = keep.getName() + ".part";
        String keepMeta = keepPart + SIDECAR_SUFFIX;
        for (File f : files) {
            String name = f.getName();
            // Example: keeping norbelio-update-2.0.apk spares its .part and .part.total files,
            // while norbelio-update-1.9.apk and the fixed norbelio-update.apk written by installApk
            // are deleted.
            if (!name.startsWith("norbelio-update")) continue;
            if (name.equals(keep.getName()) || name.equals(keepPart) || name.equals(keepMeta)) continue;
            f.delete();
        }
    }

    /**
     * Download (resuming any previous partial attempt) without installing.
     *
     * The file is checked against the expected hash before it is reported
     * ready.
     */
    private void doDownloadApk(String version, String expectedSha256, java.util.List<app.bridge.MirrorSource> mirrors,
            PluginCall call) {
        cancelled = false;
        try {
            // The finished file lives at the versioned path; the download goes to a .part file
            // beside it and is renamed only after the mirror loop has checked its hash, so this
            // method never leaves a partial file at the versioned path.
            File apk = apkFile(version);
            boolean cached = apk.exists() && apk.length() > 0;
            if (cached && !update.ChecksumUtil.matchesSha256(apk, expectedSha256)) {
                // Left over from a different build — never ours to install.
                apk.delete();
                update.ChecksumUtil.hashFile(apk).delete();
                cached = false;
            }
            if (!cached) {
                // Pruning runs before the download so old versions do not pile up, while this
                // version's .part file and sidecar survive to be resumed.
                pruneOtherDownloads(apk);
                apk.delete();
                update.ChecksumUtil.hashFile(apk).delete();
                File part = new File(apk.getPath() + ".part");
                downloadFromMirrors(mirrors, part, expectedSha256);
                // renameTo reports failure by returning false rather than throwing; the .part file
                // then stays in place.
                if (!part.renameTo(apk)) {
                    throw new IllegalStateException("could not finalize download");
                }
            }
            // storeSha256 is called only when a hash was given, on a fresh download and on a cache
            // hit alike.
            if (expectedSha256 != null) update.ChecksumUtil.storeSha256(apk, expectedSha256);
            JSObject ret = new JSObject();
            // cached tells the caller that a matching copy was already present and no download
            // ran.
            ret.put("cached", cached);
            call.resolve(ret);
        } catch (app.bridge.CancelledException e) {
            call.reject("Download paused", "CANCELLED");
        } catch (Exception e) {
            // Any other exception while cancelled is also reported as a pause, since closing the
            // connection can surface as a different error type.
            if (cancelled) {
                call.reject("Download paused", "CANCELLED");
            } else {
                call.reject("Download failed: " + e.getMessage(), "DOWNLOAD_FAILED", e);
            }
        } finally {
            // Reset on every exit so neither a source label nor a cancel flag lingers after this
            // job.
            currentVia = null;
            cancelled = false;
        }
    }

    /** Hand over a file that was downloaded earlier, after checking it again. */
    private void doInstallDownloaded(File apk, String expectedSha256, PluginCall call) {
        try {
            // Checked on the worker right before launch; installDownloaded hashed the file on the
            // calling thread, so a file that changed in between is rejected.
            if (!update.ChecksumUtil.matchesSha256(apk, expectedSha256)) {
                apk.delete();
                update.ChecksumUtil.hashFile(apk).delete();
                call.reject("The downloaded file doesn't match the published build (checksum)", "CHECKSUM_MISMATCH");
                return;
            }
            launchInstaller(apk);
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not open installer: " + e.getMessage(), "INSTALL_FAILED", e);
        }
    }

    /**
     * Set by cancelDownload on the plugin thread and read by the worker between reads, back-off
     * steps and attempts; volatile makes the write visible across threads.
     */
    private volatile boolean cancelled = false;
    /**
     * The connection of the attempt in progress, or null between attempts; only the worker sets
     * it.
     */
    private volatile HttpURLConnection activeConn = null;

    @PluginMethod
    public void downloadApk(PluginCall call) {
        String url = call.getString("url");
        String version = call.getString("version");
        // Normalised first so every later check sees the same form of the hash, or null.
        String expectedSha256 = update.ChecksumUtil.normalizeSha256(call.getString("sha256"));
        if (url == null || url.isEmpty() || version == null || version.isEmpty()) {
            call.reject("Missing 'url' or 'version'", "BAD_ARGS");
            return;
        }
        // Only sources that are https, or come with a checksum to check
        // them against, are used.
        java.util.List<app.bridge.MirrorSource> mirrors = new java.util.ArrayList<>();
        JSONArray arr = call.getArray("mirrors");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject m = arr.optJSONObject(i);
                // Entries that are not objects give a null url, which goes to isAllowedSource like
                // any other. Mirror order is kept; downloadFromMirrors tries them front to back.
                String u = m == null ? null : m.optString("url", null);
                if (!update.ChecksumUtil.isAllowedSource(u, expectedSha256)) continue;
                mirrors.add(new app.bridge.MirrorSource(u, m.optString("via", "")));
            }
        }
        if (mirrors.isEmpty() && update.ChecksumUtil.isAllowedSource(url, expectedSha256)) {
            // No usable mirror: fall back to the main URL, labelled as the tunnel.
            mirrors.add(new app.bridge.MirrorSource(url, "tunnel"));
        }
        if (mirrors.isEmpty()) {
            call.reject("No https source, and no checksum to check a local copy against", "BAD_ARGS");
            return;
        }
        // The call is resolved or rejected later from the worker thread, not here.
        executor.execute(() -> doDownloadApk(version, expectedSha256, mirrors, call));
    }

    @PluginMethod
    public void cancelDownload(PluginCall call) {
        // The flag is set even when nothing is running; the next job clears it as it starts.
        cancelled = true;
        HttpURLConnection conn = activeConn;
        if (conn != null) {
            // Closing from another thread unblocks a read that is stuck on a
            // dead link.
            new Thread(conn::disconnect).start();
        }
        // Resolves at once; the download's own call is rejected with CANCELLED once the worker
        // notices.
        call.resolve();
    }

    @PluginMethod
    public void isDownloaded(PluginCall call) {
        String version = call.getString("version");
        String expectedSha256 = update.ChecksumUtil.normalizeSha256(call.getString("sha256"));

        JSObject ret = new JSObject();
        String actualSha256 = null;
        File apk = version == null ? null : apkFile(version);
        boolean downloaded = false;
        boolean present = apk != null && apk.exists() && apk.length() > 0;
        if (present) {
            // The hash is computed on the calling thread, so a large file delays the reply.
            actualSha256 = update.ChecksumUtil.sha256(apk);
        }
        // Without an expected hash, or when hashing gives null, any non-empty file counts as
        // downloaded.
        if (present && expectedSha256 != null && actualSha256 != null && !actualSha256.equals(expectedSha256)) {
            // A file that fails the expected checksum is garbage we would
            // otherwise report forever. Throw it away.
            apk.delete();
            update.ChecksumUtil.hashFile(apk).delete();
        } else {
            downloaded = present;
        }
        ret.put("downloaded", downloaded);
        call.resolve(ret);
    }

    @PluginMethod
    public void installDownloaded(PluginCall call) {
        String version = call.getString("version");
        File apk = version == null ? null : apkFile(version);
        if (apk == null || !apk.exists()) {
            call.reject("Update file not found", "NOT_DOWNLOADED");
            return;
        }
        if (!canInstall()) {
            Uri uri = Uri.parse("package:" + getContext().getPackageName());
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.reject("Install permission not granted", "PERMISSION_REQUIRED");
            return;
        }
        String expectedSha256 = update.ChecksumUtil.normalizeSha256(call.getString("sha256"));
        // No expected hash given: hash the file now and install what was checked.
        String expected = expectedSha256 != null ? expectedSha256 : update.ChecksumUtil.sha256(apk);
        executor.execute(() -> doInstallDownloaded(apk, expected, call));
    }

    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        Uri uri = Uri.parse("package:" + getContext().getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void canInstallUnknownApps(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("granted", canInstall());
        call.resolve(ret);
    }

    @PluginMethod
    public void installApk(PluginCall call) {
        String url = call.getString("url");
        String expectedSha256 = update.ChecksumUtil.normalizeSha256(call.getString("sha256"));
        if (url == null || url.isEmpty()) {
            call.reject("Missing 'url'", "BAD_ARGS");
            return;
        }
        // An update must come over https or with a checksum.
        if (!update.ChecksumUtil.isAllowedSource(url, expectedSha256)) {
            call.reject("Updates come over https, or with a checksum", "BAD_ARGS");
            return;
        }

        // Without this permission the install can't go ahead, so send the
        // user to the screen that grants it, and say so.
        if (!canInstall()) {
            Uri uri = Uri.parse("package:" + getContext().getPackageName());
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.reject("Install permission not granted", "PERMISSION_REQUIRED");
            return;
        }

        executor.execute(() -> doInstallApk(url, call, expectedSha256));
    }

    @Override
    public void handleOnDestroy() {
        // A queued job still runs; the thread ends after it.
        executor.shutdown();
    }

    /**
     * Throws when a cancel is pending; called at each point where a download may stop.
     */
    private void checkCancelled() throws app.bridge.CancelledException {
        if (cancelled) throw new app.bridge.CancelledException();
    }

    /** Downloads to a fixed cache path, discarding any earlier copy there. */
    private File download(String urlStr, PluginCall call) throws IOException, InterruptedException {
        // Outside the versioned naming, and the file and its sidecar are removed first, so
        // installApk never resumes an earlier attempt.
        File out = new File(getContext().getCacheDir(), "norbelio-update.apk");
        out.delete();
        totalFile(out).delete();
        downloadTo(urlStr, out);
        return out;
    }

    private void launchInstaller(File apk) {
        Activity activity = getActivity();
        // The authority must match a FileProvider declared for this package; the APK in the cache
        // directory is shared through it as a content URI.
        String auth = getContext().getPackageName() + ".fileprovider";
        Uri apkUri = FileProvider.getUriForFile(getContext(), auth, apk);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI, since it cannot read this app's
        // cache directory directly.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The system installer takes over from here.
        activity.startActivity(intent);
    }

    private void progress(long received, long total) {
        // No length, no percentage.
        if (total <= 0) return;
        // Clamped so a file that outgrew total still reports 100. Example: 2,500,000 of 10,000,000
        // bytes gives 25.
        long pct = Math.min(100, (received * 100) / total);
        JSObject e = new JSObject();
        e.put("progress", (int) pct);
        e.put("received", received);
        e.put("total", total);
        String via = currentVia;
        // Sources with an empty label send no via field.
        if (via != null && !via.isEmpty()) e.put("via", via);
        notifyListeners("downloadProgress", e);
    }
}
