// Stand-in for the MaterialDrawer library (UI library needing its own resources, which no Maven
// build can merge); written from its callers in this app, plain behaviour only.
// Primary drawer item: a secondary item's row in larger text.
package com.mikepenz.materialdrawer.e;

public class i extends k {
    public i() {
        textSize = 16;
    }
}
