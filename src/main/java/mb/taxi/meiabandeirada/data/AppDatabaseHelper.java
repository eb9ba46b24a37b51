/*
 * Creates and versions the SQLite file behind AppDatabase, defining the saved_credential and
 * logged_user tables. Every column is NOT NULL, and every logged_user column except coUsuario is
 * declared as text.
 */
package mb.taxi.meiabandeirada.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDatabaseHelper extends SQLiteOpenHelper {

    private static final String databaseName = "mb_passageiro.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on installs that have an older
     * file.
     */
    private static final int databaseVersion = 5;

    public AppDatabaseHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("create table saved_credential (username text not null, password text not null);");
        database.execSQL("create table logged_user (coUsuario int not null, email text not null, type text not null, name text not null," +
                "projects text not null,observation text not null,baseLatitude text not null,baseLongitude text not null,company text not null," +
                "needCause text not null,needCauseCancelation text not null,valueTax text not null);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any version change drops both tables and recreates them, so an upgrade discards the
        // stored credential and logged user.
        database.execSQL("DROP TABLE IF EXISTS saved_credential");
        database.execSQL("DROP TABLE IF EXISTS logged_user");
        onCreate(database);
    }

}
