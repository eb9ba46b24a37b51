// Stand-in for Azure Notification Hubs (a push server on the internet, not reachable from this
// machine); written from its callers in this app, plain behaviour only.
// The app's push handler; NotificationsBroadcastReceiver hands it each push.
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

public abstract class NotificationsHandler {
    public abstract void onReceive(Context context, Bundle bundle);
}
