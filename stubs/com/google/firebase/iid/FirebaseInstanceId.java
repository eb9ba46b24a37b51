// Stand-in for Firebase instance id (a Google push service, unreachable from this machine);
// written from its callers in this app, plain behaviour only.
// getToken() gives this install's token: a random UUID made once and kept in the app's SharedPreferences.
package com.google.firebase.iid;

import android.content.SharedPreferences;

import java.util.UUID;

import mb.taxi.meiabandeirada.data.MBApplication;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        SharedPreferences prefs = MBApplication.getInstance().getSharedPreferences("firebase_iid", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }
}
