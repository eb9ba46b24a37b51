// Stand-in for the Iconics library (needs its own resources and font files, which no Maven build
// can merge); written from its callers in this app, plain behaviour only.
// Gives a Bitmap of the set size (dp) holding a plain filled circle in the set colour; no font.
package com.mikepenz.iconics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;

public class IconicsDrawable {
    private final Context context;
    private int color = Color.BLACK;
    private int sizeDp = 24;

    public IconicsDrawable(Context context) {
        this.context = context;
    }

    // The glyph is not drawn, so the icon's name is not kept.
    public IconicsDrawable icon(GoogleMaterial.Icon icon) {
        return this;
    }

    public IconicsDrawable color(int color) {
        this.color = color;
        return this;
    }

    public IconicsDrawable sizeDp(int sizeDp) {
        this.sizeDp = sizeDp;
        return this;
    }

    public Bitmap toBitmap() {
        int px = Math.max(1, Math.round(sizeDp * context.getResources().getDisplayMetrics().density));
        Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        new Canvas(bitmap).drawCircle(px / 2f, px / 2f, px / 2f, paint);
        return bitmap;
    }
}
