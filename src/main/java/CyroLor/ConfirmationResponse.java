/*
 * Decodes a confirmation response from an ASN.1 decoder into a status, optional extensions and
 * trailing payload bytes, and turns the status into a message. decode must run before the fields
 * hold received values.
 */
package CyroLor;

/**
 * Confirmation response.
 */
class ConfirmationResponse {

  public int status = -1;

  public ResponseExtensions extension = null;

  public byte[] payload = Constants.EMPTY_BYTES;


  public void decode(final Asn1Decoder decoder) {

    // sequence header
    decoder.readTag();
    decoder.readLength();

    // ResponseStatus
    status = decoder.readEnumerated();

    // Protocol extensions, if available
    if (decoder.hasMore()) {
      // Extensions are decoded only when the next tag is 0xa0; otherwise extension stays null.
      int tag = decoder.peekTag();
      if (tag == 0xa0) {
        decoder.expectTag(tag);
        extension = new ResponseExtensions();
        extension.decode(decoder);
        decoder.endExplicit();
      }
    }

    decoder.endSequence();
    // Bytes left after the sequence end become the payload.
    payload = decoder.readRemainingBytes();
  }


  public String getStatusMessage() {
    String message;
    switch (status) {

      case 0: // OK
        message = "OK";
        break;

      case 1: // Command error
        message = "Illegal confirmation request";
        break;

      case 2: // Internal error
        message = "Internal error in issuer";
        break;

      case 3: // Busy
        message = "Try again later";
        break;

      case 5: // Authorization error
        message = "Must sign the request";
        break;

      case 6: // Permission denied
        message = "Request unauthorized";
        break;

      // Unlisted codes fall here, including 4 and the initial -1 seen before decode runs; for
      // example, status 4 gives "Unknown response status: 4".
      default:
        message = "Unknown response status: " + status;
    }
    return message;
  }
}
