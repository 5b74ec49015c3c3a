/*
 * Shows and removes the persistent notification that marks call forwarding as running. Both
 * methods address it by the same tag and id, so hideRunningNotification removes exactly what
 * showRunningNotification posted. Changing one pair without the other leaves a stale notification.
 */
package pl.com.galnolix.android.gastrophone;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import pl.com.galnolix.android.gastrophone.ui.MainActivity;

public class NotificationHelper {
    public static void showRunningNotification(Context context) {
        final String channel = "ReceiverRunning";
        final String tag = "Running";
        final int id = 0;

        Resources resources = context.getResources();
        NotificationManager notificationManager = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        assert notificationManager != null;

        // Channels exist only from API 26. Registering the same channel id on each call does not
        // add a second channel, and the builder below must use this id for the notification to
        // appear.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelName = resources.getString(R.string.app_name);
            // On API 26 and later this low channel importance, not setPriority below, decides how
            // the notification is presented.
            NotificationChannel mChannel = new NotificationChannel(
                channel,
                channelName,
                NotificationManager.IMPORTANCE_LOW
            );

            notificationManager.createNotificationChannel(mChannel);
        }

        String title = resources.getString(R.string.running_notification_title);
        String text = resources.getString(R.string.running_notification_text);

        // Ongoing and not auto-cancelled, so it cannot be swiped away and stays after a tap that
        // opens MainActivity; only hideRunningNotification removes it.
        notificationManager.notify(
            tag,
            id,
            new NotificationCompat.Builder(context, channel)
                .setPriority(2)
                .setSmallIcon(R.drawable.ic_stat_running)
                .setContentTitle(title)
                .setContentText(text)
                .setColor(Color.WHITE)
                .setTicker(text)
                .setContentIntent(PendingIntent.getActivity(
                    context,
                    0,
                    new Intent(context, MainActivity.class),
                    0
                ))
                .setOngoing(true)
                .setAutoCancel(false)
                .build()
        );
    }

    public static void hideRunningNotification(Context context) {
        final String tag = "Running";
        final int id = 0;

        NotificationManager notificationManager = (NotificationManager)
            context.getSystemService(Context.NOTIFICATION_SERVICE);
        assert notificationManager != null;

        notificationManager.cancel(tag, id);
    }
}
