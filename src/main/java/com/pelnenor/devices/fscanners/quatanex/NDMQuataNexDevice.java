/*
 * Holds the per-connection state for one scanner: the SDK handle, the connect identifiers, and the
 * capture flags and lock that captureFScanner and cancel share.
 */
package com.pelnenor.devices.fscanners.quatanex;

import com.pelnenor.devices.impl.NDMDevice;
import com.quatanex.btsdk.SmufsBTDevice;
import com.sun.jna.Pointer;

public class NDMQuataNexDevice extends NDMDevice {

	protected volatile boolean isCapturing;
    protected volatile boolean cancelCapturing;

	protected Pointer pConnectParam = null;
    protected Pointer pCaptureParam = null;
    
    protected String mac;
    protected String displayName;
    protected String id;
	protected Object captureEvent = new Object();
	protected SmufsBTDevice device;

}
