/*
 * Drives the PhoneClipboard plugin through WebLayer the way the web page would. Plain text must
 * survive a write and read round trip. PNG bytes go in as Base64 and must come back byte for byte
 * with their media type. Two refused writeImage calls must answer with success false rather than
 * throw.
 */
package com.norbelio.mobile;

import static com.norbelio.mobile.WebLayer.data;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.util.Base64;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneClipboardPluginTest {

    @Test
    public void writeThenReadGivesTextBack() throws Exception {
        WebLayer web = new WebLayer(MainActivityTest.start());
        web.call("PhoneClipboard", "write", data("text", "hello clipboard"));
        assertEquals("hello clipboard", web.call("PhoneClipboard", "read", data()).getString("text"));
    }

    @Test
    public void writeImageThenReadImagesAndRefusals() throws Exception {
        WebLayer web = new WebLayer(MainActivityTest.start());
        // NO_WRAP keeps the Base64 on one line; the DEFAULT decode below accepts either form.
        String png = Base64.encodeToString(FileOpenerPluginTest.PNG, Base64.NO_WRAP);
        web.call("PhoneClipboard", "writeImage", data("data", png, "mediaType", "image/png"));
        JSObject image = JSObject.fromJSONObject(
                web.call("PhoneClipboard", "readImages", data()).getJSONArray("images").getJSONObject(0));
        assertEquals("image/png", image.getString("mediaType"));
        assertArrayEquals(FileOpenerPluginTest.PNG, Base64.decode(image.getString("data"), Base64.DEFAULT));

        // A call with no data is refused, and so is a non-image media type; WebLayer.call turns
        // each reject into success false.
        assertFalse(web.call("PhoneClipboard", "writeImage", data()).getBoolean("success"));
        assertFalse(web.call("PhoneClipboard", "writeImage", data("data", png, "mediaType", "text/plain")).getBoolean("success"));
    }
}
