/*
 * Tests the Transfer plugin against a content provider that Robolectric registers for the media
 * authority. The first test writes a file in chunks through a begin, append and finish handle. It
 * then checks the stored bytes and MediaStore row, aborts a second transfer, and checks that open
 * and share wrap the uri in started intents. The second test inserts an outside image and delivers
 * it as an ACTION_SEND intent. It then reads the image back in parts through takeShared,
 * readShared and releaseShared.
 */
package com.norbelio.mobile;

import static com.norbelio.mobile.WebLayer.data;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TransferPluginTest {

    /**
     * Set up fresh before each test; its rows map, keyed by uri, and file(uri) show exactly what
     * the plugin stored.
     */
    private MediaProvider media;

    @Before
    public void mediaStore() {
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    private static String b64(String text) {
        // getBytes uses the default charset; the ASCII text here encodes the same in any common
        // one.
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void chunkedSaveIntoDownloadsOpenShareAndAbort() throws Exception {
        MainActivity activity = MainActivityTest.start();
        WebLayer web = new WebLayer(activity);
        // begin hands out a handle that each append and finish must quote; appends are joined in
        // order, so "first " plus "second" reads back as "first second".
        String handle = web.call("Transfer", "begin", data("name", "notes.txt", "mediaType", "text/plain")).getString("handle");
        web.call("Transfer", "append", data("handle", handle, "data", b64("first ")));
        web.call("Transfer", "append", data("handle", handle, "data", b64("second")));
        JSObject saved = web.call("Transfer", "finish", data("handle", handle));
        Uri uri = Uri.parse(saved.getString("uri"));
        assertEquals("first second", new String(Files.readAllBytes(media.file(uri).toPath())));
        ContentValues row = media.rows.get(uri);
        // A finished file must no longer be pending and must sit under a Download/ relative path.
        assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertTrue(row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).startsWith("Download/"));
        assertTrue(web.call("Transfer", "exists", data("uri", uri.toString())).getBoolean("exists"));

        String dropped = web.call("Transfer", "begin", data("name", "gone.txt")).getString("handle");
        web.call("Transfer", "append", data("handle", dropped, "data", b64("partial")));
        web.call("Transfer", "abort", data("handle", dropped));
        // Only the finished file's row remains, so abort left no row behind for the dropped
        // transfer.
        assertEquals(1, media.rows.size());
        assertFalse(web.call("Transfer", "exists", data("uri", "content://media/external/downloads/2")).getBoolean("exists"));
        // After abort the handle is no longer usable: finish on it is rejected with BAD_REQUEST.
        assertEquals("BAD_REQUEST", web.call("Transfer", "finish", data("handle", dropped)).getString("code"));

        web.call("Transfer", "open", data("uri", uri.toString(), "mediaType", "text/plain"));
        // The started intent wraps the real ACTION_VIEW intent in EXTRA_INTENT, so the test
        // unwraps it before checking the action and uri.
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        web.call("Transfer", "share", data("uri", uri.toString(), "mediaType", "text/plain"));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void sharedStreamIsTakenReadInPartsAndReleased() throws Exception {
        ContentValues values = new ContentValues();
        values.put(OpenableColumns.DISPLAY_NAME, "photo.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // The image is inserted straight into the provider, so the plugin did not create it.
        Uri foreign = media.insert(Uri.parse("content://media/external/images/media"), values);
        try (OutputStream out = new java.io.FileOutputStream(media.file(foreign))) {
            out.write("0123456789".getBytes());
        }
        // launch returns a controller, so a new intent can be delivered to the running activity.
        ActivityController<MainActivity> controller = MainActivityTest.launch();
        WebLayer web = new WebLayer(controller.get());
        // The listener is added before the intent arrives so the shared event is caught.
        String events = web.listen("Transfer", "shared");
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, foreign));
        web.await(events, 1);

        JSObject file = JSObject.fromJSONObject(web.call("Transfer", "takeShared", data()).getJSONArray("files").getJSONObject(0));
        assertEquals("photo.jpg", file.getString("name"));
        // Ten digits were written, so bytes is 10.
        assertEquals(10, file.getInt("bytes"));
        String id = file.getString("id");
        // Offset 4 and length 3 over "0123456789" select "456".
        JSObject part = web.call("Transfer", "readShared", data("id", id, "offset", 4, "length", 3));
        assertArrayEquals("456".getBytes(), Base64.decode(part.getString("data"), Base64.DEFAULT));
        web.call("Transfer", "releaseShared", data("id", id));
        // Once released, the id is unknown and readShared rejects it with code GONE.
        assertEquals("GONE", web.call("Transfer", "readShared", data("id", id)).getString("code"));
    }
}
