// Stand-in for the MaterialDrawer library (UI library needing its own resources, which no Maven
// build can merge); written from its callers in this app, plain behaviour only.
// Primary drawer item: a secondary item's row in larger text.
package com.mikepenz.materialdrawer.model;

public class PrimaryDrawerItem extends SecondaryDrawerItem {
    public PrimaryDrawerItem() {
        textSize = 16;
    }
}
