// Stand-in for the MaterialDrawer library (UI library needing its own resources, which no Maven
// build can merge); written from its callers in this app, plain behaviour only.
// Secondary drawer item: a row with icon and name.
package com.mikepenz.materialdrawer.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

public class SecondaryDrawerItem implements IDrawerItem {
    protected float textSize = 14;
    private String name;
    private GoogleMaterial.Icon icon;
    private Typeface typeface;

    public SecondaryDrawerItem withName(String name) {
        this.name = name;
        return this;
    }

    public SecondaryDrawerItem withIcon(GoogleMaterial.Icon icon) {
        this.icon = icon;
        return this;
    }

    public SecondaryDrawerItem withTypeface(Typeface typeface) {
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
                    new IconicsDrawable(ctx).icon(icon).color(Color.GRAY).sizeDp(24).toBitmap()), null, null, null);
        }
        return row;
    }
}
