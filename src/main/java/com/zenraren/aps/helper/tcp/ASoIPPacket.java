/*
 * Packet with an 8-byte little-endian header, the PacketId ordinal and then the payload byte
 * count, followed by the UTF-8 payload. getBytes writes this layout and getPacket parses it.
 * Example: AUTH_ALARM_ID (ordinal 3) with a 2-byte payload encodes to 10 bytes.
 */
package com.zenraren.aps.helper.tcp;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class ASoIPPacket {

    public PacketId packetId;
    public int dataSize;
    public String data;

    public ASoIPPacket() {
        packetId = PacketId.NORMAL_ALARM_ID;
        dataSize = 0;
        data = "";
    }

    public ASoIPPacket(PacketId packetId, String data) {
        this.packetId = packetId;
        // The size counts the bytes that getBytes sends, not the characters.
        this.dataSize = data.getBytes(StandardCharsets.UTF_8).length;
        this.data = data;
    }

    /**
     * Reads at absolute indexes 0 and 4, and from the backing array at index 8. Offset is
     * therefore unused, and the buffer must be array-backed, little-endian and start the packet at
     * index 0.
     */
    public static ASoIPPacket getPacket(ByteBuffer data, int offset) {
        ASoIPPacket packet = new ASoIPPacket();
        try {
            packet.packetId = PacketId.values()[data.getInt(0)];
            packet.dataSize = data.getInt(4);
            if(packet.dataSize > 0)
                packet.data = new String(data.array(), 8, packet.dataSize, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            // Any failure, such as an ordinal outside PacketId or a payload past the buffer,
            // leaves NORMAL_ALARM_ID with dataSize as far as it was read.
            packet.packetId = PacketId.NORMAL_ALARM_ID; //corrupted packet
        }
        return packet;
    }

    public byte[] getBytes() {
        ByteBuffer data = ByteBuffer.allocate(8 + this.dataSize).order(ByteOrder.LITTLE_ENDIAN);
        try {
            ((Buffer) data
                    .putInt(packetId.ordinal())
                    .putInt(this.dataSize)
                    .put(this.data.getBytes("UTF8"), 0, this.dataSize))
                    .flip();
        } catch (Exception ex) { }

        byte[] buf = new byte[data.remaining()];
        data.get(buf);
        return buf;
    }
}
