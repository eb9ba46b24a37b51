/*
 * Keeps one saved login credential and one logged-in user profile in two SQLite tables reached
 * through AppDatabaseHelper. open() must run first, because it creates the helper and the writable
 * connection that every other method uses, and close() releases both. Each save clears its table
 * before inserting, so a table normally holds a single row. Each read maps the first row back to
 * an object, or returns null when the table is empty.
 */
package mb.taxi.meiabandeirada.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import mb.taxi.meiabandeirada.model.UserProfile;

public class AppDatabase {
    private AppDatabaseHelper helper;
    private SQLiteDatabase database;
    private Context context;

    public AppDatabase(Context context) {
        this.context = context;
    }

    /**
     * A new helper is made on every call, and obtaining the writable database is what makes
     * SQLiteOpenHelper create or upgrade the schema. Returning this allows new
     * AppDatabase(ctx).open().
     */
    public AppDatabase open() {
        helper = new AppDatabaseHelper(context);
        database = helper.getWritableDatabase();

        return this;
    }

    /**
     * Valid only after open(), since before it both helper and database are null and this call
     * throws.
     */
    public void close() {
        helper.close();
        database.close();
    }

    /**
     * Reads the first row of saved_credential, which is the only row when writes go through
     * saveCredential, and returns null when the table is empty.
     */
    public SavedCredential getSavedCredential() {
        Cursor cursor;
        SavedCredential ret = null;

        cursor = database.query("saved_credential",
                new String[] {
                        "username",
                        "password"
                },
                null, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {
            ret = new SavedCredential();
            ret.setUsername(cursor.getString(cursor.getColumnIndex("username")));
            ret.setPassword(cursor.getString(cursor.getColumnIndex("password")));
        }

        if (cursor != null) {
            cursor.close();
        }

        return ret;
    }

    public void saveCredential(SavedCredential value) {
        // Deleting first keeps at most one row. If the insert fails, for example because a null
        // username breaks the NOT NULL column, insert returns -1 without a check here and the
        // table is left empty.
        this.deleteCredential();

        ContentValues credential = new ContentValues();
        credential.put("username", value.getUsername());
        credential.put("password", value.getPassword());

        database.insert("saved_credential", null, credential);
    }

    public void deleteCredential() {
        database.delete("saved_credential", null, null);
    }

    public void saveLoggedUser(UserProfile value) {
        this.deleteLoggedUser();

        ContentValues user = new ContentValues();
        user.put("coUsuario", value.getId());
        user.put("email", value.getEmail());
        user.put("type", value.getUserType().toString());
        user.put("name", value.getName());
        // Booleans are stored as the text "true" or "false" and coordinates as their Double text,
        // to match the text columns. The location and every Boolean getter must be non-null, since
        // toString is called on each.
        user.put("projects", value.isProjectsEnabled().toString());
        user.put("observation", value.isObservationEnabled().toString());
        user.put("baseLatitude", Double.valueOf(value.getLocation().getLatitude()).toString());
        user.put("baseLongitude", Double.valueOf(value.getLocation().getLongitude()).toString());
        user.put("company", value.getCompanyName());
        user.put("needCause", value.isCauseRequired().toString());
        user.put("needCauseCancelation", value.isCancelCauseRequired().toString());
        user.put("valueTax", value.getKmRate());

        database.insert("logged_user", null, user);
    }

    public UserProfile getLoggedUser() {
        Cursor cursor;
        UserProfile ret = null;

        cursor = database.query("logged_user",
                new String[]{
                        "coUsuario",
                        "email",
                        "type",
                        "name",
                        "projects",
                        "observation",
                        "baseLatitude",
                        "baseLongitude",
                        "company",
                        "needCause",
                        "needCauseCancelation",
                        "valueTax"
                },
                null, null, null, null, null);

        if (cursor != null && cursor.moveToFirst()) {

            ret = new UserProfile();
            ret.setId(cursor.getInt(cursor.getColumnIndex("coUsuario")));
            ret.setEmail(cursor.getString(cursor.getColumnIndex("email")));
            ret.setName(cursor.getString(cursor.getColumnIndex("name")));
            // Only the exact text "DRIVER" maps to DRIVER, so any other stored text, or null,
            // reads back as PASSENGER.
            ret.setUserType(("DRIVER".equals(cursor.getString(cursor.getColumnIndex("type"))) ? UserProfile.UserType.DRIVER : UserProfile.UserType.PASSENGER));
            // parseBoolean is true only for "true" in any letter case, so null or any other text
            // reads as false; the same holds for the other flags below.
            ret.setProjectsEnabled(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("projects"))));
            ret.setObservationEnabled(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("observation"))));

            // The location is rebuilt with an empty provider name, and only latitude and longitude
            // are restored.
            Location location = new Location("");
            location.setLatitude(cursor.getDouble(cursor.getColumnIndex("baseLatitude")));
            location.setLongitude(cursor.getDouble(cursor.getColumnIndex("baseLongitude")));
            ret.setLocation(location);

            ret.setCompanyName(cursor.getString(cursor.getColumnIndex("company")));
            ret.setCauseRequired(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("needCause"))));
            ret.setCancelCauseRequired(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("needCauseCancelation"))));
            ret.setKmRate(cursor.getDouble(cursor.getColumnIndex("valueTax")));
        }

        if (cursor != null) {
            cursor.close();
        }

        return ret;
    }

    public void deleteLoggedUser() {
        database.delete("logged_user", null, null);
    }
}
