/*
 * Wraps the bytes in a little-endian ByteBuffer whose position advances with every getter, so
 * callers must read fields in exactly the file's order; reading past the end throws the buffer's
 * BufferUnderflowException.
 */
package net.belteria.tracking.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads the library's data files: little-endian numbers, and strings as UTF-8 bytes after their length in
 * 7-bit groups (low group first, the high bit set while more follow).
 */
public class BinaryReader {
    private final ByteBuffer buffer;

    public BinaryReader(byte[] bytes) {
        buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    public int getInt() {
        return buffer.getInt();
    }

    public short getShort() {
        return buffer.getShort();
    }

    public byte getByte() {
        return buffer.get();
    }

    public String getVariableLengthString() {
        int length = 0;
        int shift = 0;
        byte b;
        do {
            b = buffer.get();
            // Example: the bytes 0x96 0x01 give 0x16 plus 1 shifted by 7, a length of 150 bytes.
            length |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
