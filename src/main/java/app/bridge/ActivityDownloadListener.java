/*
 * Download handler that passes every WebView download URL to the activity's external-browser
 * opener instead of handling the download here.
 */
package app.bridge;

import android.webkit.DownloadListener;

import com.norbelio.mobile.AdminBrowserActivity;

/**
 * Delegate for handling download intents.
 */
public final class ActivityDownloadListener implements DownloadListener {
    public final AdminBrowserActivity activity;

    public ActivityDownloadListener(AdminBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // The user agent, content disposition, MIME type and length are ignored; only the URL is
        // used.
        activity.openInExternalBrowser(url);
    }
}
