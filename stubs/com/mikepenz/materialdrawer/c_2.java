// Stand-in for the MaterialDrawer library (UI library needing its own resources, which no Maven
// build can merge); written from its callers in this app, plain behaviour only.
// The drawer: a side panel over the activity's content. b() opens, c() closes, d() is open,
// b(int) marks the item at that 1-based position (-1: none).
package com.mikepenz.materialdrawer;

import android.view.View;

public class c_2 {
    private final View root;
    final View[] rows;

    c_2(View root, int count) {
        this.root = root;
        rows = new View[count];
    }

    public void b() {
        root.setVisibility(View.VISIBLE);
        root.bringToFront();
    }

    public void b(int position) {
        for (int n = 0; n < rows.length; n++) {
            if (rows[n] != null) rows[n].setBackgroundColor(n + 1 == position ? 0x22000000 : 0);
        }
    }

    public void c() {
        root.setVisibility(View.GONE);
    }

    public boolean d() {
        return root.getVisibility() == View.VISIBLE;
    }

    public interface a_2 {
        boolean a(View view, int position, com.mikepenz.materialdrawer.e.a.a_2 item);
    }
}
