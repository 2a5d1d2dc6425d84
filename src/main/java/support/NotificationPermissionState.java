package support;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps in the app's SharedPreferences whether the notification permission was asked for, so the
 * prompt is shown once across starts.
 */
public final class NotificationPermissionState {

    private static final String KEY_REQUESTED = "notification_permission_requested";

    public static boolean hasRequested(Context context) {
        return preferences(context).getBoolean(KEY_REQUESTED, false);
    }

    public static void markRequested(Context context) {
        preferences(context).edit().putBoolean(KEY_REQUESTED, true).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("notification_permission", Context.MODE_PRIVATE);
    }
}
