/*
 * Posts a notification whose tap opens the target intent with its declared parent activities
 * stacked beneath it, so back navigation walks up through the parents. showNotification builds
 * that PendingIntent first and then the notification, using the same id for both.
 */
package mb.taxi.meiabandeirada.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;

import mb.taxi.meiabandeirada.R;

/**
 * Shows a notification that opens the given intent on top of its parent stack.
 */
public class NotificationHelper {

    private static PendingIntent buildPendingIntent(Context ctx, Intent intent, int notificationId) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);
        // Parents come from the target component's manifest declaration and are pushed before the
        // intent itself.
        stackBuilder.addParentStack(intent.getComponent());
        stackBuilder.addNextIntent(intent);
        // The notification id doubles as request code; with FLAG_UPDATE_CURRENT a repeated id
        // updates the existing PendingIntent's extras instead of creating another.
        return stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void showNotification(Context ctx, Intent targetIntent, String title, String text, int id) {
        PendingIntent resultPendingIntent = buildPendingIntent(ctx, targetIntent, id);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setSmallIcon(R.mipmap.ic_launcher_mb);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setContentIntent(resultPendingIntent);
        // Tapping the notification dismisses it.
        builder.setAutoCancel(true);
        builder.setColor(Color.GREEN);

        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(ctx);
        // Posting with an id already on screen replaces that notification.
        mNotificationManager.notify(id, builder.build());
    }
}
