// Stand-in for the MaterialDrawer library (UI library needing its own resources, which no Maven
// build can merge); written from its callers in this app, plain behaviour only.
// The drawer header: a view holding the profile.
package com.mikepenz.materialdrawer;

import android.view.View;

import com.mikepenz.materialdrawer.model.interfaces.IProfile;

public class AccountHeader {
    final View view;

    AccountHeader(View view) {
        this.view = view;
    }

    public interface OnAccountHeaderProfileImageListener {
        boolean onProfileImageClick(View view, IProfile profile, boolean current);

        boolean onProfileImageLongClick(View view, IProfile profile, boolean current);
    }
}
