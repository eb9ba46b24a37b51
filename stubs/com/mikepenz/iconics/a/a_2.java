// Stand-in for the Iconics library (needs its own resources and font files, which no Maven build
// can merge); written from its callers in this app, plain behaviour only.
// Context wrapper: with no icon font to inject, the context is handed back as it is.
package com.mikepenz.iconics.a;

import android.content.Context;

public class a_2 {
    public static Context a(Context base) {
        return base;
    }
}
