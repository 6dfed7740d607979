/*
 * Extracts one response packet from a DataBuffer: the 16-byte header is peeked, its sequence
 * number and response code are checked, and the packet is consumed only once all totalLength bytes
 * are buffered. Any payload follows a 4-byte CRC and is verified before the Packet is returned;
 * null means either more bytes are needed or the packet was rejected.
 */
package com.quatanex.btsdk;

class DataPacket {
    private static byte PACKET_CMD(byte value) {
        return (byte)(value & 0xFF);
    }

    protected static Packet getPacket(DataBuffer dBuffer, byte packetSeq) {
        if (!dBuffer.hasData() || dBuffer.getPosition() < Constants.SMUFS_PACKET_HEADER_SIZE_WITHOUTCRC) return null;

        byte[] buffer = dBuffer.peek(Constants.SMUFS_PACKET_HEADER_SIZE_WITHOUTCRC);
        byte cmd = PACKET_CMD(buffer[0]);
        byte seqno = buffer[1];
        // A bad sequence number or response code clears the whole buffer, so any bytes after this
        // header are lost too.
        if (seqno != packetSeq) { dBuffer.reset(); return null; }
        if (!IsValidResponse(cmd)) { dBuffer.reset(); return null; }

        // little-endian header fields
        int totalLength = ((buffer[7] & 0xFF) << 24) + ((buffer[6] & 0xFF) << 16) + ((buffer[5] & 0xFF) << 8) + (buffer[4] & 0xFF);
        int realDataLen = ((buffer[11] & 0xFF) << 24) + ((buffer[10] & 0xFF) << 16) + ((buffer[9] & 0xFF) << 8) + (buffer[8] & 0xFF);
        int SessionID = ((buffer[15] & 0xFF) << 24) + ((buffer[14] & 0xFF) << 16) + ((buffer[13] & 0xFF) << 8) + (buffer[12] & 0xFF);

        // An incomplete packet returns null without consuming bytes, so a later call can retry;
        // for example, header bytes 4-7 of 0x40,0,0,0 give totalLength 64.
        if (totalLength < Constants.SMUFS_PACKET_HEADER_SIZE_WITHOUTCRC || totalLength > dBuffer.getPosition()) return null;
        buffer = dBuffer.get(totalLength);
        Packet result = new Packet();
        result.command = cmd;
        result.SeqNo = seqno;
        result.totalLength = totalLength;
        result.realDataLen = realDataLen;
        result.SessionID = SessionID;

        int dLength = result.realDataLen;
        if (dLength > 0)
        {
            // The payload must fit after the 20-byte header and CRC, so totalLength 64 allows 44
            // data bytes. The packet was already taken by get, so rejecting it here discards it.
            if (dLength > totalLength - Constants.SMUFS_PACKET_HEADER_SIZE_WITHCRC) {
                SmufsLog.d("getPacket" , ":: data length exceeds packet length, data length= " + dLength);
                return null;
            }
            // read crc
            result.dataCRC = ((((long)buffer[19] & 0xFF) << 24) + (((long)buffer[18] & 0xFF) << 16) + (((long)buffer[17] & 0xFF) << 8) + ((long)buffer[16] & 0xFF)) & 0xFFFFFFFFL;
            if(result.dataCRC < 0){
                SmufsLog.d("getPacket" , "::stupid java made crc - number = " + result.dataCRC );
            }
            result.data = new byte[result.realDataLen];
            System.arraycopy(buffer, Constants.SMUFS_PACKET_HEADER_SIZE_WITHCRC, result.data, 0, result.realDataLen);
            //----------validate crc-------------------//
            if(result.dataCRC != CRC.ComputeCRC(result.data)){
                SmufsLog.d("getPacket" , ":: crc does not matched, crc from device= " + result.dataCRC);
                return null;
            }
        }
        else
        {
            result.dataCRC = 0;
            result.data = null;
        }
        return result;
    }

    /**
     * Accepts only response codes; command codes are rejected.
     */
    protected static boolean IsValidResponse(byte responseCode) {
        return (responseCode == Constants.SMUFS_GET_DEVICE_PROPERTIES_RESPONSE) ||
                (responseCode == Constants.SMUFS_ERROR_PACKET) || (responseCode == Constants.SMUFS_GRABIMAGE_RESPONSE_FD)||
                (responseCode == Constants.SMUFS_GRABIMAGE_RESPONSE_P1) ||(responseCode == Constants.SMUFS_GRABIMAGE_RESPONSE_P2) ||
                (responseCode == Constants.SMUFS_GRABIMAGE_RESPONSE_P3) ||(responseCode == Constants.SMUFS_GRABIMAGE_RESPONSE_P4) ||
                (responseCode == Constants.SMUFS_GRABIMAGE_RESPONSE) || (responseCode == Constants.SMUFS_OPENSESSION_RESPONSE);

    }
}
