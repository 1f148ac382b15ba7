/*
 * Single-method callback that delivers a byte array together with an int.
 */
package app.util2;

public interface ByteCallback {
    void onBytes(byte[] bytes, int num);
}
