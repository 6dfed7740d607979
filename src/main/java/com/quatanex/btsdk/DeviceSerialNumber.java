/*
 * Builds a hex serial-number string from a byte array of at least 16 bytes, trimming trailing 0xFF
 * padding and skipping the first four bytes. CpuID and MAC are never set here and print as empty.
 */
package com.quatanex.btsdk;

class DeviceSerialNumber {
    String SerialNumber = "";
    String CpuID = "";
    String MAC = "";

    protected DeviceSerialNumber(byte[] serialnumber) {
        int realSerialLen = 16;

        StringBuilder strBuilder = new StringBuilder();

        // trailing 0xFF bytes are padding
        for (int i = 15; i > 0; --i)
            if ((serialnumber[i] & 0xFF) != 0xFF) break;
            else realSerialLen -= 1;

        for (int i = 4; i < realSerialLen; ++i)
            strBuilder.append(String.format("%02x", 0xFF & serialnumber[i]));

        SerialNumber = strBuilder.toString();
    }

    @Override
    public String toString() {
        return String.format("S/N: %s, CPU-ID: %s, MAC: %s", SerialNumber, CpuID, MAC);
    }
}
