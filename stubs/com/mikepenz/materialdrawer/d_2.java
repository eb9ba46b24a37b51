// Stand-in for the MaterialDrawer library (UI library needing its own resources, which no Maven
// build can merge); written from its callers in this app, plain behaviour only.
// Drawer builder: adds a hidden panel (header, then one row per item) over the activity's content.
// A click on a row marks it and calls the listener with the row's 1-based position (the divider
// counts); the drawer closes when the listener returns false.
package com.mikepenz.materialdrawer;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class d_2 {
    private static final String TAG = "drawer";
    private Activity activity;
    private com.mikepenz.materialdrawer.e.a.a_2[] items = {};
    private a_2 header;
    private c_2.a_2 listener;

    public d_2 a(Activity activity) {
        this.activity = activity;
        return this;
    }

    public d_2 a(com.mikepenz.materialdrawer.e.a.a_2... items) {
        this.items = items;
        return this;
    }

    // A layout flag of the real drawer; the plain panel has no use for it.
    public d_2 a(boolean flag) {
        return this;
    }

    public d_2 a(a_2 header) {
        this.header = header;
        return this;
    }

    public d_2 a(c_2.a_2 listener) {
        this.listener = listener;
        return this;
    }

    public c_2 b() {
        FrameLayout root = new FrameLayout(activity);
        root.setTag(TAG);
        root.setBackgroundColor(0x80000000);
        root.setVisibility(View.GONE);
        final c_2 drawer = new c_2(root, items.length);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.c();
            }
        });
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setClickable(true);
        if (header != null) panel.addView(header.view);
        for (int n = 0; n < items.length; n++) {
            final int position = n + 1;
            final com.mikepenz.materialdrawer.e.a.a_2 item = items[n];
            View row = item.view(activity);
            panel.addView(row);
            if (item instanceof com.mikepenz.materialdrawer.e.f) continue;
            drawer.rows[n] = row;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawer.b(position);
                    if (listener == null || !listener.a(v, position, item)) drawer.c();
                }
            });
        }
        root.addView(panel, new FrameLayout.LayoutParams(
                (int) (280 * activity.getResources().getDisplayMetrics().density),
                ViewGroup.LayoutParams.MATCH_PARENT));
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View old = content.findViewWithTag(TAG);
        if (old != null) content.removeView(old);
        activity.addContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return drawer;
    }
}
