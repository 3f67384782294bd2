/*
 * Checks how CallNotificationService reposts web notifications handed to it through
 * onNotifyNotificationWithChannel. A notification titled with one of the two call titles moves to
 * the NativeCallMessagingService.CHANNEL channel as an auto-cancelling call notification with a
 * 45-second timeout. Any other title stays on a channel whose expected id follows from the
 * browser's channel name. Every notification is posted under the same scope, so the tests look
 * each one up by that scope as its tag plus the id passed in. Once the call channel is blocked, a
 * call notification is refused and nothing is posted.
 */
package com.brivinia.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallNotificationServiceTest {
    private static final String SCOPE = "https://erp.example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    /**
     * Robolectric builds and creates the service, so its onCreate has run before the tests call
     * the handler directly.
     */
    private final CallNotificationService service =
            Robolectric.buildService(CallNotificationService.class).create().get();

    /** Hands the service a web notification as the browser does, on the browser's channel. */
    private boolean notify(int id, String title) {
        Notification web = new Notification.Builder(app, "web").setContentTitle(title)
                .setSmallIcon(android.R.drawable.sym_def_app_icon).build();
        // The tests assert this return value: true when the notification was posted, false when it
        // was refused.
        return service.onNotifyNotificationWithChannel(SCOPE, id, web, "General news");
    }

    @Test
    public void callNotificationsRingWhileOthersKeepTheBrowsersChannel() {
        assertTrue(notify(1, "Incoming video call"));
        Notification call = shadowOf(manager).getNotification(SCOPE, 1);
        assertEquals(NativeCallMessagingService.CHANNEL, call.getChannelId());
        assertEquals(Notification.CATEGORY_CALL, call.category);
        assertTrue((call.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // 45_000 ms is the 45-second ringing window the test expects a reposted call notification
        // to carry.
        assertEquals(45_000, call.getTimeoutAfter());
        assertTrue(notify(2, "Monthly report ready"));
        // The expected id matches the channel name "General news" that notify passes, so a
        // non-call notification keeps the browser's own channel.
        assertEquals("general_news_channel_id", shadowOf(manager).getNotification(SCOPE, 2).getChannelId());
    }

    @Test
    public void onlyTheTwoCallTitlesRingAndABlockedChannelRefuses() {
        // The Arabic title is the second of the two call titles, and it rings on the call channel
        // too.
        assertTrue(notify(1, "مكالمة فيديو واردة"));
        assertEquals(NativeCallMessagingService.CHANNEL, shadowOf(manager).getNotification(SCOPE, 1).getChannelId());
        // Only the exact title rings: a title that merely begins with a call title stays on the
        // browser's channel.
        assertTrue(notify(2, "Incoming video call ended"));
        assertEquals("general_news_channel_id", shadowOf(manager).getNotification(SCOPE, 2).getChannelId());
        // Importance none blocks the call channel, after which a call title is refused and the
        // count stays at the two earlier notifications.
        manager.getNotificationChannel(NativeCallMessagingService.CHANNEL)
                .setImportance(NotificationManager.IMPORTANCE_NONE);
        assertFalse(notify(3, "Incoming video call"));
        assertEquals(2, shadowOf(manager).size());
    }
}
