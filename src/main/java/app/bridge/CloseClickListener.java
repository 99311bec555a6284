/*
 * Click handler that finishes the AdminBrowserActivity it holds; the clicked view is ignored.
 */
package app.bridge;

import android.view.View;

import com.norbelio.mobile.AdminBrowserActivity;

/**
 * Delegate for closing the activity.
 */
public final class CloseClickListener implements View.OnClickListener {
    public final AdminBrowserActivity activity;

    public CloseClickListener(AdminBrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View unused) {
        activity.finish();
    }
}
