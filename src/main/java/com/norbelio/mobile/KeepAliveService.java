/*
 * Runs as a started foreground service. Each start command builds a silent, minimum-priority
 * notification from the intent extras and puts the service in the foreground with it. It cannot be
 * bound, and it does not ask to be recreated if its process is killed.
 */
package com.norbelio.mobile;

import app.bridge.WindowInsetsHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import notify.NotificationBuilder;

/**
 * Foreground service that shows an ongoing notification to keep the app
 * process running.
 */
public class KeepAliveService extends Service {

    static final String CHANNEL_ID = "norbelio-connection";
    public static final int NOTIFICATION_ID = 7430;

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started and stopped.
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null. Missing extras fall back to defaults below.
        String title = intent != null ? intent.getStringExtra("title") : null;
        String text = intent != null ? intent.getStringExtra("text") : null;
        String channel = intent != null ? intent.getStringExtra("channel") : null;

        NotificationManager nm = getSystemService(NotificationManager.class);

        // Running this on every start is harmless: an existing channel keeps its settings, and
        // only its name can change.
        if (nm != null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                channel != null ? channel : "Connection",
                NotificationManager.IMPORTANCE_MIN);
            ch.setShowBadge(false);
            // From API 26, channel settings decide sound and vibration, so both are turned off on
            // the channel itself.
            ch.setSound(null, null);
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        }

        // Tapping the notification brings the app back.
        PendingIntent openApp = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationBuilder builder = new NotificationBuilder(this, CHANNEL_ID);
        builder.notification.icon = R.drawable.ic_stat_connection;
        builder.contentTitle = NotificationBuilder.limitLength(title != null ? title : "Norbelio");
        builder.contentText = NotificationBuilder.limitLength(text);
        builder.contentIntent = openApp;
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.silent = true;
        builder.showWhen = false;
        builder.priority = Notification.PRIORITY_MIN;
        builder.category = Notification.CATEGORY_SERVICE;
        Notification notification = builder.build();

        // From API 34 on, the service is put in the foreground through the helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            WindowInsetsHelper.startForegroundNotification(this, notification);
        } else {
            // The id is fixed, so repeated starts replace one notification instead of adding more.
            startForeground(NOTIFICATION_ID, notification);
        }

        // After its process is killed, the service stays stopped until start is called again.
        return START_NOT_STICKY;
    }
}
