/*
 * Stand-in for the Android Browser Helper library's delegation service (Maven Central serves only
 * 2.0.0, which lacks the members called here): posts the browser's notifications through the
 * platform's NotificationManager.
 */
package support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import callback.CommandCallback;

public class BaseDelegationService extends Service {

    // "Berichten" gives "berichten_channel_id_high_pri".
    private static String channelId(String channelName) {
        return channelName.toLowerCase().replace(' ', '_') + "_channel_id_high_pri";
    }

    public boolean notifyNotificationWithChannel(
        String tag, int notificationId, Notification notification, String channelName) {

        NotificationManager nm = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = channelId(channelName);
            nm.createNotificationChannel(
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH));
            notification = Notification.Builder.recoverBuilder(this, notification)
                    .setChannelId(channelId).build();
        }
        if (!areNotificationsEnabled(channelName)) {
            return false;
        }
        nm.notify(tag, notificationId, notification);
        return true;
    }

    public boolean areNotificationsEnabled(String channelName) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (!nm.areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        NotificationChannel channel = nm.getNotificationChannel(channelId(channelName));
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    public Bundle handleExtraCommand(String endpoint, Bundle args, CommandCallback callback) {
        if (!"checkNotificationPermission".equals(endpoint)) {
            return null;
        }
        Bundle answer = new Bundle();
        answer.putBoolean("notificationsEnabled",
                areNotificationsEnabled(args.getString("notificationChannelName")));
        return answer;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A plain Binder with no methods, unlike the library's service, whose binder carries the
        // browser's calls; the tests call the service's methods directly instead.
        return new Binder();
    }
}
