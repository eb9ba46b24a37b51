// Stand-in for the MaterialDrawer library (UI library needing its own resources, which no Maven
// build can merge); written from its callers in this app, plain behaviour only.
// A profile shown in the drawer header.
package com.mikepenz.materialdrawer.e.a;

import android.graphics.Bitmap;

public interface b_2 {
    String getName();

    String getEmail();

    Bitmap getIcon();
}
