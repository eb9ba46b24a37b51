// Stand-in for Azure Notification Hubs (a push server on the internet, not reachable from this
// machine); written from its callers in this app, plain behaviour only.
// Receives a push (action com.microsoft.windowsazure.notifications.RECEIVE, extras command and
// payload) and hands its extras to a new instance of the recorded handler.
package com.microsoft.windowsazure.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationsBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Class<?> handler = NotificationsManager.handlerClass(context);
            if (handler != null) {
                ((NotificationsHandler) handler.newInstance()).onReceive(context, intent.getExtras());
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
