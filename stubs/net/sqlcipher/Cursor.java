// Stand-in for SQLCipher's net.sqlcipher.Cursor (the native library does not load outside
// Android): the cursor type rawQuery returns, here the plain android.database.Cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
