// Stand-in for Azure Notification Hubs (a push server on the internet, not reachable from this
// machine); written from its callers in this app, plain behaviour only.
// Keeps the hub's registrations (id -> token and tags) in the app's SharedPreferences.
package com.microsoft.windowsazure.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class NotificationHub {
    private final SharedPreferences registrations;

    public NotificationHub(String hubName, String connectionString, Context context) {
        registrations = context.getSharedPreferences("notification_hub_" + hubName, 0);
    }

    public TemplateRegistration registerTemplate(String token, String templateName, String template,
                                                 String... tags) {
        String id = UUID.randomUUID().toString();
        registrations.edit().putString(id, token + " " + TextUtils.join(",", tags)).apply();
        return new TemplateRegistration(id);
    }

    public void a(String registrationId) {
        registrations.edit().remove(registrationId).apply();
    }
}
