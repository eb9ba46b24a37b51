// Stand-in for the Mapbox SDK's Icon: the real SDK renders with native code, which does
// not run on the JVM build here. An icon is the bitmap it was made from.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.Bitmap;

public class Icon {
    private final Bitmap bitmap;

    Icon(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
