package CyroLor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * The bytes of MySQL protocol packets: integers are written low byte first, strings as their
 * bytes with no terminator. PacketWriter frames them with packet headers.
 */
abstract class PacketOutputStream extends ByteArrayOutputStream {

    void writeByte(int value) {
        // Only the low eight bits are written, as ByteArrayOutputStream.write(int) keeps them.
        write(value);
    }

    void writeInt16(int value) {
        // Low byte first: 0x1234 writes 0x34 then 0x12.
        write(value);
        write(value >>> 8);
    }

    void writeInt24(int value) {
        writeInt16(value);
        write(value >>> 16);
    }

    void writeInt32(int value) {
        writeInt16(value);
        writeInt16(value >>> 16);
    }

    void writeLong(long value) {
        // The low 32 bits go first, keeping the whole number low byte first.
        writeInt32((int) value);
        writeInt32((int) (value >>> 32));
    }

    void writeString(String text, Charset charset) throws IOException {
        write(encode(text, charset));
    }

    static byte[] encode(String text, Charset charset) {
        return text.getBytes(charset);
    }
}
