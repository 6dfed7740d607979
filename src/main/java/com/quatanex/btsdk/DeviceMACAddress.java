/*
 * Formats the first six bytes of a MAC as lowercase colon-separated hex, so bytes
 * 0x0A,0x1B,0x2C,0x3D,0x4E,0x5F give "0a:1b:2c:3d:4e:5f". A null array gives "unknown".
 */
package com.quatanex.btsdk;

class DeviceMACAddress {
    String MAC_Address;

    protected DeviceMACAddress(byte[] mac) {
        StringBuilder strBuilder = new StringBuilder();

        if (mac == null) {
            MAC_Address = "unknown";
            return;
        }

        for (int i = 0; i < 6; ++i) {
            if (i == 5) strBuilder.append(String.format("%02x", 0xFF & mac[i]));
            else strBuilder.append(String.format("%02x:", 0xFF & mac[i]));
        }
        MAC_Address = strBuilder.toString();
    }

    @Override
    public String toString() {
        return String.format("MAC Address: %s", MAC_Address);
    }

}
