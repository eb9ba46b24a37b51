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

import com.mikepenz.materialdrawer.model.interfaces.IProfile;

/**
 * Builds the header as a 16dp-padded vertical LinearLayout that stacks each profile's photo, name
 * and email; unlike the library, it builds no profile switcher.
 */
public class AccountHeaderBuilder {
    private Activity activity;
    private int background;
    private Typeface typeface;
    private IProfile[] profiles = {};
    private AccountHeader.OnAccountHeaderProfileImageListener listener;

    public AccountHeaderBuilder withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public AccountHeaderBuilder withHeaderBackground(int drawableRes) {
        background = drawableRes;
        return this;
    }

    public AccountHeaderBuilder withTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public AccountHeaderBuilder addProfiles(IProfile... profiles) {
        this.profiles = profiles;
        return this;
    }

    public AccountHeaderBuilder withOnAccountHeaderProfileImageListener(
            AccountHeader.OnAccountHeaderProfileImageListener listener) {
        this.listener = listener;
        return this;
    }

    // The plain header has no status bar to draw under.
    public AccountHeaderBuilder withTranslucentStatusBar(boolean translucent) {
        return this;
    }

    public AccountHeader build() {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundResource(background);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        for (final IProfile profile : profiles) {
            ImageView photo = new ImageView(activity);
            photo.setImageBitmap(profile.getIcon());
            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current flag here is always true, unlike the library, which passes false
                    // for a profile that is not the active one.
                    if (listener != null) listener.onProfileImageClick(v, profile, true);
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
        return new AccountHeader(box);
    }
}
