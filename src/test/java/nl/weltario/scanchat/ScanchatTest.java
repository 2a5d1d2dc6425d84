/*
 * Robolectric tests that pin down how the app's launcher activity and delegation service behave.
 * They cover the one-time notification permission prompt, which URL the browser is sent to, the
 * portrait lock by SDK level, channel cleanup, how web notifications are posted, and the deep-link
 * rules. Each test builds its components fresh through Robolectric. The shared app and
 * NotificationManager fields see the same shadowed system state those components use. A browser
 * launch is observed as a recorded ACTION_VIEW intent, not as a real browser.
 */
package nl.weltario.scanchat;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanchatTest {

    private static final String HOST = "scanchat.example.com";
    private static final String START_URL = "https://" + HOST + "/app?bron=apk";
    private static final String CHAT_LINK = "https://" + HOST + "/chat/42?bron=apk";
    private static final String[] PERMISSION = {Manifest.permission.POST_NOTIFICATIONS};
    /**
     * Matches what the stub's channelId derives from the name Berichten: lower-cased, spaces
     * turned into underscores, and _channel_id_high_pri appended.
     */
    private static final String BERICHTEN = "berichten_channel_id_high_pri";

    /**
     * Fully qualified because the bare name Application means the project's own class in this
     * package, which the last test checks.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    private static ActivityController<LauncherActivity> start(Intent intent) {
        // setup() runs the activity through create, start, postCreate and resume, so anything it
        // launches in onCreate is already recorded.
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup();
    }

    private static LauncherActivity launch() {
        return start(new Intent(Intent.ACTION_MAIN)).get();
    }

    // The URL the browser was sent to, passing over the permission prompt; null if none.
    private static String openedUrl(LauncherActivity activity) {
        Intent started;
        // Each call pops one recorded intent, so the queue is drained as it is read; a later call
        // sees only intents started since.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(started.getAction())) {
                return started.getDataString();
            }
        }
        return null;
    }

    // Posts a fresh web notification as the browser does, and returns what was posted.
    private Notification post(DelegationService service, String tag) {
        // The caller names the channel Overig, yet the tests expect Berichten, so the service
        // chooses the channel itself; tag plus id 7 is the key for the lookup below.
        assertTrue(service.notifyNotificationWithChannel(tag, 7, new Notification(), "Overig"));
        return shadowOf(nm).getNotification(tag, 7);
    }

    @Test
    public void firstLauncherStartAsksOnceThenOpensStartUrl() {
        // This notification is already showing before launch; the zero count below shows that a
        // plain launcher start clears it.
        nm.notify(5, new Notification());
        LauncherActivity activity = launch();
        assertEquals(SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(0, shadowOf(nm).size());
        // Request code 1 must match the code handed to onRequestPermissionsResult below.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(PERMISSION, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(openedUrl(activity));

        // -1 is PERMISSION_DENIED, so even a refusal leads on to the start URL.
        activity.onRequestPermissionsResult(1, PERMISSION, new int[] {-1});
        assertEquals(START_URL, openedUrl(activity));
        // A later start: asked before, so the browser opens at once.
        activity = launch();
        // The first start's asked flag outlives that activity, so this new instance skips the
        // prompt.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(START_URL, openedUrl(activity));
    }

    @Test
    public void notificationLinkOpensThatLinkAndKeepsOtherNotifications() {
        // Granted, so no prompt although never asked.
        shadowOf(app).grantPermissions(PERMISSION);
        nm.notify(5, new Notification());
        // The link arrives as the intent data and is opened unchanged, and the earlier
        // notification stays.
        assertEquals(CHAT_LINK, openedUrl(start(new Intent(Intent.ACTION_VIEW, Uri.parse(CHAT_LINK))).get()));
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void recreatedWhilePromptPendingOpensAfterResultWithoutSecondPrompt() {
        // recreate() rebuilds the activity from saved state while the prompt is pending; the new
        // instance neither prompts again nor opens the browser until the result, 0 meaning
        // granted, arrives.
        LauncherActivity recreated = start(new Intent(Intent.ACTION_MAIN)).recreate().get();
        assertNull(shadowOf(recreated).getLastRequestedPermission());
        assertNull(openedUrl(recreated));
        recreated.onRequestPermissionsResult(1, PERMISSION, new int[] {0});
        assertEquals(START_URL, openedUrl(recreated));
    }

    @Test
    public void onlyAndroid81AndLaterLockPortrait() {
        // Robolectric restores SDK_INT after each test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O);
        // O is API 26 and keeps the unspecified orientation; O_MR1, API 27, gets user portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, launch().getRequestedOrientation());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        assertEquals(SCREEN_ORIENTATION_USER_PORTRAIT, launch().getRequestedOrientation());
    }

    @Test
    public void bindingDeletesGeneratedChannelsButBerichten() {
        // Of these four channels, the two with generated-looking ids are removed, which leaves
        // Berichten and eigen, hence the count of 2.
        for (String id : new String[] {"oud_channel_id", "x_channel_id_high_pri", BERICHTEN, "eigen"}) {
            nm.createNotificationChannel(new NotificationChannel(id, id, NotificationManager.IMPORTANCE_LOW));
        }
        Robolectric.setupService(DelegationService.class);
        assertEquals(2, nm.getNotificationChannels().size());
        assertNotNull(nm.getNotificationChannel(BERICHTEN));
    }

    @Test
    public void webNotificationIsPostedOnBerichtenWithItsLink() {
        DelegationService service = Robolectric.setupService(DelegationService.class);
        // The tag's path after the last '#' and its number, /chat/42, becomes the chat link that a
        // tap on the notification reopens through LauncherActivity.
        Notification posted = post(service, "web#1/chat/42");
        assertEquals(BERICHTEN, posted.getChannelId());
        assertEquals(Notification.CATEGORY_MESSAGE, posted.category);
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(CHAT_LINK, tap.getDataString());

        // A non-numeric chat id yields no deep link, so the notification carries no tap intent.
        assertNull(post(service, "web#1/chat/x").contentIntent);
    }

    @Test
    public void notificationCheckAnswersForBerichten() {
        DelegationService service = Robolectric.setupService(DelegationService.class);
        // No Berichten channel exists yet, and a missing channel counts as enabled.
        assertTrue(service.areNotificationsEnabled("Overig"));
        nm.createNotificationChannel(new NotificationChannel(BERICHTEN, "B", NotificationManager.IMPORTANCE_NONE));
        // The caller still says Overig, but the answer follows Berichten's IMPORTANCE_NONE.
        assertFalse(service.areNotificationsEnabled("Overig"));
        Bundle args = new Bundle();
        args.putString("notificationChannelName", "Overig");
        // The default true ensures that a false result really comes from the answer bundle.
        assertFalse(service.handleExtraCommand("checkNotificationPermission", args, null)
                .getBoolean("notificationsEnabled", true));
    }

    @Test
    public void deepLinkRules() {
        // The last '#' segment is what counts, and /app maps to the start URL; chat ids may have
        // up to 12 digits.
        assertEquals(CHAT_LINK, DelegationService.buildDeepLink(HOST, "x#1/app#1/chat/42").toString());
        assertEquals(START_URL, DelegationService.buildDeepLink(HOST, "#1/app").toString());
        assertNotNull(DelegationService.buildDeepLink(HOST, "#1/chat/123456789012"));
        // Rejected cases: 13 digits, an empty id, a trailing slash, a query on /app, no '#', and
        // null.
        for (String tag : new String[] {"#1/chat/1234567890123", "#1/chat/", "#1/chat/4/", "#1/app?a", "/app", null}) {
            assertNull(DelegationService.buildDeepLink(HOST, tag));
        }
    }

    @Test
    public void androidCreatesTheProjectsApplication() {
        assertTrue(app instanceof Application);
    }
}
