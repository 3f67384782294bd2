/*
 * Turns a push message describing a video call into a ringing, high-priority notification that
 * opens MainActivity on the call's URL. onMessageReceived checks the payload's kind, path and tag,
 * and drops the message if notifications are disabled or it is older than 45 seconds. It then
 * makes sure the channel exists via createChannel before building the notification.
 */
package com.brivinia.erp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class NativeCallMessagingService extends FirebaseMessagingService {
  static final String CHANNEL = "incoming_video_calls";

  /**
   * Returns early before Android O, where channels do not exist. Reusing the same channel id lets
   * onMessageReceived call this on every message without creating duplicate channels.
   */
  static void createChannel(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationChannel channel = new NotificationChannel(
        CHANNEL,
        context.getString(R.string.incoming_call_channel),
        NotificationManager.IMPORTANCE_HIGH
    );
    channel.enableVibration(true);
    channel.setSound(
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
    );
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  @Override public void onMessageReceived(RemoteMessage message) {
    Map<String, String> data = message.getData();
    String path = data.get("path");
    String tag = data.get("tag");
    // Example: kind "call", path "/voice-channels/42?video=1" and tag "call-42" pass. A missing
    // key or any other format returns silently.
    if (!"call".equals(data.get("kind")) || path == null
        || !path.matches("/voice-channels/[0-9]+[?]video=1") || tag == null
        || !tag.matches("call-[0-9]+")) return;

    NotificationManager manager = getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !manager.areNotificationsEnabled()) return;
    // Calls are only shown within 45 seconds of being sent.
    long timeLeft = message.getSentTime() == 0
        ? 45_000L
        : 45_000L - (System.currentTimeMillis() - message.getSentTime());
    // A sent time of 0 counts as just sent. Example: a message sent 10 seconds ago gives a
    // timeLeft of 35000.
    if (timeLeft <= 0) return;

    createChannel(this);
    // The path regex guarantees a '?', so indexOf never returns -1. "/voice-channels/42" becomes
    // the path, and the query is fixed to video=1.
    Uri url = Uri.parse(getString(R.string.app_url))
        .buildUpon()
        .path(path.substring(0, path.indexOf('?')))
        .encodedQuery("video=1")
        .build();
    Intent openPushNotification = new Intent(Intent.ACTION_VIEW, url, this, MainActivity.class);
    PendingIntent pendingIntent = PendingIntent.getActivity(
        this,
        tag.hashCode(),
        openPushNotification,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
    Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, CHANNEL)
        : new Notification.Builder(this)
            .setPriority(Notification.PRIORITY_HIGH)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
    builder
        .setSmallIcon(android.R.drawable.sym_call_incoming)
        .setCategory(Notification.CATEGORY_CALL)
        .setContentTitle(getString(R.string.incoming_call_channel))
        .setContentText(getString(R.string.incoming_call_open))
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .setVisibility(Notification.VISIBILITY_PRIVATE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Clamped to between 1 and 45 seconds. A sent time of 0 leaves the full 45000.
      builder.setTimeoutAfter(Math.min(45_000, Math.max(1_000, timeLeft)));
    }
    Notification notification = builder.build();
    notification.flags |= Notification.FLAG_INSISTENT;
    // Keying by tag with id 0 means a repeated push for the same call replaces its notification
    // instead of stacking.
    manager.notify(tag, 0, notification);
  }
}
