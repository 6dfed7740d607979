/*
 * Tests the round trip from Packet.CreatePacket through a DataBuffer into DataPacket.getPacket,
 * which returns null for a corrupted, incomplete or wrongly numbered packet. bufferOf copies bytes
 * into a 1024-byte DataBuffer, the way received reads would arrive. The expected sequence number
 * is always taken from byte 1 of the built packet.
 */
package com.quatanex.btsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PacketTest {

    private static DataBuffer bufferOf(byte[] bytes) {
        DataBuffer buffer = new DataBuffer(1024);
        buffer.put(bytes, bytes.length);
        return buffer;
    }

    @Test
    public void packetComesBackWholeAndACorruptedOneIsRefused() {
        byte[] data = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        byte[] bytes = Packet.CreatePacket(Constants.SMUFS_GET_DEVICE_PROPERTIES_RESPONSE, 0x01020304, data);
        byte number = bytes[1];

        Packet packet = DataPacket.getPacket(bufferOf(bytes), number);
        assertEquals(Constants.SMUFS_GET_DEVICE_PROPERTIES_RESPONSE, packet.command);
        assertEquals(number, packet.SeqNo);
        // Ten data bytes give a 30-byte packet, so the framing adds 20 bytes around the data.
        assertEquals(30, packet.totalLength);
        assertEquals(10, packet.realDataLen);
        assertEquals(0x01020304, packet.SessionID);
        assertArrayEquals(data, packet.data);

        // Flipping one bit at byte 25 makes getPacket refuse the whole packet.
        bytes[25] ^= 0x40;
        assertNull(DataPacket.getPacket(bufferOf(bytes), number));
    }

    @Test
    public void aPacketSplitOverReadsWaitsForItsRestAndAStrayNumberIsDropped() {
        byte[] bytes = Packet.CreatePacket(Constants.SMUFS_ERROR_PACKET, 0, new byte[] {Constants.SMUFS_ERROR_SUCCESS});
        // With one data byte the packet is 21 bytes long; the first 18 are not enough, so
        // getPacket returns null and keeps them, and once the last 3 arrive the same buffer yields
        // the packet.
        DataBuffer buffer = bufferOf(Arrays.copyOf(bytes, 18));
        assertNull(DataPacket.getPacket(buffer, bytes[1]));
        buffer.put(Arrays.copyOfRange(bytes, 18, 21), 3);
        assertEquals(Constants.SMUFS_ERROR_SUCCESS, DataPacket.getPacket(buffer, bytes[1]).data[0]);

        buffer = bufferOf(bytes);
        // A wrong sequence number both returns null and empties the buffer, so the stray packet is
        // not offered again.
        assertNull(DataPacket.getPacket(buffer, (byte) (bytes[1] + 1)));
        assertFalse(buffer.hasData());
    }
}
