/*
 * Rebuilds each posted web notification as a message and, when buildDeepLink finds an app or chat
 * path in its tag, adds a tap action opening that link in LauncherActivity. Channel names passing
 * through posting, the enabled check and extra commands are replaced by "Berichten". On Android O
 * and later, onCreate deletes older generated channels.
 */
package nl.weltario.scanchat;

import support.BaseDelegationService;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import app.resources.ResourceIds;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import callback.CommandCallback;

public class DelegationService extends BaseDelegationService {

    /**
     * Used with matches(), so the whole path must be "/app" or "/chat/" plus 1 to 12 digits;
     * "/chat/42/x" fails.
     */
    private static final Pattern chatPathPattern = Pattern.compile("/(app|chat/[0-9]{1,12})");

    // Turns a notification tag ending in "#1/app" or "#1/chat/<id>" into a link on the given host.
    static Uri buildDeepLink(String appName, String webNotificationUrl) {
        if (webNotificationUrl == null) {
            return null;
        }

        final String markerPrefix = "#1/";
        int markerIndex = webNotificationUrl.lastIndexOf(markerPrefix);
        if (markerIndex < 0) {
            return null;
        }

        String path = webNotificationUrl.substring(markerIndex + markerPrefix.length() - 1);
        Matcher matcher = chatPathPattern.matcher(path);
        if (!matcher.matches()) {
            return null;
        }

        return Uri.parse("https://" + appName + path + "?bron=apk");
    }

    @Override
    public boolean areNotificationsEnabled(String channelName){
        // The caller's channel name is ignored; the check always concerns the "Berichten" channel.
        channelName = "Berichten";
        return super.areNotificationsEnabled(channelName);
    }

    @Override
    public Bundle handleExtraCommand(String endpoint, Bundle channelSettingsBundle, CommandCallback requestProcessor) {
        if (channelSettingsBundle != null && channelSettingsBundle.containsKey("notificationChannelName")) {
            // Copies the bundle so the caller's instance is left as it was; bundles without the
            // key pass through unchanged.
            Bundle modified = new Bundle(channelSettingsBundle);
            modified.putString("notificationChannelName", "Berichten");
            channelSettingsBundle = modified;
        }

        return super.handleExtraCommand(endpoint, channelSettingsBundle, requestProcessor);
    }

    @Override
    public boolean notifyNotificationWithChannel(
        String tag, int notificationId, Notification notification, String channelName) {

        try {
            // A RuntimeException anywhere in this rebuild is swallowed below, and the original
            // notification is then posted unchanged.
            Notification.Builder builder = Notification.Builder.recoverBuilder(this, notification)
                    .setCategory(Notification.CATEGORY_MESSAGE);

            String appName = getString(ResourceIds.appLabelRes);
            Uri deepLink = buildDeepLink(appName, tag);

            if (deepLink != null) {
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service,
                // not an activity.
                Intent contentIntent = new Intent(Intent.ACTION_VIEW, deepLink, this, LauncherActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The request code is always 0, but the link URI is part of intent matching, so
                // each link gets its own PendingIntent and FLAG_UPDATE_CURRENT refreshes a
                // repeated one.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        this,
                        0,
                        contentIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

                builder.setContentIntent(pendingIntent).setAutoCancel(true);
            }

            notification = builder.build();
        }
        catch (RuntimeException ignored){}

        return super.notifyNotificationWithChannel(tag, notificationId, notification, "Berichten");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager nm = getSystemService(NotificationManager.class);

        if (nm == null) {
            return;
        }

        // Remove old generated channels, keeping only the high-priority messages channel.
        for (NotificationChannel channel : nm.getNotificationChannels()) {
            String id = channel.getId();

            // Example: "berichten_channel_id" and "x_channel_id_high_pri" are deleted,
            // "berichten_channel_id_high_pri" is kept, and IDs without either suffix are never
            // touched.
            if (id.endsWith("_channel_id") || id.endsWith("_channel_id_high_pri")) {
                if (!"berichten_channel_id_high_pri".equals(id)) {
                    nm.deleteNotificationChannel(id);
                }
            }
        }
    }
}
