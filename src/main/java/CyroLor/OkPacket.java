package CyroLor;

/**
 * What an OK reply tells: the rows changed, the last insert id, the warnings and a message.
 */
final class OkPacket {
    final int affectedRows;
    final int insertId;
    final int warnings;
    final String info;

    /**
     * Kept as given; OkResult writes these fields into the reply.
     */
    OkPacket(int affectedRows, int insertId, int warnings, String info) {
        this.affectedRows = affectedRows;
        this.insertId = insertId;
        this.warnings = warnings;
        this.info = info;
    }
}
