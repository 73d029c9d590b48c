package CyroLor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * The packet writer writes the various different types of packets specific to
 * the MySQL protocol to a memory stream containing a packet buffer.
 */
@SuppressWarnings("WeakerAccess")
class PacketWriter {

  /**
   * The value 0x400000 is 4,194,304 bytes. The field is public and not final, so it can be changed
   * at runtime.
   */
  public static int MAX_PACKET_SIZE = 0x400000; // max packet size of 4MB

  /**
   * Creates an auth switch request packet.
   *
   * @param sequence The sequence number of the packet.
   * @param seed The seed used in the authentication mechanism.
   * @param authenticationPlugin The name of the authentication plugin.
   * @return The encoded authentication switch request packet.
   * @throws Exception If any error occurs during writing.
   */
  public static byte[] authSwitchRequestPacket(
      byte sequence, byte[] seed, String authenticationPlugin)
      throws Exception {
    MemoryPacketStream ms = new MemoryPacketStream();
    try {
      // 0xFE marks the auth switch request. It is followed by the plugin name with a NUL
      // terminator, then the seed with a trailing NUL.
      ms.writeByte(0xFE);
      writeNullTerminatedString(ms, authenticationPlugin, Charsets.DEFAULT);

      ms.write(seed, 0, seed.length);
      ms.writeByte(0x00);

      return packetWithHeader(ms, sequence);
    } catch (Exception ioe) {
      // The original exception is discarded, so only this message reaches the caller.
      throw QueryErrors.create(new ErrorInfo(
          Messages.get("Error creating auth switch request packet.")));
    }
  }

  /**
   * Creates an OK packet.
   *
   * @param sequence The sequence number of the packet.
   * @param affectedRows The number of rows affected.
   * @param insertId  The last inserted ID value.
   * @param warnings The amount of warnings.
   * @param messages Optional messages to append to the packet.
   * @param multipleResults Whether one or multiple result sets follow.
   * @param responseCharset The charset to respond with.
   * @return The encoded OK packet.
   */
  public static byte[] okPacket(
      byte sequence, int affectedRows, int insertId, int warnings, String messages,
      boolean multipleResults, Charset responseCharset) {
    MemoryPacketStream stream = new MemoryPacketStream();
    try {
      // The leading 0 is the OK header byte. 0 is below 0xFB, so it takes one byte, as do small
      // row counts.
      writeLengthEncodedInteger(stream, 0x0);
      writeLengthEncodedInteger(stream, affectedRows);
      writeLengthEncodedInteger(stream, insertId);

      // Flag 2 is always set. 8 is added for multiple results, so multipleResults gives 10.
      int flags = 2;
      if (multipleResults) {
        flags |= 8;
      }
      stream.writeInt16(flags);
      stream.writeInt16(warnings);

      if (messages == null) {
        // A null messages becomes a summary. For example, 3 rows and 1 warning gives "Records: 3
        // Warnings: 1".
        messages = String.format(
            "Records: %d Warnings: %d",
            affectedRows,
            warnings);
      }
      writeLengthEncodedString(stream, messages, responseCharset);

      // Return the okay packet bytes.
      return packetWithHeader(stream, sequence);

    } catch (Exception unexpected) {
      // Fall-back to a (mostly) static OK-packet.
      return new byte[] {0x07,0x00,0x00,0x02,0x00,0x00,0x00,0x02,0x00,0x00,0x00};
    }
  }

  /**
   * Creates an error packet to send back to the client.
   *
   * @param sequence The sequence number.
   * @param error The error to send a packet about.
   * @param responseCharset The charset to respond with.
   * @return The error packet.
   */
  public static byte[] errorPacket(
      byte sequence, ServerError error, Charset responseCharset) {
    MemoryPacketStream stream = new MemoryPacketStream();
    try {
      // Error constant.
      stream.writeByte(0xFF);

      // Error code.
      stream.writeInt16(error.getCode());

      // SQL state marker.
      stream.writeByte('#');

      // SQL state message.
      stream.writeString(error.getSqlState(), responseCharset);

      // The error message.
      stream.writeString(error.getMessage(), responseCharset);

      // Return the error packet bytes.
      return packetWithHeader(stream, sequence);

    } catch (Exception unexpected) {
      // Fall-back to a (mostly) static error-packet.
      return new byte[] {
        (byte)0x0a, 0x00, 0x00,  // Payload length
        (byte)0x01,              // Sequence number
        (byte)0xFF,              // Error marker
        (byte)0x17, (byte)0x04,  // Error code
        (byte)'#',               // State marker
        (byte)'0',(byte)'8',(byte)'S',(byte)'0',(byte)'1',  // State message
        (byte)0x00 };
    }
  }

  /**
   * Creates an end-of-file (EOF) packet that is typically used to mark the
   * end of a header or response content.
   *
   * @param stream The stream to write to.
   * @param sequence The sequence number.
   * @param warnings The amount of warnings.
   * @param status The server status.
   * @param multipleResults Whether one or multiple result sets follow.
   * @return The EOF packet.
   */
  public static byte[] eofPacket(
      MemoryPacketStream stream, byte sequence, int warnings, int status, boolean multipleResults)
      throws SfException {
    try {
      // Build the end-of-file (EOF) packet.
      stream.writeByte(0xFE);
      stream.writeInt16(warnings);

      if (multipleResults) {
        // Flag 8 is added on top of the caller's status and may already be set.
        status |= 8;
      }
      stream.writeInt16(status);
      return packetWithHeader(stream, sequence);
    } catch (Exception ioe) {
      throw QueryErrors.wrap(ioe,
          new ErrorInfo(Messages.get("Error creating EOF packet.")));
    }
  }

  /**
   * Writes the values of a row to the specified packet writer.
   *
   * @param writer The writer to write the values to.
   * @param row The row to write.
   * @param returnBinaryBlob -1 if BLOB values should be written as binary data.
   * @param responseCharset The charset to respond with.
   */
  public static void writeRowValues(
      PacketOutputStream writer, ResultRow row, int returnBinaryBlob, Charset responseCharset)
      throws Exception {
    writeRowValuesWithWriter(writer, row, returnBinaryBlob, responseCharset, null);
  }

  /**
   * Writes the values of a row to the specified packet writer.
   *
   * @param writer The writer to write the values to.
   * @param row The row to write.
   * @param returnBinaryBlob -1 if BLOB values should be written as binary data.
   * @param responseCharset The charset to respond with.
   * @param stringWriter An optional string writer capable of writing string
   *            data to the underlying packet writer.
   */
  public static void writeRowValuesWithWriter(
      PacketOutputStream writer,
      ResultRow row,
      int returnBinaryBlob,
      Charset responseCharset,
      LengthPrefixedStringWriter stringWriter)
      throws Exception {

    boolean binary = row.isBinary();
    int overhead = 2;
    int columnCount = row.getColumnCount();
    // The null bitmap reserves 2 leading bits, so it needs (columns + 2 + 7) / 8 bytes. For
    // example, 7 columns need 2 bytes and 6 columns need 1.
    int bitmapByteLength = (columnCount + 7 + overhead) / 8;

    byte[] nullBits;
    if (binary) {
      nullBits = new byte[bitmapByteLength];
      // This 0 byte is the binary row header that comes before the bitmap.
      writer.writeByte(0);

      for (int column = 0; column < columnCount; ++column) {
        Object value = row.getValue(column);
        if (value == null) {
          // Column c maps to bit c + 2. For example, column 6 sets byte 1, bit 0.
          int byteNum = (column + overhead) / 8;
          int bitNum = (column + overhead) % 8;
          nullBits[byteNum] |= (1 << bitNum);
        }
      }
      writer.write(nullBits);
    }

    for (int column = 0; column < columnCount; ++column) {
      ColumnDefinition aentry = row.getColumn(column);

      if (binary) {
        BinaryValueWriter.write(
            aentry.getType(),
            writer,
            responseCharset,
            column,
            row);

      } else {

        // BLOB values are sent as raw bytes, not text, only when returnBinaryBlob is -1.
        if (returnBinaryBlob == -1 &&
            aentry.getType() == ColumnDefinition.BLOB) {
          // Binary blob datatype.
          byte[] binaryFieldData = (byte[])row.getValue(column);
          if (binaryFieldData != null) {
            // Not null.
            writeLengthEncodedInteger(writer, binaryFieldData.length);
            writer.write(binaryFieldData);
          } else {
            // Write NULL value.
            writeNullField(writer);
          }

        } else {
          // Text datatype.
          String columnValue = null;

          // The null check sits in finally, so a value is still written if getString throws. That
          // exception then continues to propagate.
          try {
            columnValue = row.getString(returnBinaryBlob, column);
          } finally {
            if (columnValue == null) {
              writeNullField(writer);

            } else if (stringWriter != null) {
              stringWriter.writeString(writer, columnValue);
            } else {
              writeLengthEncodedString(writer, columnValue, responseCharset);
            }
          }
        }
      }
    }
  }

  /**
   * Creates a result set header packet.
   *
   * @param stream The stream to write to.
   * @param sequenceNumber The sequence number.
   * @param totalFields The total number of fields.
   * @param additions The additions to the header.
   * @return The result set header packet bytes.
   */
  public static byte[] resultSetHeaderPacket(
      MemoryPacketStream stream, byte sequenceNumber, int totalFields, int[] additions)
      throws SfException {
    try {
      writeLengthEncodedInteger(stream, totalFields);

      // The extra value is written only when exactly one addition is given. A longer array is
      // ignored.
      if (additions != null &&
          additions.length == 1) {
        writeLengthEncodedInteger(stream, additions[0]);
      }

      return packetWithHeader(stream, sequenceNumber);
    } catch (Exception ioe) {
      throw QueryErrors.wrap(ioe,
          new ErrorInfo(Messages.get("Error creating result set header packet.")));
    }
  }

  /**
   * Generates a set of field packets for the given fields, followed by an
   * EOF packet.
   *
   * @param sequence The sequence number of the first field packet.
   * @param fields The fields to write the packets for.
   * @param multipleResults Whether one or multiple result sets follow.
   * @param responseCharset The charset to respond with.
   * @param status The status flags.
   * @return The array of byte packets.
   */
  public static byte[] fieldPackets(
      byte sequence, ColumnList<ColumnDefinition> fields, boolean multipleResults,
      Charset responseCharset, int status)
      throws SfException {
    MemoryPacketStream overallStream = new MemoryPacketStream();
    try {
      MemoryPacketStream atomicStream = new MemoryPacketStream();
      // Each field packet uses the next sequence number. The EOF packet takes the one after the
      // last field. atomicStream is reset so that packets do not accumulate.
      for (int i = 0; i < fields.size(); ++i) {
        ColumnDefinition column = fields.get(i);
        overallStream.write(
            fieldPacket(atomicStream, sequence++, column, null, true, responseCharset));
        atomicStream.reset();
      }
      overallStream.write(eofPacket(atomicStream, sequence++, 0, 0, multipleResults));
      return overallStream.toByteArray();
    } catch (Exception ioe) {
      throw QueryErrors.wrap(ioe, new ErrorInfo(Messages.get("Error creating field packet.")));
    }
  }

  /**
   * Generates a field packet for the given field.
   *
   * @param stream The stream to write to.
   * @param sequence The sequence number of the field packet.
   * @param column The field to write the packet for.
   * @param metaData MetaData about the given field. Can be null.
   * @param writeMetaData Whether or not the default value should be written.
   * @param responseCharset The charset to respond with.
   * @return The array of byte packets.
   */
  public static byte[] fieldPacket(
      MemoryPacketStream stream, byte sequence, ColumnDefinition column, String metaData,
      boolean writeMetaData, Charset responseCharset)
      throws SfException {
    try {
      // Write the field packet data into the stream.
      writeLengthEncodedString(stream, "def", responseCharset); // Catalogue
      // A null metaData becomes an empty string, so it is always written as a length-prefixed
      // string.
      if (metaData == null) {
        metaData = "";
      }

      writeLengthEncodedString(stream, metaData, responseCharset); // Meta-Data Section

      // A null name or table is written as an empty string, never as the 0xFB NULL marker.
      writeLengthEncodedString(stream, column.getTable() == null ? "" : column.getTable(), responseCharset);
      writeLengthEncodedString(stream, column.getOriginalTable() == null ? "" : column.getOriginalTable(), responseCharset);
      writeLengthEncodedString(stream, column.getName() == null ? "" : column.getName(), responseCharset);
      writeLengthEncodedString(stream, column.getOriginalName() == null ? "" : column.getOriginalName(), responseCharset);

      // The length of the following fixed-length fields.
      stream.writeByte(0x0C);

      // The character set in-use for fields.
      stream.writeInt16(column.getCharsetIndex());

      // Column length.
      stream.writeInt32(column.getLength());

      // Write the type code; type 16 is reported as type 3.
      int typeCode = column.getType();
      if (typeCode == 16) {
        typeCode = 3;
      }
      stream.writeByte(typeCode);

      // Flags.
      stream.writeInt16(column.getFlags());

      // Decimals.
      stream.writeByte(column.getDecimals());

      // Filler.
      stream.writeInt16(0x00);

      // When writeMetaData is true, two fixed bytes are appended: 0x01, then 0x30.
      if (writeMetaData) {
        // Default value.
        stream.writeByte(0x01);
        stream.writeByte(0x30);
      }
      // Return the field packet bytes, with a packet header prepended.
      return packetWithHeader(stream, sequence);
    } catch (Exception ioe) {
      throw QueryErrors.wrap(ioe,
          new ErrorInfo(Messages.get("Error creating field packet.")));
    }
  }

  /**
   * Creates the response packets of a prepared statement.
   *
   * @param sequence The sequence number of the first packet.
   * @param resultSetMetaData The parameters and columns of the statement.
   * @param multipleResults Whether one or multiple result sets follow.
   * @param responseCharset The charset to respond with.
   * @param status The status flags.
   * @return The array of byte packets.
   */
  public static byte[] prepareResponsePackets(
      byte sequence,
      final PreparedStatementInfo resultSetMetaData,
      boolean multipleResults,
      Charset responseCharset,
      int status)
      throws SfException {
    MemoryPacketStream overallStream = new MemoryPacketStream();
    MemoryPacketStream atomicStream = new MemoryPacketStream();
    try {

      // Initial statement status
      atomicStream.writeByte(0x00);

      // Statement ID
      atomicStream.writeInt32(resultSetMetaData.getStatementId());

      // Number of columns.
      atomicStream.writeInt16(resultSetMetaData.getColumnCount());

      // Number of parameters.
      atomicStream.writeInt16(resultSetMetaData.getParameterCount());

      // Filler and warnings
      atomicStream.writeByte(0x00);
      atomicStream.writeInt16(0x00);

      // The first packet takes the first sequence number. The parameter fields, then the columns,
      // follow it in order.
      overallStream.write(packetWithHeader(atomicStream, sequence++));
      atomicStream.reset();
    } catch (Exception ioe) {
      throw QueryErrors.create(ioe);
    }

    try {
      // Write the list of parameter fields.
      if (resultSetMetaData.getParameterCount() > 0) {
        for (int i = 0; i < resultSetMetaData.getParameterCount(); ++i) {
          ColumnDefinition field = resultSetMetaData.getParameter(i);
          overallStream.write(
              fieldPacket(atomicStream, sequence++, field, "", false, responseCharset));
          atomicStream.reset();
        }
        overallStream.write(eofPacket(atomicStream, sequence++, 0, 0, multipleResults));
        atomicStream.reset();
      }
      // Next, the list of columns.
      if (resultSetMetaData.getColumnCount() > 0) {
        for (int i = 0; i < resultSetMetaData.getColumnCount(); ++i) {
          ColumnDefinition field = resultSetMetaData.getColumn(i);
          overallStream.write(
              fieldPacket(atomicStream, sequence++, field, "", false, responseCharset));
          atomicStream.reset();
        }

        overallStream.write(eofPacket(atomicStream, sequence++, 0, 0, multipleResults));
      }
      return overallStream.toByteArray();
    } catch (Exception ioe) {
      throw QueryErrors.create(ioe);
    }
  }


  /**
   * Wraps the raw packet with a header that describes the packet to the
   * recipient.
   *
   * @param mainStream The stream containing the packet contents.
   * @param sequenceNumber The sequence number.
   * @return The array of packets.
   */
  public static byte[] packetWithHeader(
      PacketOutputStream mainStream, byte sequenceNumber)
      throws SfException {
    try {
      byte[] packet = mainStream.toByteArray();
      // The header holds the length in 3 bytes, low byte first, so lengths from 0x1000000 (16 MiB)
      // up are truncated. For example, a 300-byte payload gives 2C 01 00.
      int length = packet.length;

      // Create the packet header.
      byte[] packetHeader = new byte[4];
      packetHeader[0] = (byte)(0xFF & length);
      packetHeader[1] = (byte)(0xFF & (length >>> 8));
      packetHeader[2] = (byte)(0xFF & (length >>> 16));
      packetHeader[3] = sequenceNumber;

      // Stitch the packet bytes together with a header.
      ByteArrayOutputStream completeStream = new ByteArrayOutputStream();
      try {
        completeStream.write(packetHeader);
        completeStream.write(packet);
      } catch (IOException ignored) {
        // We're restricting ourselves to just a ByteArrayOutputStream so this
        // shouldn't ever occur.
      }

      // Return the written packet.
      return completeStream.toByteArray();
    }catch (Exception ioe) {
      throw QueryErrors.wrap(ioe, new ErrorInfo("Cannot write bytes to the stream."));
    }
  }

  /**
   * Writes a null field.
   *
   * @param writer The writer to write the null field to.
   * @throws IOException If the underlying writer suffers an error during its
   * writing.
   */
  private static void writeNullField(PacketOutputStream writer)
      throws IOException {
    writer.writeByte(0xFB);
  }

  /**
   * Reads a length encoded string from the given input stream.
   *
   * @param reader The input stream to read from.
   * @param charset The charset to read with.
   * @return The string from the given input stream.
   */
  public static String readLengthEncodedString(
      PacketInputStream reader, Charset charset) throws Exception {
    // The length is cast to int, so an 8-byte length above Integer.MAX_VALUE can wrap negative and
    // return null.
    int length = (int)readLengthEncodedInteger(reader);
    if (length >= 0) {
      return reader.readString(length, charset);
    } else {
      return null;
    }
  }

  /**
   * Extracts an integer from the given input stream.
   *
   * @param reader The input stream to read from.
   * @return The extracted integer.
   */
  public static long readLengthEncodedInteger(PacketInputStream reader)
      throws IOException {
    // The value readByte returns is compared with 0xFB to 0xFE, which assumes it is unsigned (0 to
    // 255).
    int firstByte = reader.readByte();

    // Single-byte value.
    if (firstByte < 0xFB) {
      return firstByte;
    }

    // NULL marker.
    if (firstByte == 0xFB) {
      return -1;
    }

    // Two-byte value.
    if (firstByte == 0xFC) {
      return reader.readShort();
    }

    // Three-byte value.
    if (firstByte == 0xFD) {
      return reader.readInt24();
    }

    // Eight-byte value.
    if (firstByte == 0xFE) {
      return reader.readLong();
    }

    return 0;
  }

  /**
   * Reads a zero terminated string.
   *
   * @param reader The reader to read from.
   * @param encoding Charset to use to decode.
   * @param terminatorLength The length of the terminator.
   * @return The read string.
   */
  public static String readZeroTerminatedString(
      PacketInputStream reader,
      Charset encoding,
      int terminatorLength)
      throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    // Input that ends with no terminator returns everything read so far.
    while (reader.hasRemaining()) {
      int currentByte = reader.readByte();

      // Generic break condition when reading a NULL-terminated string.
      if (currentByte == 0x00) {

        boolean doBreak = true;
        // Check for the second zero byte on multi-byte UTF-16 characters.
        for (int i = 1; i < terminatorLength; ++i) {
          int nextByte = reader.readByte();
          // If the data we just read is not a zero-byte,
          // the reading should not yet be stop.
          if (nextByte != 0x00) {
            doBreak = false;
            baos.write(currentByte);
            currentByte = nextByte;
            break;
          }
        }

        if (doBreak) {
          break;
        }
      }
      baos.write(currentByte);
    }
    byte[] u = baos.toByteArray();
    return PacketInputStream.decode(u, 0, u.length, encoding);
  }

  /**
   * Writes a length encoded string to the stream.
   *
   * @param output The stream to write the data to.
   * @param string The string to write to the stream.
   * @param responseCharset The charset to respond with.
   * @throws SfException If the underlying writer suffers an error during its
   * writing.
   */
  public static void writeLengthEncodedString(
      PacketOutputStream output, String string, Charset responseCharset)
      throws SfException {
    try {
      if (string != null) {
        byte[] dataBytes = PacketOutputStream.encode(string, responseCharset);
        // A null result from encoding is turned into an error and not written as an empty value.
        if (dataBytes == null) {
          throw QueryErrors.create(
              new ErrorInfo("Cannot write bytes to the stream."));
        }
        writeLengthEncodedInteger(output, dataBytes.length);
        output.write(dataBytes);
      } else {
        // Field contains the "NULL" type.
        output.writeByte(0xFB);
      }
    } catch (IOException ioe) {
      throw QueryErrors.create(ioe);
    }
  }

  /**
   * Writes length encoded strings, encoding them through a buffer that grows
   * as needed.
   */
  public static class LengthPrefixedStringWriter implements ByteSink {
    private StreamingEncoder encoder;
    private byte[] tempBuffer;
    private int bytesWrittenToTempBuffer;

    public LengthPrefixedStringWriter(Charset encoding) {
      encoder = new StreamingEncoder(0x1000, encoding, this);
      tempBuffer = null;
    }

    public void writeString(PacketOutputStream writer, String string)
        throws SfException {

      try {
        if (string == null) {
          writeNullField(writer);
          return;

        } else if (string.length() == 0) {
          // An empty string is written as just a zero length byte, without going through the
          // encoder.
          writeLengthEncodedInteger(writer, 0);
          return;
        }

        // flush pushes the encoded bytes into write() below. That fills tempBuffer before its
        // count is used as the length prefix.
        encoder.write(string);
        encoder.flush();

        writeLengthEncodedInteger(writer, bytesWrittenToTempBuffer);
        writer.write(tempBuffer, 0, bytesWrittenToTempBuffer);

        // Only the count is reset. The buffer is kept and reused for the next string.
        reset();
      } catch (Exception e) {
        throw QueryErrors.create(e);
      }
    }

    private void reset()
        throws Exception {
      bytesWrittenToTempBuffer = 0;
    }

    @Override
    public void write(byte[] buf, int offset, int len)
        throws Exception {

      if (tempBuffer == null) {
        tempBuffer = new byte[len];
        bytesWrittenToTempBuffer = 0;

      } else if (tempBuffer.length < bytesWrittenToTempBuffer + len) {
        // The buffer grows to exactly the size needed and keeps the bytes already written.
        byte[] newBuffer = new byte[bytesWrittenToTempBuffer + len];
        System.arraycopy(tempBuffer, 0, newBuffer, 0, bytesWrittenToTempBuffer);
        tempBuffer = newBuffer;
      }

      System.arraycopy(buf, offset, tempBuffer, bytesWrittenToTempBuffer, len);
      bytesWrittenToTempBuffer += len;
    }
  }

  /**
   * Writes a length encoded integer to the stream.
   * @param output The stream to write the data to.
   * @param integer The integer to write to the stream.
   * @throws IOException If the underlying writer suffers an error during its
   * writing.
   */
  public static void writeLengthEncodedInteger(PacketOutputStream output, long integer)
      throws IOException {
    // The limits are strict: 0xFFFF itself takes the 3-byte form, and 0xFFFFFF takes the 8-byte
    // form. A negative value goes to the single-byte branch, since it is below 0xFB.
    if (integer < 0xFB) {
      // Just a single byte integer.
      output.writeByte((int)integer);
    } else if (integer < 0xFFFF) {
      // Integer is too big for one byte, so we use two.
      output.writeByte(0xFC);
      output.writeInt16((int)integer);
    } else if (integer < 0xFFFFFF) {
      // Integer is too big for two bytes, so we use three.
      output.writeByte(0xFD);
      output.writeInt24((int)integer);
    }
    // Integer is very big, use full 64-bit.
    else {
      output.writeByte(0xFE);
      output.writeLong(integer);
    }
  }

  /**
   * Writes a NULL terminated string to the stream.
   *
   * @param output The stream to write the data to.
   * @param string The string to write to the stream.
   * @param responseCharset The charset to respond with.
   */
  public static void writeNullTerminatedString(
      PacketOutputStream output, String string, Charset responseCharset)
      throws Exception {

    // Write the null terminator bytes.
    output.writeString(string + "\0", responseCharset);
  }

  public static byte[] generateSeed() {
    return randomBytes(8);
  }

  public static byte[] generateScramble() {
    return randomBytes(12);
  }

  public static boolean isCachingSha2Password(String authenticationPlugin) {
    return "caching_sha2_password".equalsIgnoreCase(authenticationPlugin);
  }

  // Random bytes limited to 1..127, so that no byte is zero.
  private static byte[] randomBytes(int length) {
    byte[] bytes = ConfigParser.nextBytes(length);
    for (int i = 0; i < bytes.length; ++i) {
      byte b = bytes[i];
      // The high bit is masked off and 0 becomes 1, so every byte is between 1 and 127. A seed
      // with no 0 byte survives NUL-terminated handling.
      b = (byte)(b & 0x7F);
      if (b == 0) {
        b = 0x01;
      }
      bytes[i] = b;
    }
    return bytes;
  }
}
