// Stand-in for the MaterialDrawer library (UI library needing its own resources, which no Maven
// build can merge); written from its callers in this app, plain behaviour only.
// A drawer entry: it makes its own row view.
package com.mikepenz.materialdrawer.e.a;

import android.content.Context;
import android.view.View;

public interface a_2 {
    View view(Context ctx);
}
