/*
 * Connects the Android system clipboard to the webview through four plugin calls: read and write
 * plain text, and read and write images. Clipboard access runs inside runOnUiThread, and each call
 * is resolved from there. Outgoing images go to the webview as base64 strings inside an "images"
 * array. An incoming image arrives as one base64 string, is written to a cache file, and is placed
 * on the clipboard as a content URI from the app's FileProvider. Both directions cap image size at
 * MAX_IMAGE_BYTES.
 */
package com.norbelio.mobile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import app.core.DispatchRunnable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;

/** OS clipboard, text or images. Images travel as base64, all of them in one call. */
@CapacitorPlugin(name = "PhoneClipboard")
public class PhoneClipboardPlugin extends Plugin {

  /**
   * 40 * 1024 * 1024 = 41,943,040 bytes, measured on the raw image bytes, not on the base64 text,
   * which is about a third longer.
   */
  private static final int MAX_IMAGE_BYTES = 40 * 1024 * 1024;

  @PluginMethod
  public void read(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
      CharSequence seq;
      String text;
      // Only the first item is read, and coerceToText turns a non-text item such as a URI into
      // text where it can; a missing clipboard, an empty clip or a null result resolves with ""
      // rather than rejecting.
      if (clip != null && clip.getItemCount() > 0
          && (seq = clip.getItemAt(0).coerceToText(getContext())) != null) {
        text = seq.toString();
      } else {
        text = "";
      }
      JSObject r = new JSObject();
      r.put("text", text);
      call.resolve(r);
    });
  }

  /** Read the copied images, if the clipboard holds any, as base64 with their media type. */
  @PluginMethod
  public void readImages(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
      JSONArray images = new JSArray();
      ContentResolver resolver = getContext().getContentResolver();
      // The loop condition also checks clip for null, so an absent or empty clipboard resolves
      // with an empty array.
      for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
        Uri uri = clip.getItemAt(i).getUri();
        String type = uri == null ? null : resolver.getType(uri);
        if (type == null || !type.startsWith("image/")) continue;
        try (InputStream in = resolver.openInputStream(uri)) {
          if (in == null) continue;
          ByteArrayOutputStream buf = new ByteArrayOutputStream();
          byte[] chunk = new byte[65536];
          int n;
          // read returns -1 at end of stream, so the loop stops there.
          while ((n = in.read(chunk)) > 0) {
            // Too large: drop this image altogether.
            if (buf.size() + n > MAX_IMAGE_BYTES) {
              // A null buf marks the overflow so nothing is added below; for example, a 45 MB
              // image read in 64 KiB chunks is dropped on the chunk that would pass 41,943,040
              // bytes.
              buf = null;
              break;
            }
            buf.write(chunk, 0, n);
          }
          // A stream that yields no bytes is also left out.
          if (buf != null && buf.size() != 0) {
            JSObject img = new JSObject();
            img.put("data", Base64.encodeToString(buf.toByteArray(), Base64.NO_WRAP));
            img.put("mediaType", type);
            String last = uri.getLastPathSegment();
            if (last != null && last.contains(".")) {
              // A name is sent only when the last segment has a dot, and anything up to a '/'
              // still inside that segment is cut off.
              img.put("name", last.substring(last.lastIndexOf('/') + 1));
            }
            images.put(img);
          }
        } catch (Exception e) {
          // An item that can't be read is skipped.
        }
      }
      JSObject r = new JSObject();
      r.put("images", images);
      call.resolve(r);
    });
  }

  @PluginMethod
  public void write(PluginCall call) {
    // Read on the calling thread, defaulting to "" when the field is absent.
    String text = call.getString("text", "");
    getActivity().runOnUiThread(new DispatchRunnable(this, call, text, 11));
  }

  public static void copyText(PhoneClipboardPlugin plugin, PluginCall call, String text) {
      ClipboardManager clipboard = (ClipboardManager) plugin.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
      if (clipboard == null) {
        call.reject("No clipboard");
        return;
      }
      clipboard.setPrimaryClip(ClipData.newPlainText("Lumio", text));
      call.resolve();
  }

  /**
   * Put one image on the clipboard as a content:// URI to a file in the cache, written
   * through the FileProvider.
   */
  @PluginMethod
  public void writeImage(PluginCall call) {
    String b64 = call.getString("data");
    String mediaType = call.getString("mediaType", "image/png");
    // Because mediaType defaults to image/png, only a missing data field or a non-image type is
    // refused here.
    if (b64 == null || !mediaType.startsWith("image/")) {
      call.reject("No image");
      return;
    }
    try {
      // Malformed base64 makes decode throw IllegalArgumentException, which ends in the catch
      // below as a rejection.
      byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
      if (bytes.length > MAX_IMAGE_BYTES) {
        call.reject("This image is too large to copy.");
        return;
      }
      Context context = getContext();
      // Only the newest image is kept in the cache folder.
      java.io.File dir = new java.io.File(context.getCacheDir(), "clipboard");
      if (!dir.isDirectory() && !dir.mkdirs()) {
        call.reject("No room for the image");
        return;
      }
      java.io.File[] old = dir.listFiles();
      if (old != null) {
        for (java.io.File f : old) f.delete();
      }
      // The extension follows the media type.
      String ext = mediaType.equals("image/jpeg") ? ".jpg" : ".png";
      // Every type other than image/jpeg gets .png, so image/webp is saved under a timestamped
      // .png name.
      java.io.File out = new java.io.File(dir, "lumio-" + System.currentTimeMillis() + ext);
      try (java.io.FileOutputStream fos = new java.io.FileOutputStream(out)) {
        fos.write(bytes);
      }
      // getUriForFile throws IllegalArgumentException when no provider with this authority covers
      // the cache folder, which also ends in the catch.
      Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", out);
      // The file work above runs on the calling thread, and only setting the clip is posted. An
      // exception thrown inside that task runs later and is not caught by the surrounding try.
      getActivity().runOnUiThread(new DispatchRunnable(this, call, uri, 12));
    } catch (Exception e) {
      call.reject("Couldn't copy the image", e);
    }
  }

  public static void copyUri(PhoneClipboardPlugin plugin, PluginCall call, Uri uri) {
        ClipboardManager clipboard = (ClipboardManager) plugin.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
          call.reject("No clipboard");
          return;
        }
        clipboard.setPrimaryClip(ClipData.newUri(plugin.getContext().getContentResolver(), "Lumio", uri));
        call.resolve();
  }
}
