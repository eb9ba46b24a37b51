// Stand-in for the MaterialDrawer library (UI library needing its own resources, which no Maven
// build can merge); written from its callers in this app, plain behaviour only.
// The drawer header: a view holding the profile.
package com.mikepenz.materialdrawer;

import android.view.View;

public class a_2 {
    final View view;

    a_2(View view) {
        this.view = view;
    }

    public interface c_2 {
        boolean a(View view, com.mikepenz.materialdrawer.e.a.b_2 profile, boolean current);

        boolean b(View view, com.mikepenz.materialdrawer.e.a.b_2 profile, boolean current);
    }
}
