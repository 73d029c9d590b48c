/*
 * An ASN.1 UTCTime element, tag 0x17, whose content setCurrentTime fills with the present UTC time
 * as ASCII yyMMddHHmmss followed by Z.
 */
package CyroLor;

import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

class UtcTime extends ParseNode {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'");

    UtcTime() {
        tag = 0x17;
    }

    void setCurrentTime() {
        data = ZonedDateTime.now(ZoneOffset.UTC).format(FORMAT).getBytes(StandardCharsets.US_ASCII);
    }
}
