/*
 * Collects the parts of a notification in public fields and builds an android.app.Notification
 * that carries each of them.
 */
package notify;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationBuilder {
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    public final Context context;
    public final String channelId;
    /**
     * Holds the icon, timestamp and flags that build copies onto the notification it makes.
     */
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public boolean silent;
    public boolean showWhen = true;
    public int priority;
    public String category;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
        // The shown time defaults to the moment the builder was made.
        notification.when = System.currentTimeMillis();
    }

    public static CharSequence limitLength(CharSequence text) {
        if (text == null) return null;
        // Texts over 5120 characters are cut to the first 5120, so a 6000-character title keeps
        // characters 0 to 5119; null stays null.
        return text.length() > MAX_CHARSEQUENCE_LENGTH ? text.subSequence(0, MAX_CHARSEQUENCE_LENGTH) : text;
    }

    public void setFlag(int mask, boolean value) {
        // Example: setFlag(Notification.FLAG_ONGOING_EVENT, true) sets that bit, which build also
        // turns into setOngoing(true); passing false clears it.
        if (value) notification.flags |= mask;
        else notification.flags &= ~mask;
    }

    /**
     * Silences the deprecation warnings of builder calls such as setPriority, setSound, setVibrate
     * and setDefaults.
     */
    @SuppressWarnings("deprecation")
    public Notification build() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setShowWhen(showWhen)
                .setWhen(notification.when)
                .setPriority(priority)
                .setCategory(category)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce(silent);
        // Silent adds no sound, no vibration and no default alerts on top of alerting only once.
        if (silent) builder.setSound(null).setVibrate(null).setDefaults(0);
        Notification built = builder.build();
        // Flags are ORed in, so every bit set through setFlag reaches the result, while the bits
        // the builder set stay.
        built.flags |= notification.flags;
        return built;
    }
}
