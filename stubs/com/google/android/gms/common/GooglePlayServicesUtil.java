// Stand-in for Google Play services' GooglePlayServicesUtil: Play services is a device service that
// the JVM build here cannot reach; the stand-in is always there.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
