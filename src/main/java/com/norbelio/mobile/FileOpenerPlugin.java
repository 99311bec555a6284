/*
 * Exposes two bridge calls that take base64 file data from the web layer. open writes the data to
 * a private cache folder and offers it to other apps through a chooser. saveImage writes an image
 * into the shared gallery. Each call checks its arguments on the calling thread, then queues a
 * FileOpenTask on one background thread that decodes and writes. The open path then moves to the
 * UI thread to start the chooser.
 */
package com.norbelio.mobile;

import app.bridge.FileOpenTask;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.DispatchRunnable;

@CapacitorPlugin(name = "FileOpener")
public class FileOpenerPlugin extends Plugin {

    /** Largest decoded file accepted, 40 MB. */
    private static final int MAX_BYTES = 40 * 1024 * 1024;

    /**
     * One thread, so tasks queued here run one at a time, in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void open(PluginCall call) {
        String b64 = call.getString("data");
        // A missing name or media type falls back to a default, so only the data field is
        // required.
        String name = call.getString("name", "file");
        String type = call.getString("mediaType", "application/octet-stream");
        // Rejecting here, before any thread hop, keeps an empty payload away from the decoder.
        if (b64 == null || b64.isEmpty()) { call.reject("No file data", "BAD_REQUEST"); return; }
        // Code 0 is the open task, as numbered on runOpenFile below.
        executor.execute(new FileOpenTask(this, b64, call, name, type, 0));
    }

    @Override
    public void handleOnDestroy() {
        // A queued open still runs; the thread ends after it.
        executor.shutdown();
    }

    /** Task 0: write to the cache and open a system chooser. */
    public static void runOpenFile(FileOpenerPlugin owner, String b64, PluginCall call,
                                    String name, String type) { owner.openFileData(b64, call, name, type); }

    /** Shows the chooser; called on the UI thread. */
    public static void openWithIntent(FileOpenerPlugin owner, Intent intent, PluginCall call) {
        // Gives code outside this class a way to reach the private startChooser.
        owner.startChooser(intent, call);
    }

    /** Task 1: publish to the gallery. */
    public static void runSaveImage(FileOpenerPlugin owner, String b64, PluginCall call,
                                     String name, String type) { owner.saveImageData(b64, call, name, type); }

    @PluginMethod
    public void saveImage(PluginCall call) {
        String b64 = call.getString("data");
        String name = call.getString("name", "image");
        String type = call.getString("mediaType", "image/png");
        // The type must start with "image/" because the row goes into the image collection;
        // image/jpeg passes, application/pdf is rejected.
        if (b64 == null || b64.isEmpty() || type == null || !type.startsWith("image/")) {
            call.reject("No image data", "BAD_REQUEST");
            return;
        }
        // RELATIVE_PATH and IS_PENDING need API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("Saving to the gallery needs Android 10 or later", "OLD_ANDROID");
            return;
        }
        // Code 1 is the gallery task, as numbered on runSaveImage.
        executor.execute(new FileOpenTask(this, b64, call, name, type, 1));
    }

    private void startChooser(Intent intent, PluginCall call) {
        try {
            // startActivity throws ActivityNotFoundException when nothing handles the intent. The
            // call resolves once the chooser is launched, not after the user picks an app.
            getActivity().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("No app on this phone can open this file", "NO_APP");
        }
    }

    // Runs on the background executor.
    private void openFileData(String b64, PluginCall call, String name, String type) {
        try {
            // Malformed base64 makes decode throw IllegalArgumentException, which is reported
            // below as BAD_REQUEST.
            byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
            // The limit applies to the decoded length: about 53 MB of base64 text decodes to 40
            // MB, the most accepted.
            if (bytes.length > MAX_BYTES) {
                call.reject("File is too large to open in another app", "TOO_LARGE");
                return;
            }

            // getUriForFile only accepts files in folders the FileProvider configuration exposes.
            // Otherwise it throws IllegalArgumentException, which ends in BAD_REQUEST.
            File dir = new File(getContext().getCacheDir(), "shared");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Can't create " + dir);

            // Clear earlier shares before writing.
            File[] old = dir.listFiles();
            // Only the newest shared file is kept. Delete results are ignored, so a file that
            // cannot be removed simply stays.
            if (old != null) for (File f : old) f.delete();

            // A file with the same cleaned name is overwritten.
            File out = new File(dir, safeName(name));
            try (FileOutputStream fos = new FileOutputStream(out)) { fos.write(bytes); }

            // The authority must match the FileProvider declared for this package.
            String authority = getContext().getPackageName() + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(getContext(), authority, out);

            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(uri, type);
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(view, null);
            // Read permission is granted on both the inner intent and the chooser, so the app
            // picked can read the content URI.
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The activity start happens on the UI thread; the call stays pending until then.
            getActivity().runOnUiThread(new DispatchRunnable(this, chooser, call, 9));
        } catch (IllegalArgumentException e) {
            call.reject("Invalid file data", "BAD_REQUEST");
        } catch (IOException e) {
            // The message can include the cache folder path when the folder cannot be created.
            call.reject("Couldn't save the file: " + e.getMessage(), "IO");
        }
    }

    // Runs on the background executor.
    private void saveImageData(String b64, PluginCall call, String name, String type) {
        ContentResolver resolver = getContext().getContentResolver();
        // Declared outside the try so the catch blocks can delete a row that was already inserted.
        Uri target = null;
        try {
            byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
            if (bytes.length > MAX_BYTES) {
                call.reject("Image is too large", "TOO_LARGE");
                return;
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, safeName(name));
            values.put(MediaStore.Images.Media.MIME_TYPE, type);
            // The image lands in Pictures/Norbelio on shared storage.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Norbelio");
            // While IS_PENDING is 1, other apps do not see the row; the flag is cleared only after
            // the bytes are written.
            values.put(MediaStore.Images.Media.IS_PENDING, 1);

            // insert returns null when the provider refuses the row, and that becomes an
            // IOException.
            target = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (target == null) throw new IOException("The gallery refused the image");

            try (OutputStream os = resolver.openOutputStream(target)) {
                // openOutputStream can return null. try-with-resources closes the stream before
                // the row is published.
                if (os == null) throw new IOException("Can't write to the gallery");
                os.write(bytes);
            }

            // Publish: clear the pending flag.
            ContentValues done = new ContentValues();
            done.put(MediaStore.Images.Media.IS_PENDING, 0);
            // The update's row count is ignored; the call resolves either way.
            resolver.update(target, done, null, null);

            call.resolve();
        } catch (IllegalArgumentException e) {
            // Removing the inserted row means a failed save leaves no pending, empty entry behind.
            if (target != null) resolver.delete(target, null, null);
            call.reject("Invalid image data", "BAD_REQUEST");
        } catch (IOException | SecurityException e) {
            if (target != null) resolver.delete(target, null, null);
            call.reject("Couldn't save the image: " + e.getMessage(), "IO");
        }
    }

    private static String safeName(String name) {
        // Strips everything up to the last slash or backslash, then replaces each character that
        // is not a letter, digit, dot, underscore, space or hyphen. For example, "../docs/My
        // Report?.pdf" becomes "My Report_.pdf".
        String s = name.replaceAll("^.*[/\\\\]", "").replaceAll("[^\\p{L}\\p{N}._ -]", "_").trim();
        // An empty or dot-leading result gets a prefix, so "" becomes "file" and ".env" becomes
        // "file.env".
        if (s.isEmpty() || s.startsWith(".")) s = "file" + s;
        // Keeps the last 120 characters so the extension survives; a 130-character name loses its
        // first 10.
        return s.length() > 120 ? s.substring(s.length() - 120) : s;
    }
}
