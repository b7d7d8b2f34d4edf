package app.bytes;

import java.util.Arrays;

/** Byte array that grows as bytes are written; buffer holds count valid bytes. */
public final class GrowableByteBuffer {
    public byte[] buffer = new byte[1024];
    public int count;

    public void write(byte b) {
        if (count == buffer.length) {
            buffer = Arrays.copyOf(buffer, buffer.length * 2);
        }
        buffer[count++] = b;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buffer, count);
    }
}
