/*
 * Decodes a device-properties byte array into public fields at fixed offsets, reading multi-byte
 * values as little-endian. The constructor reads identity and version bytes, a table of up to 16
 * frequently connected Bluetooth entries, auto-connect-back settings that point into that table,
 * flag bytes and battery statistics. Helper methods turn serial and MAC bytes into hex strings and
 * map battery-state and power-source codes to enums. The manufacturer, USB serial, release, VID
 * and PID fields are fixed defaults that are not taken from the array.
 */
package com.quatanex.btsdk;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class DeviceProperties {
    public byte ProductID;
    public String ProductSerialNumber;
    public String MAC_Address;
    public byte DeviceVersion0;
    public byte DeviceVersion1;
    public byte BootloaderVersion0;
    public byte BootloaderVersion1;
    public boolean IsCharging;
    public int BatteryCutOff_Percentage;
    public int DeviceIdleTimeOutSec;
    public int DeviceConnectedTimeout;

    public String manufacturerString = "SMUFS BIOMETRIC SOLUTIONS";
    public String usbSerialNumber = "0106D2013T";
    public int deviceReleaseNumber = 0x2;

    public int deviceVID = 0xDAE5;
    public int devicePID = 0x29BB;

    // FrequentBTList Items //
    public enum BTProtocol{
        /**
         * The codes match the low nibble of each frequent-list control byte; any other nibble
         * value maps to NA.
         */
        Apple(0x01), SPP(0x02), NA(0x03);
        public final int _protocol;
        private BTProtocol(int protocol){
            this._protocol= protocol;
        }
    }
    public class FrequentBTList_Item{
        public String MAC_Address;
        public BTProtocol devType;
        public boolean enabled;
    }
    /**
     * Left null when the constructor gets a null array; otherwise it holds only the entries before
     * the first invalid MAC.
     */
    List<FrequentBTList_Item> FrequentBTList;


    // Autoconnectback Information //
    public boolean AutoConnectBackFeature;
    public int AutoConnectBackFrequency;
    public int AutoConnectBackAttemptCount;
    public String Current_ConnectBack_MAC_Address;
    public BTProtocol connectbackDeviceType;
    public boolean isSensorPowered;
    public boolean ConnectionPasswordEnabled;
    public boolean MAC_AccessControlEnabled;
    public float stateOfCharge;
    public int Voltage;
    public int Current;
    public float Temperature;
    public int AbsoluteRemainingChargeValue;
    public int RemTime;
    public SMUFS_BATERRYSTATES batteryState;
    public SMUFS_PWRSOURCES powerSource;
    public int CompletedChargeCycles;
    public int IncompleteChargeCycles;

    public enum SMUFS_PWRSOURCES{
        SMUFS_BATTERY(0x01), SMUFS_USB_SRC(0x02), SMUFS_EXTPWR(0x03), SMUFS_PWR_UNKNOWN(0x04);
        public final int _pwrsrc;
        private SMUFS_PWRSOURCES(int pwrsrc){
            this._pwrsrc = pwrsrc;
        }
    }

    public enum SMUFS_BATERRYSTATES{
        BATTERY_CHARGING(0x01),
        BATTERY_DISCHARGING(0x02),
        BATTERY_LOW(0x03),
        BATTERY_CRITICALLOW(0x04),
        BATTERY_IDLE(0x05),
        BATTERY_UNKNOWN(0x06);
        public final int _batstate;
        private SMUFS_BATERRYSTATES(int batstate){
            this._batstate = batstate;
        }
    }

    /**
     * Reads offsets up to 206, so data must hold at least 207 bytes or an
     * ArrayIndexOutOfBoundsException is thrown. A null array returns at once and leaves every
     * field at its default.
     */
    protected DeviceProperties(byte[] data) {

        if (data == null)
            return;

        ProductID = (byte)(data[3] & 0xFF);
        // Serial bytes 187-202 and MAC bytes 41-46 are copied out and hex-encoded by the helpers
        // below.
        byte[] temp = new byte[16];
        for (int i = 0; i < temp.length; ++i)
            temp[i] = data[187 + i];
        ProductSerialNumber = _GetDeviceSN(temp);

        temp = new byte[6];
        for (int i = 0; i < temp.length; ++i)
            temp[i] = data[41 + i];
        MAC_Address = _GetDeviceMACAddr(temp);

        DeviceVersion0 = (byte)(data[6] & 0xFF);
        DeviceVersion1 = (byte)(data[5] & 0xFF);
        BootloaderVersion0 = (byte)(data[8] & 0xFF);
        BootloaderVersion1 = (byte)(data[7] & 0xFF);
        // 16-bit little-endian: bytes 0x2C,0x01 give 0x012C = 300.
        DeviceIdleTimeOutSec = ((data[10] & 0xFF) << 8) + (data[9] & 0xFF);
        DeviceConnectedTimeout = ((data[12] & 0xFF) << 8) + (data[11] & 0xFF);
        BatteryCutOff_Percentage = data[13] & 0xFF;

        // Extract Frequent BTConnected List Items: control byte followed by 6 MAC bytes per entry //
        FrequentBTList = new ArrayList<FrequentBTList_Item>();
        int j = 0;
        // Entries are 7 bytes each from offset 47 (a control byte, then 6 MAC bytes), so 16
        // entries span bytes 47-158. The loop stops at the first entry whose MAC is all 0x00/0xFF
        // bytes, so later entries are ignored even if they are valid.
        for(j =0; j<16; j++){
            byte ctrl_pro = data[47 + (j * 7)];
            temp = new byte[6];
            for (int i =1; i <= temp.length; ++i)
                temp[i-1] = data[47 + (i + (j*7))];
            if(!_isValidMAC(temp)){
                break;
            }
            FrequentBTList_Item bt_item = new FrequentBTList_Item();
            bt_item.MAC_Address = _GetDeviceMACAddr(temp);
            // The high nibble 1 means enabled and the low nibble gives the protocol: control byte
            // 0x12 yields enabled SPP, and 0x03 yields disabled NA.
            if(((ctrl_pro & 0xF0) >> 4) == 0x01)
                bt_item.enabled = true;
            else
                bt_item.enabled = false;

            if((ctrl_pro & 0x0F) == 0x01)
                bt_item.devType = BTProtocol.Apple;
            else if((ctrl_pro & 0x0F) == 0x02)
                bt_item.devType = BTProtocol.SPP;
            else
                bt_item.devType = BTProtocol.NA;
            FrequentBTList.add(bt_item);
        }
        // Extract Frequent BTConnected List Items //

        // Extract Autoconnectback related variables //
        if((data[31] & 0xFF) == 0x01)
            AutoConnectBackFeature = true;
        else
            AutoConnectBackFeature = false;

        AutoConnectBackAttemptCount = (data[161] & 0xFF);
        AutoConnectBackFrequency = data[203] & 0xFF;

        // A value of 0xFF is read as unset and replaced by 5 attempts and a frequency of 3.
        if(AutoConnectBackAttemptCount == 0xFF)
            AutoConnectBackAttemptCount = 5;
        if(AutoConnectBackFrequency == 0xFF)
            AutoConnectBackFrequency = 3;

        if(!AutoConnectBackFeature){
            Current_ConnectBack_MAC_Address = "NA";
            connectbackDeviceType = BTProtocol.NA;
        }

        // The cast makes bytes 0x80-0xFF negative, so they fail the range check just like an index
        // past the list end; for example, index 2 with only two entries gives "NA".
        byte autoConnMac_IndexinFrequentList = (byte)(data[162] & 0xFF);
        if(!AutoConnectBackFeature || (autoConnMac_IndexinFrequentList < 0) || (autoConnMac_IndexinFrequentList >= FrequentBTList.size())){
            Current_ConnectBack_MAC_Address = "NA";
            connectbackDeviceType = BTProtocol.NA;
        }else{
            Current_ConnectBack_MAC_Address = FrequentBTList.get(autoConnMac_IndexinFrequentList).MAC_Address;
            connectbackDeviceType =  FrequentBTList.get(autoConnMac_IndexinFrequentList).devType;
        }


        if((data[40] & 0xFF) == 0x01)
        {
            isSensorPowered = true;
        }else{
            isSensorPowered = false;
        }
        if((data[14] & 0xFF) == 0x01)
        {
            MAC_AccessControlEnabled = true;
        }else{
            MAC_AccessControlEnabled = false;
        }
        if((data[206] & 0xFF) == 0x01)
        {
            ConnectionPasswordEnabled = true;
        }else{
            ConnectionPasswordEnabled = false;
        }

        // Extract Battery Stats from Device //
        int _SOC = ((data[166] & 0xFF) << 24) + ((data[165] & 0xFF) << 16) + ((data[164] & 0xFF) << 8) + (data[163] & 0xFF);
        // Battery values are 32-bit little-endian ints at bytes 163-186; state of charge and
        // temperature are then divided by 10.
        Voltage = ((data[170] & 0xFF) << 24) + ((data[169] & 0xFF) << 16) + ((data[168] & 0xFF) << 8) + (data[167] & 0xFF);
        Current = ((data[174] & 0xFF) << 24) + ((data[173] & 0xFF) << 16) + ((data[172] & 0xFF) << 8) + (data[171] & 0xFF);
        int _Temperature = ((data[178] & 0xFF) << 24) + ((data[177] & 0xFF) << 16) + ((data[176] & 0xFF) << 8) + (data[175] & 0xFF);
        AbsoluteRemainingChargeValue = ((data[182] & 0xFF) << 24) + ((data[181] & 0xFF) << 16) + ((data[180] & 0xFF) << 8) + (data[179] & 0xFF);
        RemTime = ((data[186] & 0xFF) << 24) + ((data[185] & 0xFF) << 16) + ((data[184] & 0xFF) << 8) + (data[183] & 0xFF);

        // For example, a raw value of 875 becomes 87.5.
        stateOfCharge = ((float)_SOC)/10;
        Temperature = ((float)_Temperature)/10;

        // Codes outside 1-5 for battery state and 1-3 for power source map to the UNKNOWN enum
        // members.
        batteryState = FillbatteryState( (byte)(data[204] & 0xFF));
        powerSource = FillPowerSource( (byte)(data[205] & 0xFF));

        CompletedChargeCycles = ((data[35] & 0xFF) << 24) + ((data[34] & 0xFF) << 16) + ((data[33] & 0xFF) << 8) + (data[32] & 0xFF);
        IncompleteChargeCycles = ((data[39] & 0xFF) << 24) + ((data[38] & 0xFF) << 16) + ((data[37] & 0xFF) << 8) + (data[36] & 0xFF);
        // Extract  Battery Stats from Device//
    }

    private static String getStackTraceString(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter  pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Trims trailing 0xFF padding from the 16 bytes, hex-encodes the rest and drops the first 8
     * hex characters (the first 4 bytes): 12 real bytes give 16 characters. With 4 or fewer real
     * bytes the string has 8 or fewer characters and is returned whole. Any exception is logged
     * and gives an empty string.
     */
    String _GetDeviceSN(byte[] data) {
        int realSNLen = 16;
        StringBuilder s = new StringBuilder();
        String _serial;
        try {
            // trailing 0xFF bytes are padding
            for (int i = 15; i >= 0; --i) {
                if ((data[i] & 0xFF) == 0xFF)
                    realSNLen -= 1;
                else
                    break;
            }

            byte[] SN = new byte[realSNLen];
            System.arraycopy(data, 0, SN, 0, realSNLen);
            for (int i = 0; i < realSNLen; ++i)
                s.append(String.format("%02x", 0xFF & SN[i]));
            _serial = s.toString();

            if (_serial.length() > 8)
                _serial = _serial.substring(8);
            return _serial;
        }
        catch(Exception e){
            SmufsLog.d("Device Properties", "_GetDeviceSN : in exception ,  "
                    + e.getMessage() + "\n" + getStackTraceString(e));
        }
        return "";
    }

    /**
     * Unlike DeviceMACAddress, joins the six bytes with no separators, for example "0a1b2c3d4e5f".
     */
    String _GetDeviceMACAddr(byte[] data) {
        if(data == null)
            return "";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 6; ++i)
            s.append(String.format("%02x", 0xFF & data[i]));
        return s.toString();
    }

    /**
     * Returns true if at least one byte is neither 0x00 nor 0xFF, so only an address made entirely
     * of those two values counts as empty; ff:ff:ff:ff:ff:01 is valid.
     */
    boolean _isValidMAC(byte[] mac){
        boolean addr_isValid = false;
        for(int i =0; i < 6; i++)
        {
            if((mac[i] & 0xFF) == 0x0 || (mac[i] & 0xFF) == 0xFF )
                addr_isValid |= false;
            else
                addr_isValid = true;
        }
        if(addr_isValid == true)
            return true;
        else
            return false;
    }

    /**
     * Value 0x04 and any unlisted code both give SMUFS_PWR_UNKNOWN.
     */
    SMUFS_PWRSOURCES FillPowerSource(byte ps){
        switch (ps)
        {
            case 0x01:
                return SMUFS_PWRSOURCES.SMUFS_BATTERY;
            case 0x02:
                return SMUFS_PWRSOURCES.SMUFS_USB_SRC;
            case 0x03:
                return SMUFS_PWRSOURCES.SMUFS_EXTPWR;
            default:
                return SMUFS_PWRSOURCES.SMUFS_PWR_UNKNOWN;
         }
    }

    SMUFS_BATERRYSTATES FillbatteryState(byte bs){

        switch(bs)
        {
            case 0x01:
                return SMUFS_BATERRYSTATES.BATTERY_CHARGING;
            case 0x02:
                return SMUFS_BATERRYSTATES.BATTERY_DISCHARGING;
            case 0x03:
                return SMUFS_BATERRYSTATES.BATTERY_LOW;
            case 0x04:
                return SMUFS_BATERRYSTATES.BATTERY_CRITICALLOW;
            case 0x05:
                return SMUFS_BATERRYSTATES.BATTERY_IDLE;
            default:
                return SMUFS_BATERRYSTATES.BATTERY_UNKNOWN;
        }
    }
}
