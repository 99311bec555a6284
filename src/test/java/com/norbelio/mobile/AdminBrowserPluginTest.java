/*
 * Robolectric tests checking that the plugin's open call refuses a missing url and otherwise
 * starts AdminBrowserActivity with the url as an extra. They also check that the activity loads
 * that url, tracks progress and title, and hands both the page url and downloads to an outside
 * view intent. Its close button finishes it.
 */
package com.norbelio.mobile;

import static com.norbelio.mobile.WebLayer.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.robolectric.Robolectric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdminBrowserPluginTest {

    @Test
    public void openStartsBrowserActivityAndRefusesMissingUrl() throws Exception {
        MainActivity activity = MainActivityTest.start();
        WebLayer web = new WebLayer(activity);
        // A call with no url is rejected with code BAD_ARGS.
        assertEquals("BAD_ARGS", web.call("AdminBrowser", "open", data()).getString("code"));
        web.call("AdminBrowser", "open", data("url", "https://admin.example/panel"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdminBrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://admin.example/panel", started.getStringExtra(AdminBrowserActivity.EXTRA_URL));
    }

    @Test
    public void browserLoadsShowsProgressAndTitleAndHandsUrlsOn() throws Exception {
        AdminBrowserActivity browser = Robolectric.buildActivity(AdminBrowserActivity.class,
                new Intent().putExtra(AdminBrowserActivity.EXTRA_URL, "https://admin.example/")).setup().get();
        assertEquals("https://admin.example/", shadowOf(browser.webView).getLastLoadedUrl());
        shadowOf(browser.webView).getWebChromeClient().onProgressChanged(browser.webView, 40);
        assertEquals(40, browser.progressBar.getProgress());
        // At 40 percent the bar shows the value and stays visible; at 100 it becomes invisible,
        // which keeps its space in the layout.
        assertEquals(View.VISIBLE, browser.progressBar.getVisibility());
        shadowOf(browser.webView).getWebChromeClient().onProgressChanged(browser.webView, 100);
        assertEquals(View.INVISIBLE, browser.progressBar.getVisibility());
        shadowOf(browser.webView).getWebChromeClient().onReceivedTitle(browser.webView, "Admin");
        shadowOf(browser.webView).getWebChromeClient().onReceivedTitle(browser.webView, "https://x");
        assertEquals("Admin", browser.titleView.getText().toString());

        browser.findViewById(R.id.open_button).performClick();
        // The open button views the url the activity was started with, not whatever page the web
        // view shows now.
        assertEquals("https://admin.example/", shadowOf(browser).getNextStartedActivity().getDataString());
        // A download is not fetched inside the app; it becomes an ACTION_VIEW intent on the
        // download url.
        shadowOf(browser.webView).getDownloadListener().onDownloadStart("https://admin.example/log.zip", "", "", "", 0);
        Intent download = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://admin.example/log.zip", download.getDataString());
        browser.findViewById(R.id.close_button).performClick();
        assertTrue(browser.isFinishing());
    }
}
