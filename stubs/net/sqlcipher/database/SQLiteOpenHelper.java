// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper (its native library does not
// load under Robolectric): creates, upgrades and opens the database through
// android.database.sqlite.SQLiteOpenHelper, checking the key as SQLiteDatabase (stand-in) says.
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    private final OpenHelper helper;

    public SQLiteOpenHelper(Context context, String name,
                            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
        helper = new OpenHelper(context, name, factory, version);
    }

    /**
     * This writable open with a String key is the only one here; SQLCipher's helper also has
     * getReadableDatabase and char[] key overloads.
     */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return new SQLiteDatabase(openHelper(password).getWritableDatabase());
    }

    public synchronized void close() {
        helper.close();
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * For the ORMLite stand-in, whose AndroidConnectionSource opens the database through this
     * Android helper: the password given is the key used when the file is next opened.
     */
    protected android.database.sqlite.SQLiteOpenHelper openHelper(String password) {
        helper.password = password;
        return helper;
    }

    private final class OpenHelper extends android.database.sqlite.SQLiteOpenHelper {
        String password;
        // The database being created or upgraded: handed out again while onCreate/onUpgrade run,
        // where Android's helper would refuse a nested open.
        private android.database.sqlite.SQLiteDatabase opening;

        OpenHelper(Context context, String name, android.database.sqlite.SQLiteDatabase.CursorFactory factory,
                   int version) {
            super(context, name, factory, version);
        }

        @Override
        public android.database.sqlite.SQLiteDatabase getWritableDatabase() {
            return opening != null ? opening : super.getWritableDatabase();
        }

        @Override
        public void onConfigure(android.database.sqlite.SQLiteDatabase db) {
            SQLiteDatabase.checkKey(db, password);
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db) {
            opening = db;
            try {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            } finally {
                opening = null;
            }
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
            opening = db;
            try {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            } finally {
                opening = null;
            }
        }
    }
}
