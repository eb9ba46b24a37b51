// Stand-in for the Iconics library (needs its own resources and font files, which no Maven build
// can merge); written from its callers in this app, plain behaviour only.
// Context wrapper: with no icon font to inject, the context is handed back as it is.
package com.mikepenz.iconics.context;

import android.content.Context;

public class IconicsContextWrapper {
    public static Context wrap(Context base) {
        return base;
    }
}
