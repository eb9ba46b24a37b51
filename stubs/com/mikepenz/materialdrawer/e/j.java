// Stand-in for the MaterialDrawer library (UI library needing its own resources, which no Maven
// build can merge); written from its callers in this app, plain behaviour only.
// Profile: name, email and photo for the drawer header.
package com.mikepenz.materialdrawer.e;

import android.graphics.Bitmap;

public class j implements com.mikepenz.materialdrawer.e.a.b_2 {
    private String name;
    private String email;
    private Bitmap icon;

    public j a(String name) {
        this.name = name;
        return this;
    }

    public j b(String email) {
        this.email = email;
        return this;
    }

    public j a(Bitmap icon) {
        this.icon = icon;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public Bitmap getIcon() {
        return icon;
    }
}
