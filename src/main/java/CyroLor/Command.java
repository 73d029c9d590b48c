package CyroLor;

import java.nio.charset.Charset;

/**
 * A command packet from a client: its first byte is the MySQL command code, the rest its
 * argument, text in the session's character set.
 */
final class Command {
    // MySQL's names of the command codes, as its process list shows them.
    private static final String[] NAMES = {
        "Sleep", "Quit", "Init DB", "Query", "Field List", "Create DB", "Drop DB", "Refresh",
        "Shutdown", "Statistics", "Processlist", "Connect", "Kill", "Debug", "Ping", "Time",
        "Delayed insert", "Change user", "Binlog Dump", "Table Dump", "Connect Out",
        "Register Slave", "Prepare", "Execute", "Long Data", "Close stmt", "Reset stmt",
        "Set option", "Fetch", "Daemon", "Binlog Dump GTID", "Reset Connection"};

    private final byte[] payload;
    private final Charset charset;

    Command(byte[] payload, Charset charset) {
        this.payload = payload;
        this.charset = charset;
    }

    int getCommand() {
        // Masked so codes above 127 stay positive and can index NAMES.
        return payload[0] & 0xFF;
    }

    String getArgument() {
        // The code's byte is left out of the argument.
        return PacketInputStream.decode(payload, 1, payload.length - 1, charset);
    }

    // The argument of a command with binary fields.
    PacketInputStream getReader() {
        return new PacketInputStream(payload, 1);
    }

    static String commandName(int code) {
        // Codes past the table are named by number: 3 is Query, 40 is "Command 40".
        return code < NAMES.length ? NAMES[code] : "Command " + code;
    }
}
