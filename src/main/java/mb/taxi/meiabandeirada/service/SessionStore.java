/*
 * Stores and reads back the saved login credential, opening and closing a fresh AppDatabase around
 * each access. saveSession writes the credential to MBApplication first and then to the database,
 * while readSession reads only the database copy.
 */
package mb.taxi.meiabandeirada.service;

import android.content.Context;

import mb.taxi.meiabandeirada.data.AppDatabase;
import mb.taxi.meiabandeirada.data.MBApplication;
import mb.taxi.meiabandeirada.data.SavedCredential;

/**
 * Persists/restores the user session.
 */
public class SessionStore {

    public SavedCredential readSession(Context ctx) {
        AppDatabase db = new AppDatabase(ctx);
        db.open();
        SavedCredential credential = db.getSavedCredential();
        db.close();
        return credential;
    }

    public void saveSession(Context ctx, SavedCredential credential) {
        MBApplication.getInstance().saveCredentials(ctx, credential);
        AppDatabase db = new AppDatabase(ctx);
        db.open();
        db.saveCredential(credential);
        db.close();
    }
}
