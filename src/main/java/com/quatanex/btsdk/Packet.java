/*
 * Builds the byte frames sent to the device. The header carries the command, a packet counter, a
 * sequence byte and a reserved byte. Total length, payload length and session id follow as 32-bit
 * little-endian values. When data is given, a 32-bit CRC of the payload and then the payload
 * itself come last.
 */
package com.quatanex.btsdk;

class Packet {

	int SessionID;
	byte SeqNo;
	int totalLength;
	int realDataLen;
	long dataCRC;
	byte command;
	/**
	 * Shared by all packets; the byte written is the value before the increment, and it runs from
	 * 0x7F on to 0x80 and through 0xFF back to 0x00.
	 */
	static byte PacketNumber;
	byte[] data;

	protected static byte[] CreatePacket(byte command, int sessionid, byte[] data) {
		int realDataLen = 0;
		
		int totalLength = Constants.SMUFS_PACKET_HEADER_SIZE_WITHOUTCRC; 
		
		if (data != null ) {			
			realDataLen = data.length;
			// Four bytes for the CRC; an empty but non-null array still adds them, and they stay
			// zero because no CRC is written for zero-length data.
			totalLength += 4;
			totalLength += realDataLen;
		}
		
		byte[] aPacket = new byte[totalLength];		
	    aPacket[0] = command;//Command
		aPacket[1] = PacketNumber++;//Packet number		
		aPacket[2] = (byte) 0x00;//seqNo		
	    aPacket[3] = (byte) 0;//Reserved
	    // Lowest byte first: a totalLength of 0x114 is written as 14 01 00 00, and the count
	    // includes the header.
	    aPacket[4] =(byte) (totalLength & 0x00000000FF);//Total data length	    
	    aPacket[5] =(byte) ((totalLength >> 8) & 0x000000FF);	    
	    aPacket[6] =(byte) ((totalLength >> 16) & 0x000000FF);	    
	    aPacket[7] =(byte) ((totalLength >> 24) & 0x000000FF);	 
				
		aPacket[8] = (byte) (realDataLen & 0x00000000FF);//real data length	    
	    aPacket[9] =(byte) ((realDataLen >> 8) & 0x000000FF);	    
	    aPacket[10] =(byte) ((realDataLen >> 16) & 0x000000FF);	    
	    aPacket[11] =(byte) ((realDataLen >> 24) & 0x000000FF);				
		
		aPacket[12] = (byte) (sessionid & 0x00000000FF);//sessionID	    
	    aPacket[13] =(byte) ((sessionid >> 8) & 0x000000FF);	    
	    aPacket[14] =(byte) ((sessionid >> 16) & 0x000000FF);	    
	    aPacket[15] =(byte) ((sessionid >> 24) & 0x000000FF);
	    
	    if (realDataLen > 0 )
	    {
		    long crc = CRC.ComputeCRC(data);
		    aPacket[16] = (byte) (crc & 0x00000000FF);//CRC		    
		    aPacket[17] =(byte) ((crc >> 8) & 0x000000FF);		    
		    aPacket[18] =(byte) ((crc >> 16) & 0x000000FF);		    
		    aPacket[19] =(byte) ((crc >> 24) & 0x000000FF);		   
			// The payload starts after the CRC bytes written at offsets 16 to 19.
			System.arraycopy(data, 0, aPacket, Constants.SMUFS_PACKET_HEADER_SIZE_WITHCRC, data.length);	    
		}		
		return aPacket;
	}
}
