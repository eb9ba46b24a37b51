// Stand-in for Google Play services' LocationListener: Play services is a device service that
// the JVM build here cannot reach.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
