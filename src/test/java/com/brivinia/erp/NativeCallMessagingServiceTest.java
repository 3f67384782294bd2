/*
 * Tests the push path for incoming calls. A messaging intent with kind, path, tag and sent time
 * reaches NativeCallMessagingService, which posts an insistent call notification under the message
 * tag. Malformed or stale pushes, and pushes that arrive while notifications are disabled, post
 * nothing. The notification's timeout counts down from the sent time, and tapping it goes through
 * MainActivity to the call page.
 */
package com.brivinia.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeCallMessagingServiceTest {
    /**
     * The one call path the tests treat as valid: a numeric voice channel with video=1 and nothing
     * else.
     */
    private static final String CALL = "/voice-channels/42?video=1";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    /** Delivers a push the way the messaging service gets it: as its start intent. */
    private void push(String kind, String path, String tag, long sentTime) {
        // The timeout is measured from google.sent_time; kind, path and tag are the payload
        // fields.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage(app.getPackageName())
                .putExtra("kind", kind).putExtra("path", path).putExtra("tag", tag)
                .putExtra("google.sent_time", sentTime);
        // Confirms that the manifest routes the messaging action to this service before the
        // service is started.
        assertEquals(NativeCallMessagingService.class.getName(),
                app.getPackageManager().resolveService(message, 0).serviceInfo.name);
        // startCommand runs onStartCommand with the message intent, as a delivered push would.
        Robolectric.buildService(NativeCallMessagingService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void callPushRingsAndOpensTheCallPage() {
        push("call", CALL, "call-42", System.currentTimeMillis() - 10_000);
        // The notification is posted under the message tag with id 0.
        Notification ringing = shadowOf(manager).getNotification("call-42", 0);
        assertEquals(NativeCallMessagingService.CHANNEL, ringing.getChannelId());
        assertEquals(Notification.CATEGORY_CALL, ringing.category);
        assertTrue((ringing.flags & Notification.FLAG_INSISTENT) != 0);
        // Sent 10 s ago, so at most 35 s of the 45 s window remain; the lower bound allows for
        // time passing during the test.
        assertTrue(ringing.getTimeoutAfter() <= 35_000 && ringing.getTimeoutAfter() > 30_000);
        Intent tap = shadowOf(ringing.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Replaying the tap intent through MainActivity must open the service host plus the call
        // path.
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        assertEquals("https://erp.example.com" + CALL,
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void badPayloadsOldMessagesAndMutedNotificationsPostNothing() {
        long now = System.currentTimeMillis();
        // Each of these is rejected: the wrong kind, no video flag, an extra query parameter, a
        // tag that does not match the channel, and a message 46 s old, past the 45 s window.
        push("message", CALL, "call-42", now);
        push("call", "/voice-channels/42", "call-42", now);
        push("call", "/voice-channels/42?video=1&x=1", "call-42", now);
        push("call", CALL, "call-x", now);
        push("call", CALL, "call-42", now - 46_000);
        // With notifications disabled, even a valid push posts nothing.
        shadowOf(manager).setNotificationsEnabled(false);
        push("call", CALL, "call-42", now);
        assertEquals(0, shadowOf(manager).size());
        // A message without a sent time counts as just sent and gets the full timeout.
        shadowOf(manager).setNotificationsEnabled(true);
        push("call", CALL, "call-42", 0);
        // The full 45_000 ms remains, since no time is taken off.
        assertEquals(45_000, shadowOf(manager).getNotification("call-42", 0).getTimeoutAfter());
    }
}
