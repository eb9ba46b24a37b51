// Stand-in for Azure Notification Hubs (a push server on the internet, not reachable from this
// machine); written from its callers in this app, plain behaviour only.
// Records the app's handler class (also in SharedPreferences, so it survives a restart).
package com.microsoft.windowsazure.notifications;

import android.content.Context;

public class NotificationsManager {
    private static final String PREFS = "windowsazure_notifications";
    private static Class<?> handler;

    public static void handleNotifications(Context context, String senderId,
                                           Class<? extends NotificationsHandler> handlerClass) {
        handler = handlerClass;
        context.getSharedPreferences(PREFS, 0).edit().putString("handler", handlerClass.getName()).apply();
    }

    static Class<?> handlerClass(Context context) throws ClassNotFoundException {
        if (handler == null) {
            String name = context.getSharedPreferences(PREFS, 0).getString("handler", null);
            if (name != null) handler = Class.forName(name);
        }
        return handler;
    }
}
