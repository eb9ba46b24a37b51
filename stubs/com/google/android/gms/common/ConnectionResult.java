// Stand-in for Google Play services' ConnectionResult: Play services is a device service that
// the JVM build here cannot reach; only the success code is used.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
