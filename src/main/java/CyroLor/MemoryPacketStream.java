package CyroLor;

/**
 * The buffer one packet is built in; reset() empties it for the next packet.
 */
final class MemoryPacketStream extends PacketOutputStream {
}
