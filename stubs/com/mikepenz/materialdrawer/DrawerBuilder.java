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

import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

public class DrawerBuilder {
    private static final String TAG = "drawer";
    private Activity activity;
    private IDrawerItem[] items = {};
    private AccountHeader header;
    private Drawer.OnDrawerItemClickListener listener;

    public DrawerBuilder withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public DrawerBuilder addDrawerItems(IDrawerItem... items) {
        this.items = items;
        return this;
    }

    // The plain panel has no status bar to draw under.
    public DrawerBuilder withTranslucentStatusBar(boolean translucent) {
        return this;
    }

    public DrawerBuilder withAccountHeader(AccountHeader header) {
        this.header = header;
        return this;
    }

    public DrawerBuilder withOnDrawerItemClickListener(Drawer.OnDrawerItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public Drawer build() {
        FrameLayout root = new FrameLayout(activity);
        root.setTag(TAG);
        root.setBackgroundColor(0x80000000);
        root.setVisibility(View.GONE);
        final Drawer drawer = new Drawer(root, items.length);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer();
            }
        });
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setClickable(true);
        if (header != null) panel.addView(header.view);
        for (int n = 0; n < items.length; n++) {
            final int position = n + 1;
            final IDrawerItem item = items[n];
            View row = item.view(activity);
            panel.addView(row);
            if (item instanceof DividerDrawerItem) continue;
            drawer.rows[n] = row;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawer.setSelectionAtPosition(position);
                    if (listener == null || !listener.onItemClick(v, position, item)) drawer.closeDrawer();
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
