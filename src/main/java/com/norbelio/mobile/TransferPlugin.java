/*
 * Streams files between the web layer and device storage in both directions. A save goes through
 * begin, append and finish on the single ioExecutor thread, with a random handle mapped in pending
 * to an open SavingFile until finish publishes it or abort deletes it. On Android Q and later the
 * file is a pending MediaStore row in Downloads; earlier it is a plain file served through
 * FileProvider. Incoming shares are collected from launch and new intents, then described on the
 * reader pool. They are queued in waiting, with their metadata in shared, then claimed with
 * takeShared and read in slices of at most MAX_READ bytes until releaseShared forgets them.
 */
package com.norbelio.mobile;

import app.bridge.WindowInsetsHelper;
import app.core.DispatchRunnable;
import app.bridge.SavingFile;
import app.bridge.SharedFile;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Moves files in and out of the app.
 *
 * Failures become rejected calls rather than exceptions across the bridge.
 *
 *   begin/append/finish   save a streamed file into the public Downloads folder
 *   abort                 stop a save and release whatever it had claimed
 *   open                  hand a saved file to another app (ACTION_VIEW)
 *   share                 hand a saved file to the system share sheet (ACTION_SEND)
 *   exists                confirm an opened file is still readable
 */
@CapacitorPlugin(name = "Transfer")
public class TransferPlugin extends Plugin {

    /**
     * Subfolder used for every save: in the MediaStore relative path, in the pre-Q app directory,
     * and again in the location that finish reports.
     */
    private static final String FOLDER = "Stridewell";

    // Saves in progress, keyed by the handle returned from begin().
    private final Map<String, SavingFile> pending = new HashMap<>();

    // All file I/O happens off the UI thread.
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    // ── begin / append / finish ────────────────────────────────────────────
    // A save arrives as a stream of base64 chunks: begin opens the file, append
    // writes each chunk, finish publishes it.

    @PluginMethod
    public void begin(PluginCall call) {
        // safeName runs here on the calling thread, so the stored display name, or the pre-Q file
        // name, already has path separators and reserved characters removed.
        String name = safeName(call.getString("name", "file"));
        String mediaType = call.getString("mediaType", "application/octet-stream");
        ioExecutor.execute(() -> beginSave(name, mediaType, call));
    }

    private void beginSave(String name, String mediaType, PluginCall call) {
        try {
            // The random handle is the only thing that identifies the save, so the web side must
            // pass it back to append, finish or abort.
            String handle = UUID.randomUUID().toString();
            SavingFile entry;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Write straight into Downloads. IS_PENDING keeps the file
                // invisible to the file manager until finish() clears the flag.
                ContentResolver resolver = getContext().getContentResolver();
                ContentValues meta = new ContentValues();
                meta.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                meta.put(MediaStore.MediaColumns.MIME_TYPE, mediaType);
                meta.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER);
                meta.put(MediaStore.MediaColumns.IS_PENDING, 1);
                // A null URI means the provider declined the row, which ends in the IO rejection
                // below.
                Uri uri = resolver.insert(WindowInsetsHelper.downloadsUri(), meta);
                if (uri == null) {
                    throw new IOException("Downloads refused the file");
                }
                OutputStream stream = resolver.openOutputStream(uri);
                if (stream == null) {
                    // The row was already inserted, so it is deleted here rather than left behind
                    // as an invisible pending entry.
                    resolver.delete(uri, null, null);
                    throw new IOException("Can't write to Downloads");
                }
                entry = new SavingFile(uri, null, stream, name);
            } else {
                // Pre-Q: write to the app's own external dir; finish() serves it
                // through FileProvider.
                File dir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), FOLDER);
                // The folder is created only when it is missing; failing to create it rejects the
                // call before any file is opened.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Can't create " + dir);
                }
                // Unlike the MediaStore branch, name collisions are resolved here by freeFile, and
                // the absolute path doubles as the location reported back.
                File dest = freeFile(dir, name);
                entry = new SavingFile(null, dest, new FileOutputStream(dest), dest.getAbsolutePath());
            }
            // pending is touched only from the single ioExecutor thread, so a plain HashMap needs
            // no locking. That thread also runs tasks in submission order, so chunks are written
            // in the order the append calls arrived.
            pending.put(handle, entry);

            JSObject result = new JSObject();
            result.put("handle", handle);
            call.resolve(result);
        } catch (Exception e) {
            // Any failure, including a resolver SecurityException, becomes an IO rejection;
            // nothing was put in pending, so there is no handle to abort.
            call.reject("Couldn't save the file: " + e.getMessage(), "IO");
        }
    }

    @PluginMethod
    public void append(PluginCall call) {
        String handle = call.getString("handle", "");
        String chunk = call.getString("data", "");
        ioExecutor.execute(() -> appendData(handle, call, chunk));
    }

    private void appendData(String handle, PluginCall call, String chunk) {
        // This is a lookup, not a removal: the entry stays registered if this chunk fails, so the
        // caller can still abort and have the partial file deleted.
        SavingFile entry = pending.get(handle);
        if (entry == null) {
            call.reject("Not saving that file", "BAD_REQUEST");
            return;
        }
        try {
            // Each chunk is decoded whole in memory before writing; malformed base64 raises
            // IllegalArgumentException and becomes an IO rejection while the stream stays open. An
            // empty chunk writes nothing.
            entry.stream.write(Base64.decode(chunk, Base64.DEFAULT));
            call.resolve();
        } catch (IOException | IllegalArgumentException e) {
            call.reject("Couldn't save the file: " + e.getMessage(), "IO");
        }
    }

    @PluginMethod
    public void finish(PluginCall call) {
        String handle = call.getString("handle", "");
        ioExecutor.execute(() -> finishSave(handle, call));
    }

    private void finishSave(String handle, PluginCall call) {
        // The entry is removed up front, so a second finish, or an abort after this point, finds
        // no entry; a failed finish cannot be retried, and the catch below deletes the partial
        // file instead.
        SavingFile entry = pending.remove(handle);
        if (entry == null) {
            call.reject("Not saving that file", "BAD_REQUEST");
            return;
        }
        try {
            entry.stream.close();
            String location = entry.location;
            Uri shareUri;
            if (entry.uri != null) {
                // Publish the row: clear IS_PENDING so the file manager shows it.
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContext().getContentResolver().update(entry.uri, done, null, null);
                // Reports the path as the file manager lists it, e.g.
                // Download/Stridewell/report.json. The name is read back from the row, falling
                // back to the requested name when the query fails.
                location = Environment.DIRECTORY_DOWNLOADS + "/" + FOLDER + "/"
                        + displayName(entry.uri, entry.location);
                shareUri = entry.uri;
            } else {
                // The authority must match a FileProvider declared as the package name plus
                // ".fileprovider". If getUriForFile throws, the catch below deletes the file.
                shareUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", entry.file);
            }
            JSObject result = new JSObject();
            result.put("uri", shareUri.toString());
            result.put("location", location);
            call.resolve(result);
        } catch (Exception e) {
            // Deletes the row or file, so a failed finish does not leave a half-published save.
            drop(entry);
            call.reject("Couldn't save the file: " + e.getMessage(), "IO");
        }
    }

    @PluginMethod
    public void abort(PluginCall call) {
        String handle = call.getString("handle", "");
        ioExecutor.execute(() -> abortSave(handle, call));
    }

    /** Discard an in-progress save; an unknown handle is a harmless no-op. */
    private void abortSave(String handle, PluginCall call) {
        // Removing the entry makes abort repeatable: aborting twice, or after finish, resolves
        // without touching anything.
        SavingFile entry = pending.remove(handle);
        if (entry != null) {
            drop(entry);
        }
        call.resolve();
    }

    /** Close the stream and delete whatever was written so far. */
    private void drop(SavingFile entry) {
        try {
            entry.stream.close();
        } catch (IOException ignored) {
            // Already broken — delete anyway.
        }
        if (entry.uri != null) {
            try {
                getContext().getContentResolver().delete(entry.uri, null, null);
            } catch (SecurityException ignored) {
                // No longer reachable.
            }
        } else if (entry.file != null) {
            // The delete result is ignored; callers resolve or reject the same way whether or not
            // the file was removed.
            entry.file.delete();
        }
    }

    // ── open / share ───────────────────────────────────────────────────────

    @PluginMethod
    public void open(PluginCall call) {
        launch(call, false);
    }

    @PluginMethod
    public void share(PluginCall call) {
        launch(call, true);
    }

    // Build the open/share intent here; the chooser itself is started on the
    // main thread.
    private void launch(PluginCall call, boolean share) {
        // The URI is used as given, with no check that it still resolves; exists is the separate
        // call for that.
        String uri = call.getString("uri", "");
        String mimeType = call.getString("mediaType", "application/octet-stream");
        if (uri == null || uri.isEmpty()) {
            call.reject("No file", "BAD_REQUEST");
            return;
        }
        Uri target = Uri.parse(uri);

        Intent intent;
        if (share) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, target);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(target, mimeType);
        }
        // Grant the receiving app temporary read access.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The read grant is set on the chooser as well as on the wrapped intent, so the permission
        // reaches whichever app is picked.
        Intent chooser = Intent.createChooser(intent, null);
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // startActivity runs on the main thread, and the call resolves once the chooser starts,
        // not when the user picks an app.
        getActivity().runOnUiThread(new DispatchRunnable(this, chooser, call, 14));
    }

    public static void runStartChooser(TransferPlugin plugin, Intent chooser, PluginCall call) { plugin.startChooser(chooser, call); }

    /** Start the open/share chooser, run on the main thread. */
    private void startChooser(Intent chooser, PluginCall call) {
        try {
            getActivity().startActivity(chooser);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("No app on this phone can open this file", "NO_APP");
        }
    }

    @PluginMethod
    public void exists(PluginCall call) {
        String uri = call.getString("uri", "");
        // openFileDescriptor can block on a provider, so it too runs off the UI
        // thread.
        ioExecutor.execute(() -> checkExists(uri, call));
    }

    private void checkExists(String uri, PluginCall call) {
        boolean exists = false;
        // Only the ability to open the URI for reading is tested, and try-with-resources closes
        // the descriptor at once; any of the caught exceptions leaves exists false.
        try (ParcelFileDescriptor fd = getContext().getContentResolver().openFileDescriptor(Uri.parse(uri), "r")) {
            exists = fd != null;
        } catch (IOException | SecurityException | IllegalArgumentException ignored) {
            // Missing, revoked, or gone — report false rather than reject, since
            // "doesn't exist" is an answer, not an error.
        }
        JSObject result = new JSObject();
        result.put("exists", exists);
        call.resolve(result);
    }

    // ── share-in (the system share sheet delivering into us) ───────────────
    // Another app shares files into us as an ACTION_SEND or ACTION_SEND_MULTIPLE
    // intent. The plugin reads the EXTRA_STREAM URIs it carries, describes each
    // and queues it. The UI claims the queue with takeShared and pulls each file
    // through readShared in bounded slices.

    /** A slice never grows past this many raw bytes however large the ask (1 MiB). */
    private static final int MAX_READ = 1 << 20;

    /**
     * Three threads describe incoming files and serve readShared slices, separate from ioExecutor
     * so reads do not wait behind saves; concurrent slices may finish out of order.
     */
    private final ExecutorService reader = Executors.newFixedThreadPool(3);

    /** Ids queued for the UI, oldest first; the map holds the metadata. */
    private final ArrayList<String> waiting = new ArrayList<>();
    /**
     * Metadata stays here after takeShared drains waiting, so readShared keeps working until
     * releaseShared removes the id. It is used from reader threads and plugin calls alike, hence
     * the concurrent map.
     */
    private final ConcurrentHashMap<String, SharedFile> shared = new ConcurrentHashMap<>();

    @Override
    public void load() {
        // The intent that opened us may have been a share.
        if (getActivity() != null) {
            // Covers a cold start from a share; later intents arrive through handleOnNewIntent.
            collectShared(getActivity().getIntent());
        }
    }

    @Override
    public void handleOnNewIntent(Intent intent) {
        // A share into an already-running app lands here, not in load().
        super.handleOnNewIntent(intent);
        collectShared(intent);
    }

    @Override
    public void handleOnDestroy() {
        // The web layer that streams saves goes with the activity, so an unfinished save is
        // dropped as abort would; both pools end once their queued work is done.
        ioExecutor.execute(() -> {
            for (SavingFile entry : pending.values()) drop(entry);
            pending.clear();
        });
        ioExecutor.shutdown();
        reader.shutdown();
    }

    /** Queue every EXTRA_STREAM in the intent; announce once if any arrived. */
    private void collectShared(Intent intent) {
        if (intent == null) {
            return;
        }
        // A relaunch from Recents carries the original share intent, so this check keeps the same
        // files from being queued twice.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            // Re-delivered from the Recents stack — don't re-import the files.
            return;
        }
        String action = intent.getAction();
        ArrayList<Uri> incoming = new ArrayList<>();
        try {
            if (Intent.ACTION_SEND.equals(action)) {
                // Only parcels that are actual Uri instances are kept; anything else in
                // EXTRA_STREAM is skipped.
                Parcelable one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (one instanceof Uri) {
                    incoming.add((Uri) one);
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                ArrayList<Parcelable> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (many != null) {
                    for (Parcelable p : many) {
                        if (p instanceof Uri) {
                            incoming.add((Uri) p);
                        }
                    }
                }
            } else {
                return;
            }
        } catch (RuntimeException ignored) {
            return; // a malformed cross-process parcel — ignore the intent
        }
        // Drop the extras so the same intent can't queue the files again.
        intent.setAction(Intent.ACTION_MAIN);
        // Because the action is also rewritten to ACTION_MAIN, a later collectShared on this same
        // intent object returns at the action check.
        intent.removeExtra(Intent.EXTRA_STREAM);

        // Describe each file (a blocking provider query) off the UI thread;
        // collectShared itself returns at once.
        String ownAuthority = getContext().getPackageName();
        String hintedType = intent.getType();
        // Both values are captured now because the lambda runs later on the reader pool.
        reader.execute(() -> addShared(incoming, ownAuthority, hintedType));
    }

    private void addShared(ArrayList<Uri> uris, String ownAuthority, String hintedType) {
        boolean any = false;
        for (Uri uri : uris) {
            String authority = uri.getAuthority();
            // Skips non-content schemes and the app's own providers. The startsWith test on the
            // package name also matches authorities such as the package name plus ".fileprovider".
            if (!"content".equals(uri.getScheme()) || authority == null
                    || authority.startsWith(ownAuthority)) {
                continue; // not a foreign content URI we can read
            }
            SharedFile meta = null;
            try {
                // A null result or a runtime exception drops only this URI; the rest are still
                // queued.
                meta = describe(uri, hintedType);
            } catch (RuntimeException ignored) {
                // A misbehaving provider — skip this one.
            }
            if (meta == null) {
                continue;
            }
            String id = UUID.randomUUID().toString();
            shared.put(id, meta);
            synchronized (waiting) {
                waiting.add(id);
            }
            any = true;
        }
        // At most one event per batch, and only when something was queued. The event carries no
        // data, so the UI learns what arrived by calling takeShared.
        if (any) {
            // Retained until a listener consumes it.
            notifyListeners("shared", new JSObject(), true);
        }
    }

    /** Name, type, and size for one shared URI, or null when it vanished. */
    private SharedFile describe(Uri uri, String hintedType) {
        ContentResolver resolver = getContext().getContentResolver();
        String name = null;
        long bytes = -1L;
        // Columns can be missing or null depending on the provider, so each is checked before
        // reading. A query with no rows leaves name null and bytes at -1.
        try (Cursor c = resolver.query(uri,
                new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int nameCol = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeCol = c.getColumnIndex(OpenableColumns.SIZE);
                if (nameCol >= 0) {
                    name = c.getString(nameCol);
                }
                if (sizeCol >= 0 && !c.isNull(sizeCol)) {
                    bytes = c.getLong(sizeCol);
                }
            }
        } catch (SecurityException | IllegalArgumentException ignored) {
            return null;
        }
        if (bytes < 0) {
            // The size column can be missing for some providers — ask the fd.
            try (ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r")) {
                if (fd != null) {
                    // getStatSize returns -1 when the descriptor is not a regular file, which
                    // leads to the skip below.
                    bytes = fd.getStatSize();
                }
            } catch (IOException | SecurityException | IllegalArgumentException ignored) {
                return null;
            }
        }
        if (bytes < 0) {
            return null; // no size is no promise — skip this one
        }
        String type = resolver.getType(uri);
        if (type == null) {
            type = (hintedType != null && !hintedType.contains("*"))
                    ? hintedType : "application/octet-stream";
        }
        if (name == null) {
            String path = uri.getLastPathSegment();
            name = path != null ? path : "file";
        }
        // The name gets the same safeName cleanup as saved files before the UI sees it.
        return new SharedFile(uri, safeName(name), type, bytes);
    }

    @PluginMethod
    public void takeShared(PluginCall call) {
        // Drain the queue: each file is delivered exactly once.
        JSONArray files = new JSArray();
        synchronized (waiting) {
            for (String id : waiting) {
                // An id released before takeShared has no metadata left, so it is dropped from the
                // result.
                SharedFile s = shared.get(id);
                if (s == null) {
                    continue;
                }
                JSObject item = new JSObject();
                item.put("id", id);
                item.put("name", s.name);
                item.put("mediaType", s.mediaType);
                item.put("bytes", s.bytes);
                files.put(item);
            }
            // Clearing under the same lock as the iteration means an id added by addShared lands
            // in either this batch or the next, never both.
            waiting.clear();
        }
        JSObject result = new JSObject();
        result.put("files", files);
        call.resolve(result);
    }

    @PluginMethod
    public void readShared(PluginCall call) {
        String id = call.getString("id", "");
        // The offset is read as a long so positions past 2 GiB can be addressed; negative values
        // are clamped to 0.
        long offset = Math.max(0, call.getData().optLong("offset", 0));
        // The length is capped at MAX_READ, and a missing length defaults to the cap. A negative
        // length makes ByteBuffer.allocate throw IllegalArgumentException inside the task, which
        // rejects as IO.
        int length = Math.min(call.getInt("length", MAX_READ), MAX_READ);
        SharedFile meta = shared.get(id);
        if (meta == null) {
            call.reject("That shared file is gone — share it again", "GONE");
            return;
        }
        reader.execute(() -> {
            try (ParcelFileDescriptor fd = getContext().getContentResolver().openFileDescriptor(meta.uri, "r")) {
                if (fd == null) {
                    throw new IOException("Can't read the file");
                }
                try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
                    FileChannel ch = in.getChannel();
                    // The buffer is sized to the request, not the file, so a read near the end
                    // returns fewer bytes. Example: a 2.5 MiB file read at offset 2 MiB with
                    // length 1 MiB yields 0.5 MiB.
                    ByteBuffer buf = ByteBuffer.allocate(length);
                    long pos = offset;
                    while (buf.hasRemaining()) {
                        // Positional reads leave the channel position untouched. The loop repeats
                        // because one read may fill only part of the buffer; an offset past the
                        // end returns -1 at once and yields empty data.
                        int n = ch.read(buf, pos);
                        if (n < 0) {
                            break; // end of stream
                        }
                        pos += n;
                    }
                    JSObject result = new JSObject();
                    // Only the bytes actually read, up to buf.position(), are encoded; NO_WRAP
                    // keeps the string free of line breaks.
                    result.put("data", Base64.encodeToString(buf.array(), 0, buf.position(), Base64.NO_WRAP));
                    call.resolve(result);
                }
            } catch (IOException | SecurityException | IllegalArgumentException e) {
                call.reject("Couldn't read the shared file: " + e.getMessage(), "IO");
            }
        });
    }

    @PluginMethod
    public void releaseShared(PluginCall call) {
        String id = call.getString("id", "");
        // Forgets the metadata, so later readShared calls reject with GONE; the file itself
        // belongs to the sharing app and is not touched. Unknown ids still resolve.
        shared.remove(id);
        call.resolve();
    }

    // ── helpers ────────────────────────────────────────────────────────────

    /** Keep a file name safe to write anywhere and bounded in length. */
    private static String safeName(String raw) {
        // Example: "a/b\\c?.txt" becomes "c_.txt". Everything up to the last slash or backslash is
        // dropped, then control characters and <>:"|?* become underscores.
        String name = raw.replaceAll("^.*[/\\\\]", "")
                .replaceAll("[\\x00-\\x1f<>:\"|?*]", "_")
                .trim();
        // The prefix keeps names non-empty and not dot-leading: "" becomes "file" and ".env"
        // becomes "file.env".
        if (name.isEmpty() || name.startsWith(".")) {
            name = "file" + name;
        }
        // Truncation keeps the last 120 characters, so the extension survives.
        return name.length() > 120 ? name.substring(name.length() - 120) : name;
    }

    /** Reduce a content URI to the stored display name when we can still find it. */
    private String displayName(Uri uri, String fallback) {
        try (Cursor cursor = getContext().getContentResolver().query(
                uri, new String[]{ MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Column 0 is DISPLAY_NAME, the only column in the projection.
                String name = cursor.getString(0);
                return name != null ? name : fallback;
            }
        } catch (SecurityException | IllegalArgumentException ignored) {
            // Fall through to the recorded location.
        }
        return fallback;
    }

    /** Pick a name that doesn't collide: "report.json", then "report (1).json". */
    private static File freeFile(File dir, String name) {
        int dot = name.lastIndexOf('.');
        // With dot > 0, a leading dot stays part of the stem. Only the last extension is split
        // off, so "archive.tar.gz" becomes "archive.tar (1).gz".
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File candidate = new File(dir, name);
        int i = 1;
        while (candidate.exists()) {
            // The counter only grows, so each pass probes a new name until one does not exist.
            candidate = new File(dir, stem + " (" + i + ")" + ext);
            i++;
        }
        return candidate;
    }
}
