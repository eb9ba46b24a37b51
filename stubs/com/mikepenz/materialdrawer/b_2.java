// Stand-in for the MaterialDrawer library (UI library needing its own resources, which no Maven
// build can merge); written from its callers in this app, plain behaviour only.
// Header builder: background, typeface, profiles (photo, name, email) and a profile-click listener.
package com.mikepenz.materialdrawer;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class b_2 {
    private Activity activity;
    private int background;
    private Typeface typeface;
    private com.mikepenz.materialdrawer.e.a.b_2[] profiles = {};
    private a_2.c_2 listener;

    public b_2 a(Activity activity) {
        this.activity = activity;
        return this;
    }

    public b_2 a(int drawableRes) {
        background = drawableRes;
        return this;
    }

    public b_2 a(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public b_2 a(com.mikepenz.materialdrawer.e.a.b_2[] profiles) {
        this.profiles = profiles;
        return this;
    }

    public b_2 a(a_2.c_2 listener) {
        this.listener = listener;
        return this;
    }

    // A layout flag of the real header; the plain header has no use for it.
    public b_2 a(boolean flag) {
        return this;
    }

    public a_2 a() {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(background);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        for (final com.mikepenz.materialdrawer.e.a.b_2 profile : profiles) {
            ImageView photo = new ImageView(activity);
            photo.setImageBitmap(profile.getIcon());
            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.a(v, profile, true);
                }
            });
            box.addView(photo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            for (String line : new String[]{profile.getName(), profile.getEmail()}) {
                TextView text = new TextView(activity);
                text.setText(line);
                text.setTypeface(typeface);
                text.setTextColor(Color.WHITE);
                box.addView(text);
            }
        }
        return new a_2(box);
    }
}
