// Stand-in for the MaterialDrawer library (UI library needing its own resources, which no Maven
// build can merge); written from its callers in this app, plain behaviour only.
// The drawer: a side panel over the activity's content; setSelectionAtPosition marks the item at
// that 1-based position (-1: none).
package com.mikepenz.materialdrawer;

import android.view.View;

import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

public class Drawer {
    private final View root;
    final View[] rows;

    Drawer(View root, int count) {
        this.root = root;
        rows = new View[count];
    }

    public void openDrawer() {
        root.setVisibility(View.VISIBLE);
        root.bringToFront();
    }

    public void setSelectionAtPosition(int position) {
        for (int n = 0; n < rows.length; n++) {
            if (rows[n] != null) rows[n].setBackgroundColor(n + 1 == position ? 0x22000000 : 0);
        }
    }

    public void closeDrawer() {
        root.setVisibility(View.GONE);
    }

    public boolean isDrawerOpen() {
        return root.getVisibility() == View.VISIBLE;
    }

    public interface OnDrawerItemClickListener {
        boolean onItemClick(View view, int position, IDrawerItem item);
    }
}
