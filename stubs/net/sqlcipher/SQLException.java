// Stand-in for SQLCipher's net.sqlcipher.SQLException (the native library does not load outside
// Android): the unchecked database error type that callers catch.
package net.sqlcipher;

public class SQLException extends RuntimeException {
}
