// Stand-in for the MaterialDrawer library (UI library needing its own resources, which no Maven
// build can merge); written from its callers in this app, plain behaviour only.
// A profile shown in the drawer header.
package com.mikepenz.materialdrawer.model.interfaces;

import android.graphics.Bitmap;

public interface IProfile {
    String getName();

    String getEmail();

    Bitmap getIcon();
}
