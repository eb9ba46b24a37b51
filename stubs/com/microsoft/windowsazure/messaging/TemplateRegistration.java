// Stand-in for Azure Notification Hubs (a push server on the internet, not reachable from this
// machine); written from its callers in this app, plain behaviour only.
// A hub registration and its id.
package com.microsoft.windowsazure.messaging;

public class TemplateRegistration {
    private final String id;

    TemplateRegistration(String id) {
        this.id = id;
    }

    public String getRegistrationId() {
        return id;
    }
}
