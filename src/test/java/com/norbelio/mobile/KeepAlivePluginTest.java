package com.norbelio.mobile;

import static com.norbelio.mobile.WebLayer.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class KeepAlivePluginTest {

    private static Notification runService(ShadowApplication app) {
        Intent started = app.getNextStartedService();
        KeepAliveService service = Robolectric.buildService(KeepAliveService.class, started).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isForegroundStopped() == false);
        return shadowOf(service).getLastForegroundNotification();
    }

    @Test
    public void startRunsForegroundNotificationAndStopStopsIt() throws Exception {
        WebLayer web = new WebLayer(MainActivityTest.start());
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        assertTrue(web.call("KeepAlive", "start", data("title", "Linked", "text", "Serving files")).getBoolean("success"));
        Notification notification = runService(app);
        assertEquals("Linked", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Serving files", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.ic_stat_connection, notification.icon);

        web.call("KeepAlive", "start", data());
        assertEquals("Norbelio", runService(app).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        assertTrue(web.call("KeepAlive", "stop", data()).getBoolean("success"));
        assertEquals(KeepAliveService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void batteryStatusAndExemptionScreen() throws Exception {
        MainActivity activity = MainActivityTest.start();
        WebLayer web = new WebLayer(activity);
        PowerManager pm = activity.getSystemService(PowerManager.class);
        shadowOf(pm).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        assertTrue(web.call("KeepAlive", "batteryStatus", data()).getBoolean("exempt"));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("UNAVAILABLE", web.call("KeepAlive", "requestBatteryExemption", data()).getString("code"));

        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new android.content.pm.ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Settings";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), settings);
        assertTrue(web.call("KeepAlive", "requestBatteryExemption", data()).getBoolean("success"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(web.call("KeepAlive", "batteryStatus", data()).has("code"));
    }
}
