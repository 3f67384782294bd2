/*
 * Intercepts notifications that the trusted web app hands to the platform and reposts
 * incoming-call notifications on their own ringing channel. onNotifyNotificationWithChannel reads
 * the notification title. Any title other than the two call titles, or any device below Android O,
 * goes to the default DelegationService handling.
 */
package com.brivinia.erp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import com.google.androidbrowserhelper.trusted.DelegationService;

public final class CallNotificationService extends DelegationService {

    private static final String CHANNEL_ID = "incoming_video_calls";
    private static final String CALL_TITLE_AR = "مكالمة فيديو واردة";
    private static final String CALL_TITLE_EN = "Incoming video call";

    @Override
    public boolean onNotifyNotificationWithChannel(
            String scope,
            int id,
            Notification notification,
            String channelName
    ) {
        // A missing title falls back to empty, so it matches neither call title and takes the
        // default path.
        CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE, "");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || (!CALL_TITLE_AR.contentEquals(title) && !CALL_TITLE_EN.contentEquals(title))) {
            return super.onNotifyNotificationWithChannel(scope, id, notification, channelName);
        }

        NotificationManager manager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                title,
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.enableVibration(true);
        channel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build()
        );
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // Creating a channel again with the same id keeps the user's earlier changes to importance
        // and sound. For that reason the check below reads the stored channel, not the settings
        // requested here.
        manager.createNotificationChannel(channel);
        if (!manager.areNotificationsEnabled()
                || manager.getNotificationChannel(CHANNEL_ID).getImportance() == NotificationManager.IMPORTANCE_NONE) {
            // Returning false reports the notification as not shown when notifications are off for
            // the app or the user has blocked this channel.
            return false;
        }
        // recoverBuilder rebuilds the web notification so that only the channel, the call
        // category, auto-cancel and a 45 000 ms (45 second) timeout change. The original scope and
        // id are reused.
        manager.notify(scope, id, Notification.Builder
                .recoverBuilder(this, notification)
                .setChannelId(CHANNEL_ID)
                .setCategory(Notification.CATEGORY_CALL)
                .setAutoCancel(true)
                .setTimeoutAfter(45_000)
                .build());
        return true;
    }
}
