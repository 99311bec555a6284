/*
 * Click handler that opens the WebView's current page through the activity's external-browser
 * method.
 */
package app.bridge;

import android.view.View;

import com.norbelio.mobile.AdminBrowserActivity;

/**
 * Delegate for the "open in browser" button.
 */
public final class UrlClickListener implements View.OnClickListener {
    public final AdminBrowserActivity activity;
    public final String fallbackUrl;

    public UrlClickListener(AdminBrowserActivity activity, String fallbackUrl) {
        this.activity = activity;
        this.fallbackUrl = fallbackUrl;
    }

    @Override
    public final void onClick(View unused) {
        // When getUrl returns null, the fallbackUrl supplied at construction is opened instead.
        String url = activity.webView.getUrl() != null ? activity.webView.getUrl() : fallbackUrl;
        activity.openInExternalBrowser(url);
    }
}
