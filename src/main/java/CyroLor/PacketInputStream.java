/*
 * Reads a MySQL packet payload from a byte array, starting at a given position that moves forward
 * as each value is read. Every read goes through readBytes, which throws EOFException rather than
 * read past the end.
 */
package CyroLor;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Reads the payload of a MySQL protocol packet: integers low byte first and unsigned, except the
 * 8-byte one.
 */
final class PacketInputStream {
    private final byte[] data;
    private int position;

    PacketInputStream(byte[] data, int position) {
        this.data = data;
        this.position = position;
    }

    boolean hasRemaining() {
        return remaining() > 0;
    }

    int remaining() {
        return data.length - position;
    }

    byte[] readBytes(int length) throws IOException {
        // A negative length fails here as well, so the position can never move backward.
        if (length < 0 || position + length > data.length) {
            throw new EOFException(Messages.get("The packet ended early."));
        }
        byte[] bytes = ByteUtil.slice(data, position, length);
        position += length;
        return bytes;
    }

    // Reads length bytes as an unsigned number, low byte first.
    private long readNumber(int length) throws IOException {
        byte[] bytes = readBytes(length);
        long value = 0;
        // Walking from the last byte to the first leaves the first byte lowest, so 0x34 0x12 gives
        // 0x1234.
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    int readByte() throws IOException {
        return (int) readNumber(1);
    }

    int readShort() throws IOException {
        return (int) readNumber(2);
    }

    int readInt24() throws IOException {
        return (int) readNumber(3);
    }

    int readInt32() throws IOException {
        // Four-byte values of 2^31 and above come back negative after the cast.
        return (int) readNumber(4);
    }

    long readLong() throws IOException {
        return readNumber(8);
    }

    String readString(int length, Charset charset) throws IOException {
        byte[] bytes = readBytes(length);
        return decode(bytes, 0, bytes.length, charset);
    }

    static String decode(byte[] bytes, int offset, int length, Charset charset) {
        return new String(bytes, offset, length, charset);
    }
}
