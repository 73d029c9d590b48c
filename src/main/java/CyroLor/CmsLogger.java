/*
 * Writes a hex dump of an encoded message to an event logger at level 3, logging the encoding
 * error instead when encoding fails.
 */
package CyroLor;

import java.util.HexFormat;

class CmsLogger {
    /** Logs the message's encoding in hex, at level 3. */
    static void dump(EventLogger logger, PayloadCodec message, String type) {
        if (logger != null && logger.isEnabled() && logger.getLevel() >= 3) {
            try {
                logger.log(3, "Message: " + HexFormat.of().formatHex(message.encode()), type);
            } catch (EncodingException e) {
                logger.log(3, "Message not encodable: " + e.getMessage(), type);
            }
        }
    }
}
