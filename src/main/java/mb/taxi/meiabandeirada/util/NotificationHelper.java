package mb.taxi.meiabandeirada.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ai;
import android.support.v4.app.ar;
import android.support.v4.app.ba;

import mb.taxi.meiabandeirada.R;

/**
 * Shows a notification that opens the given intent on top of its parent stack.
 */
public class NotificationHelper {

    private static PendingIntent buildPendingIntent(Context ctx, Intent intent, int notificationId) {
        ba stackBuilder = ba.a(ctx);
        stackBuilder.a(intent.getComponent());
        stackBuilder.a(intent);
        return stackBuilder.a(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void showNotification(Context ctx, Intent targetIntent, String title, String text, int id) {
        PendingIntent resultPendingIntent = buildPendingIntent(ctx, targetIntent, id);

        ai.d builder = new ai.d(ctx);
        builder.b(-1);
        builder.a(R.mipmap.ic_launcher_mb);
        builder.a(title);
        builder.b(text);
        builder.a(resultPendingIntent);
        builder.a(true);
        builder.d(0xFF00FF00);

        ar mNotificationManager = ar.a(ctx);
        mNotificationManager.a(id, builder.a());
    }
}
