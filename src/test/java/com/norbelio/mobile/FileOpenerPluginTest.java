package com.norbelio.mobile;

import static com.norbelio.mobile.WebLayer.data;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileOpenerPluginTest {

    static final byte[] PDF = "%PDF-1.4\n%%EOF\n".getBytes();
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0};

    @Test
    public void openWritesFileAndStartsChooserForContentUri() throws Exception {
        MainActivity activity = MainActivityTest.start();
        WebLayer web = new WebLayer(activity);
        assertTrue(web.call("FileOpener", "open", data("data", Base64.encodeToString(PDF, Base64.NO_WRAP),
                "name", "../Report?.pdf", "mediaType", "application/pdf")).getBoolean("success"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        Uri uri = view.getData();
        assertEquals("content://com.norbelio.mobile.fileprovider/shared/Report_.pdf", uri.toString());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(PDF, in.readAllBytes());
        }
    }

    @Test
    public void saveImageInsertsIntoPicturesAndBadDataIsRefused() throws Exception {
        MainActivity activity = MainActivityTest.start();
        WebLayer web = new WebLayer(activity);
        assertTrue(web.call("FileOpener", "saveImage", data("data", Base64.encodeToString(PNG, Base64.NO_WRAP),
                "name", "shot.png")).getBoolean("success"));
        ContentValues row = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/Norbelio", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertEquals("shot.png", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));

        assertEquals("BAD_REQUEST", web.call("FileOpener", "open", data("data", "!!!not base64")).getString("code"));
        assertEquals("BAD_REQUEST", web.call("FileOpener", "saveImage", data("data", "AAAA", "mediaType", "application/pdf")).getString("code"));
    }
}
