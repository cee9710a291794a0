/*
 * Tests push messaging under Robolectric. The first test starts the stub API server, launches the
 * app and checks that a load subscribes the GCM registration id with the server. It then checks
 * that a refused subscription is logged once and never stored. The other tests hand GCM intents to
 * GCMIntentService and read the shadow NotificationManager to see what was posted. The receive
 * helper carries a message from broadcast to started service to handled intent, so tests only
 * build the intent and check the result.
 */
package com.garsatro.apdk.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.garsatro.apdk.Application;
import com.garsatro.apdk.Constants;
import com.garsatro.apdk.activities.ProjectActivity;
import com.garsatro.apdk.models.GarsaTroProject;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.ApiServer;
import stubs.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Casts the Robolectric application to the app's own Application class; any other runtime
     * application class throws ClassCastException.
     */
    private static Application app() {
        return (Application) RuntimeEnvironment.getApplication();
    }

    @Test
    public void eachLoadRegistersForPushWithTheServer() throws Exception {
        // The finally block stops this server even when an assertion fails.
        ApiServer server = AppHost.startServer();
        try {
            // Must come before launch, so that the launched app loads from and subscribes with
            // this server.
            AppHost.useServer(server.getHost());
            AppHost.launch();
            // Subscription happens asynchronously after launch, so this polls until the server has
            // recorded at least one.
            AppHost.waitFor(() -> !server.getSubscriptions().isEmpty());
            // Asking for the id again must give the one the app subscribed with, since the
            // expected string embeds it.
            String registrationId = GoogleCloudMessaging.getInstance(app()).register(Constants.GCM_SENDER_ID);
            // Released (1), not a previewer build (sandbox 1).
            assertEquals("demo-account/demo-app/com.melvaro.ebola/" + registrationId + "/1/1", server.getSubscriptions().get(0));

            // Waits for the log entry from the launch-time registration, then clears it, so later
            // counts see only the refused registration.
            AppHost.waitFor(() -> !ShadowLog.getLogsForTag("PushHelper").isEmpty());
            ShadowLog.clear();

            // A subscription the server refuses is logged, not retried.
            PushHelper.RegisterPush(app(), new GarsaTroProject("demo-account", "unknown-app"));
            AppHost.waitFor(() -> !ShadowLog.getLogsForTag("PushHelper").isEmpty());
            assertEquals("Server error", ShadowLog.getLogsForTag("PushHelper").get(0).msg);
            // Runs the clock 1000 ms to give any retry time to happen; one log line and one stored
            // subscription show none did.
            AppHost.runFor(1000);
            assertEquals(1, ShadowLog.getLogsForTag("PushHelper").size());
            assertEquals(1, server.getSubscriptions().size());
        } finally {
            server.stop();
        }
    }

    /**
     * Counts notifications before and after, so this returns null when handling posted nothing,
     * and otherwise the first notification the shadow manager lists.
     */
    private static Notification receive(Intent message) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        int before = shadowOf(manager).size();
        app().sendBroadcast(message);
        // Idling the main looper runs the receiver that starts the service; without it
        // getNextStartedService finds nothing.
        shadowOf(Looper.getMainLooper()).idle();
        Intent serviceIntent = shadowOf(app()).getNextStartedService();
        // Robolectric does not run started services on its own, so the service is built with that
        // intent and handleIntent runs on the test thread.
        Robolectric.buildIntentService(GCMIntentService.class, serviceIntent).create().handleIntent();
        return shadowOf(manager).size() > before ? shadowOf(manager).getAllNotifications().get(0) : null;
    }

    @Test
    public void aPushMessagePostsANotificationThatOpensItsProject() {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("name", "Demo Project").putExtra("message", "New pages are out")
                .putExtra("accountId", "demo-account").putExtra("appId", "demo-app")
                .putExtra("released", true).putExtra("timestamp", "1765000000");
        Notification notification = receive(message);

        assertEquals("Demo Project", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New pages are out", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntents exposes the intent wrapped by the content PendingIntent, which is then
        // checked for target and extras.
        Intent open = shadowOf(notification.contentIntent).getSavedIntents()[0];
        assertEquals(ProjectActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("demo-account", open.getStringExtra("account"));
        assertEquals("demo-app", open.getStringExtra("projectId"));
        assertTrue(open.getBooleanExtra("isReleased", false));
        // Handling must release the wake lock it took.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertFalse(wakeLock.isHeld());

        // Without a usable timestamp the notification still shows, under another id.
        assertTrue(receive(message.putExtra("timestamp", "soon")) != null);
    }

    @Test
    public void onlyReceiveMessagesPostNotifications() {
        // Goes straight to the service, skipping the broadcast, with an action other than RECEIVE;
        // even with a timestamp extra nothing is posted.
        Intent other = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("timestamp", "1");
        Robolectric.buildIntentService(GCMIntentService.class, other).create().handleIntent();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }
}
