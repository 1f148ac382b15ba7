/*
 * Returns a fresh zero-capacity heap ByteBuffer on every call.
 */
package app.util4;

import java.nio.ByteBuffer;

public class ByteBuffers {

    public static ByteBuffer emptyBuffer() {
        return ByteBuffer.allocate(0);
    }
}
