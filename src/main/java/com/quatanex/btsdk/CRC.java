/*
 * Wraps java.util.zip.CRC32 to checksum a whole byte array in one call.
 */
package com.quatanex.btsdk;

import java.util.zip.CRC32;

class CRC {
    /**
     * CRC-32 of the whole array, as an unsigned 32-bit value.
     */
    protected static long ComputeCRC(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }
}
