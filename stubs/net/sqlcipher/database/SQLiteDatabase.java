// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (its native library is built for
// Android devices and does not load under Robolectric): an open database handed on to
// android.database.sqlite.SQLiteDatabase, not encrypted. The key is still checked as SQLCipher
// does: a SHA-256 digest of it is kept in a file beside the database, PRAGMA rekey replaces it,
// and opening with another key fails with "file is not a database".
package net.sqlcipher.database;

import android.content.Context;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {
    private static final Pattern KEY_PRAGMA =
            Pattern.compile("\\s*PRAGMA\\s+(key|rekey)\\s*=\\s*[\"']?(.*?)[\"']?\\s*;?\\s*", Pattern.CASE_INSENSITIVE);

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native library here; the stand-in has none to load. */
    public static void loadLibs(Context context) {
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
        return new KeyedCursor(db.rawQuery(sql, selectionArgs));
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        db.execSQL(sql, bindArgs);
    }

    /** Runs SQL as given; PRAGMA key is accepted and PRAGMA rekey sets the key of the open file. */
    public void rawExecSQL(String sql) {
        Matcher pragma = KEY_PRAGMA.matcher(sql);
        if (!pragma.matches()) {
            db.execSQL(sql);
        } else if (pragma.group(1).equalsIgnoreCase("rekey")) {
            // Only the stored digest changes and the file is left as it was, whereas SQLCipher
            // re-encrypts the whole database under the new key.
            writeKey(keyFile(db), pragma.group(2));
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    /** As closing SQLCipher's handle does, a transaction left open on it is rolled back. */
    public void close() {
        while (db.inTransaction()) {
            db.endTransaction();
        }
        db.close();
    }

    /** Called as the file is opened: a new file takes the key, an existing one must match it. */
    static void checkKey(android.database.sqlite.SQLiteDatabase db, String password) {
        File file = keyFile(db);
        // A file whose user version is still 0 takes any key and overwrites the stored digest,
        // whereas SQLCipher refuses a wrong key on any existing encrypted file.
        if (db.getVersion() == 0 || !file.exists()) {
            writeKey(file, password);
            return;
        }
        try {
            if (!digest(password).equals(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))) {
                throw new SQLiteException("file is not a database");
            }
        } catch (IOException e) {
            throw new SQLiteException("cannot read the key of " + db.getPath(), e);
        }
    }

    private static File keyFile(android.database.sqlite.SQLiteDatabase db) {
        return new File(db.getPath() + "-key");
    }

    private static void writeKey(File file, String password) {
        try {
            Files.write(file.toPath(), digest(password).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SQLiteException("cannot write the key of " + file, e);
        }
    }

    private static String digest(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256")
                    .digest((password == null ? "" : password).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class KeyedCursor extends CursorWrapper implements net.sqlcipher.Cursor {
        KeyedCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
