/*
 * Mirrors WebView loading progress into the activity's progress bar and the page title into its
 * title view.
 */
package app.bridge;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.norbelio.mobile.AdminBrowserActivity;

/**
 * Delegate for tracking page load progress and title.
 */
public final class ProgressChromeClient extends WebChromeClient {
    public final AdminBrowserActivity activity;

    public ProgressChromeClient(AdminBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(WebView unused, int newProgress) {
        activity.progressBar.setProgress(newProgress);
        // At 100 the bar becomes INVISIBLE and keeps its layout space. Any lower value shows it
        // again, for example 40 at the start of a new load.
        activity.progressBar.setVisibility(newProgress >= 100 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public final void onReceivedTitle(WebView unused, String title) {
        // A title that is null, empty or starts with "http", such as a bare URL, leaves the
        // current title unchanged.
        if (title != null && !title.isEmpty() && !title.startsWith("http")) {
            activity.titleView.setText(title);
        }
    }
}
