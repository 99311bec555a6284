package com.norbelio.mobile;

import static com.norbelio.mobile.WebLayer.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.InsetsController;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ImmersivePluginTest {

    private static boolean barsShown(MainActivity activity) {
        InsetsController controller = (InsetsController) activity.getWindow().getInsetsController();
        return (controller.getRequestedVisibleTypes() & WindowInsets.Type.systemBars()) == WindowInsets.Type.systemBars();
    }

    @Test
    public void enterHidesBarsExitShowsThemAndResumeReapplies() throws Exception {
        ActivityController<MainActivity> controller = MainActivityTest.launch();
        MainActivity activity = controller.get();
        WebLayer web = new WebLayer(activity);
        assertTrue(barsShown(activity));
        web.call("Immersive", "enter", data("orientation", "portrait"));
        assertFalse(barsShown(activity));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                activity.getWindow().getInsetsController().getSystemBarsBehavior());

        activity.getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertFalse(barsShown(activity));

        web.call("Immersive", "exit", data());
        assertTrue(barsShown(activity));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }
}
