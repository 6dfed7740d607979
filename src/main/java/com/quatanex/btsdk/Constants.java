/*
 * Collects the protocol numbers shared by the SDK classes: packet header sizes, image dimensions,
 * command codes sent to the device, response codes it sends back, and status codes. DataPacket
 * uses the header sizes and response codes to frame and accept incoming packets. The values are
 * static and fixed at compile time.
 */
package com.quatanex.btsdk;

class Constants {
    protected static final int PROPERTY_BLOCK_SIZE = 256;
    protected static final byte SMUFS_PACKET_HEADER_SIZE_WITHOUTCRC = 16;
    /**
     * The 16-byte header is followed by a 4-byte data CRC, and DataPacket starts payload data at
     * this offset, so a packet with N data bytes needs a totalLength of at least 20 + N.
     */
    protected static final byte SMUFS_PACKET_HEADER_SIZE_WITHCRC = 20;
    protected static final byte SMUFS_ERRORPACKET_DATA_LEN = 21;
    protected static final int SMUFS_DEVICE_PROPERTIES_RESPONSEDATA_LEN = 276;
    protected static final int SMUFS_IMAGE_WIDTH = 256;
    protected static final int SMUFS_IMAGE_HEIGHT = 360;
    /**
     * 256 x 360 = 92160 bytes.
     */
    protected static final int SMUFS_RAW_IMAGE_SIZE = SMUFS_IMAGE_WIDTH*SMUFS_IMAGE_HEIGHT;

    protected static final byte SMUFS_SETPWD = 0x06;
    protected static final byte SMUFS_CLRPWD = 0x07;
    protected static final byte SMUFS_START_SENSOR_PWR = 0x25;
    protected static final byte SMUFS_CLOSE_SENSOR_PWR = 0x26;
    protected static final byte SMUFS_AREYOUALIVE = 0x10;
    protected static final byte SMUFS_OPENSESSION = 0x08;
    protected static final byte SMUFS_GET_DEVICE_PROPERTIES = 0x11;
    protected static final byte SMUFS_SET_DEVICE_PROPERTIES = 0x12;
    protected static final byte SMUFS_SHUTDOWN = 0x14;
    protected static final byte SMUFS_GRABIMAGE = 0x15;

    /*----response packet-----*/
    protected static final byte SMUFS_ERROR_PACKET = (byte)0xFD;
    /**
     * Codes the device sends back; DataPacket.IsValidResponse accepts only codes from this group,
     * including the error packet code.
     */
    protected static final byte SMUFS_OPENSESSION_RESPONSE = 0x50;
    protected static final byte SMUFS_GET_DEVICE_PROPERTIES_RESPONSE = 0x54;
    protected static final byte SMUFS_GRABIMAGE_RESPONSE = 0x30;
    protected static final byte SMUFS_GRABIMAGE_RESPONSE_FD = 0x31;
    protected static final byte SMUFS_GRABIMAGE_RESPONSE_P1 = 0x32;
    protected static final byte SMUFS_GRABIMAGE_RESPONSE_P2 = 0x33;
    protected static final byte SMUFS_GRABIMAGE_RESPONSE_P3 = 0x34;
    protected static final byte SMUFS_GRABIMAGE_RESPONSE_P4 = 0x35;
    /*-----------------------*/

    /*----error codes from application-----*/
    protected static final byte SMUFS_ERROR = 0x00;
    /**
     * Status codes occupy two ranges, 0x00 to 0x06 and 0x90 to 0x98, and share values with command
     * bytes (0x06 here equals SMUFS_SETPWD), so a byte's meaning depends on which field it came
     * from.
     */
    protected static final byte SMUFS_SUCCESS = 0x01;
    protected static final byte SMUFS_CONNECT_STATE = 0x02;
    protected static final byte SMUFS_DEVICE_PROPERTIES = 0x03;
    protected static final byte SMUFS_DEVICE_SERIAL_NUMBER = 0x04;
    protected static final byte SMUFS_DEVICE_BATERRY = 0x05;
    protected static final byte SMUFS_REQUEST_COMPLETED = 0x06;
    protected static final byte SMUFS_ERROR_SUCCESS = (byte)0x90;
    protected static final byte SMUFS_ERROR_INVALID_ARGUMENT = (byte)0x91;
    protected static final byte SMUFS_ERROR_INVALID_COMMAND = (byte)0x92;
    protected static final byte SMUFS_ERROR_INITSENSOR = (byte)0x93;
    protected static final byte SMUFS_INVALID_SESSION = (byte)0x94;
    protected static final byte SMUFS_INVALID_PASSWORD = (byte)0x95;
    protected static final byte SMUFS_SESSION_ALREADY_EXISTS = (byte)0x96;
    protected static final byte SMUFS_PASSWORD_ALREADYSET = (byte)0x97;
    protected static final byte SMUFS_PASSWORD_INVALIDLEN = (byte)0x98;

};
