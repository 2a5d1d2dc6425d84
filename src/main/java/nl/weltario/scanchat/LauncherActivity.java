/*
 * On a first start on Android 13 and later, holds back the trusted web activity launch until a
 * one-time notification permission request is answered. onCreate decides whether to ask before
 * calling the base class. While waitingForPermission is set, and it survives recreation through
 * the saved state, shouldLaunchImmediately keeps the launch back. onRequestPermissionsResult
 * clears the flag, records the request and launches. An ACTION_MAIN launch also cancels all of the
 * app's notifications.
 */
package nl.weltario.scanchat;

import support.NotificationPermissionState;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

public class LauncherActivity extends com.google.androidbrowserhelper.trusted.LauncherActivity {

    private boolean waitingForPermission;

    private boolean shouldRequestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false;
        }

        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // After markRequested has run, this returns false, so a denial is never asked about again
        // here.
        return !NotificationPermissionState.hasRequested(this);
    }

    @Override
    protected Uri getLaunchingUrl() {
        return super.getLaunchingUrl();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean requestNotifications;

        // On recreation the saved flag is restored but no new request is made, so a still-pending
        // dialog keeps the launch deferred without a second prompt.
        if (savedInstanceState != null) {
            waitingForPermission =
                    savedInstanceState.getBoolean("nl.weltario.scanchat.WAITING_FOR_NOTIFICATION_PERMISSION");
            requestNotifications = false;
        }
        else {
            requestNotifications = shouldRequestNotificationPermission();
            // Set before super.onCreate so that shouldLaunchImmediately already returns false when
            // the base class decides whether to launch.
            waitingForPermission = requestNotifications;
        }

        super.onCreate(savedInstanceState);

        // The test is strictly above O, so on O itself the orientation stays unspecified.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        Intent launchIntent = getIntent();
        // Launches with other actions, such as a notification's ACTION_VIEW link, leave posted
        // notifications in place.
        if (launchIntent != null && Intent.ACTION_MAIN.equals(launchIntent.getAction())) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }
        }

        // If the activity is already finishing, no dialog is shown and the flag is cleared.
        if (isFinishing()) {
            waitingForPermission = false;
            return;
        }

        if (requestNotifications && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Runs whether permission was granted or denied, and the waiting guard stops a repeated
        // result from launching twice.
        if (requestCode == 1 && waitingForPermission) {
            waitingForPermission = false;
            NotificationPermissionState.markRequested(this);
            launchTwa();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("nl.weltario.scanchat.WAITING_FOR_NOTIFICATION_PERMISSION", waitingForPermission);
    }

    @Override
    protected boolean shouldLaunchImmediately() {
        return !waitingForPermission;
    }
}
