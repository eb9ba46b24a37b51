// Stand-in for the MaterialDrawer library (UI library needing its own resources, which no Maven
// build can merge); written from its callers in this app, plain behaviour only.
// Secondary drawer item: a row with icon and name.
package com.mikepenz.materialdrawer.e;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

public class k implements com.mikepenz.materialdrawer.e.a.a_2 {
    protected float textSize = 14;
    private String name;
    private GoogleMaterial.Icon icon;
    private Typeface typeface;

    public k a(String name) {
        this.name = name;
        return this;
    }

    public k a(GoogleMaterial.Icon icon) {
        this.icon = icon;
        return this;
    }

    public k a(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public View view(Context ctx) {
        TextView row = new TextView(ctx);
        int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setCompoundDrawablePadding(pad);
        row.setText(name);
        row.setTypeface(typeface);
        row.setTextSize(textSize);
        if (icon != null) {
            row.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(ctx.getResources(),
                    new IconicsDrawable(ctx).a(icon).a(Color.GRAY).i(24).b()), null, null, null);
        }
        return row;
    }
}
