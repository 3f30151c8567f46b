/*
 * Posts a high-priority notification that opens MainActivity when tapped, each time the broadcast
 * arrives. Before deciding, it loads MainActivity's preferences. If MainActivity.getNotification()
 * returns a non-null value, nothing is posted and that value is reset to null instead. Because of
 * that reset, a stored value skips only one delivery, and the next broadcast posts normally.
 */
package com.kl.drawonanyscreen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class DailyNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        MainActivity.initPrefs(context);
        long when = System.currentTimeMillis();
        if (MainActivity.getNotification() == null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Notification channels exist only from API 26 (O). Creating a channel whose id
            // already exists does not change its importance, so repeating this on every broadcast
            // leaves the first settings in place. Older devices ignore the "cat1" id and use the
            // priority, sound and vibration set on the builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel("cat1", "Channel name", importance);
                mChannel.setDescription("Channel description");
                notificationManager.createNotificationChannel(mChannel);
            }

            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            Intent openIntent = new Intent(context, MainActivity.class);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across broadcasts
            // and replaces its contents rather than creating a new one each time.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "cat1");

            // setWhen uses the time captured on entry. The vibration pattern alternates off and on
            // durations in milliseconds: wait 1000, vibrate 1000, wait 1000, vibrate 1000, wait
            // 1000.
            builder.setContentTitle(context.getResources().getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText("Using this app you can draw on any screen and share"))
                    .setColor(context.getResources().getColor(R.color.colorPrimary))
                    .setSound(soundUri)
                    .setSmallIcon(R.drawable.drawnotificationicon)
                    .setContentText("Using this app you can draw on any screen and share")
                    .setLargeIcon(largeIcon)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setWhen(when)
                    .setContentIntent(pIntent)
                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});

            // The fixed id 100 makes a later notification replace an earlier one still showing,
            // instead of stacking a second entry.
            notificationManager.notify(100, builder.build());
        } else {
            // Clearing the stored value means the next broadcast finds null and posts the
            // notification.
            MainActivity.saveNotification(null);
        }
    }
}
