/*
 * Keeps one prepared NotificationChannel in a static field. prepareChannel builds it and
 * createChannel returns it, so createChannel gives null until prepareChannel has run. The channel
 * has low importance, and builders made here post to the same channel id.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/** The ana kasa service's one notification channel (Android O on) and builders on it. */
public final class NotificationApi {
    public static final String CHANNEL_ID = "ana_kasa";

    private static NotificationChannel channel;

    public static NotificationChannel findChannel(NotificationManager notifications) {
        // Returns the channel that the system already has registered under this id, or null if
        // there is none.
        return notifications.getNotificationChannel(CHANNEL_ID);
    }

    /** Builds the channel that createChannel hands out. */
    public static void prepareChannel() {
        channel = new NotificationChannel(CHANNEL_ID, "Ana kasa", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Şubenin sunucusu bu cihazda çalışırken gösterilir");
    }

    public static NotificationChannel createChannel() {
        return channel;
    }

    public static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
