/*
 * The module connects Bluetooth fingerprint scanners from a required Mac and optional Id and
 * DisplayName, and keeps them in one list that plug, unplug, connect, disconnect and
 * updateDeviceListInternal share. plugInternal must run before connectToDevice, because it creates
 * that list. captureFScanner holds the device's captureEvent lock while it powers up the sensor,
 * shows a blank preview and then loops over finger scans, passing each status to the preview
 * callback until the status is final. cancel sets the device's cancelCapturing flag and then
 * blocks on the same lock, so it returns only after the capture has left its lock. Scanner SDK
 * failures become QuataNexException, which is logged and reported through check.
 */
package com.pelnenor.devices.fscanners.quatanex;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.util.Log;

import com.pelnenor.beans.NCustomParameterDescriptor;
import com.pelnenor.beans.NParameterBag;
import com.pelnenor.beans.NParameterDescriptor;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NPixelFormat;
import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NValue;
import com.pelnenor.util.NPropertyBag;
import com.quatanex.btsdk.FingerImage;
import com.quatanex.btsdk.SmufsBTDevice;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Device-manager module for Quatanex Bluetooth fingerprint scanners; devices are only added
 * through connectToDevice, never discovered.
 */
public class NDMQuataNex extends NDMModuleV1Impl {
	
	private static final boolean DEBUG = false;

	private static final String TAG = "NDMQuatanex";
	
	private static final String MODULE_NAME = "NdmQuatanex";
	private static final String MODULE_COPYRIGHT_YEARS = "2015-2017";
	private static final String PLUGIN_NAME = "Quatanex";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";
	private static final String NDM_QUATANEX_MAKE = "Quatanex";

	private static final int COMPONENT_VERSION_MAJOR 	= 10;
	private static final int COMPONENT_VERSION_MINOR 	= 0;
	private static final int MODULE_VERSION_BUILD 		= 0;
	private static final int MODULE_VERSION_REVISION 	= 0;
	
	/**
	 * With these three values the sensor power-up waits at most about 1500 + 15 × 100 = 3000 ms
	 * before the first scan.
	 */
	private static final int POWER_UP_TIME = 1500;
	private static final int POWER_UP_RECHECK_CYCLE = 100;
	private static final int POWER_UP_RECHECKS = 15;
	
	private static final int FINGER_SCAN_TIMEOUT = 2000;

    /**
     * Static field that is replaced by a new list on every call of
     * getConnectToDeviceParametersInternal.
     */
    private static List<NParameterDescriptor> connectToDeviceParameters = null;

    private static NDMQuataNex instance;

    /**
     * The method is synchronized, so concurrent first calls create only one instance; every call
     * returns that singleton's NModule.
     */
    public static synchronized NModule moduleOf() {
        if (instance == null) {
            instance = new NDMQuataNex();
        }
        return instance.getModule();
    }

    /**
     * Builds a new descriptor list on each call: Mac is required (it has no attributes), while Id
     * and DisplayName are optional; all three are strings with no default or standard values.
     */
    private static List<NParameterDescriptor> getConnectToDeviceParametersInternal() {
        connectToDeviceParameters = new ArrayList<NParameterDescriptor>();
        connectToDeviceParameters.add(
                createDeviceCreateParameter(
                        "Mac", String.class, EnumSet.noneOf(NAttribute.class), null, null));
        connectToDeviceParameters.add(
                createDeviceCreateParameter(
                        "Id", String.class, EnumSet.of(NAttribute.OPTIONAL), null, null));
        connectToDeviceParameters.add(
                createDeviceCreateParameter(
                        "DisplayName", String.class, EnumSet.of(NAttribute.OPTIONAL), null, null));
        return connectToDeviceParameters;
    }

    /**
     * Converts the Java class into a native NType and the default into an NValue before building
     * the descriptor; the finally blocks dispose the temporary default value and type whether or
     * not construction succeeds.
     */
    private static <E> NParameterDescriptor createDeviceCreateParameter(String name, Class<E> cls, EnumSet<NAttribute> attributes, E theDefaultValue,
            Map<String, E> theStdValues) {
        if (name == null) throw new NullPointerException("name");
        if (cls == null) throw new NullPointerException("cls");
        NValue defaultValue = null;
        NValue stdValue = null;
        Map.Entry<String, Object>[] arStrValues = null;
        Map<String, NValue> stdValues = null;
        NType type = NType.toNativeType(cls, attributes, false);
        try {
            defaultValue = NValue.fromClass(cls, theDefaultValue, attributes);
            try {
                if (theStdValues != null) {
                    stdValues = new HashMap<String, NValue>();
                    for (Map.Entry<String, E> entry1 : theStdValues.entrySet()) {
                        stdValue = NValue.fromClass(cls, entry1.getValue(), attributes);
                        stdValues.put(entry1.getKey(), stdValue);
                    }
                    // The map of converted values becomes an array of entries, through an
                    // unchecked cast, because the descriptor constructor takes an array.
                    arStrValues = (Map.Entry<String, Object>[]) stdValues.entrySet().toArray(new Map.Entry[stdValues.size()]);
                }
                return new NCustomParameterDescriptor(name, type, attributes, null, defaultValue, null, null, arStrValues, null);
            } finally {
                if (defaultValue != null) defaultValue.dispose();
            }
        } finally {
            type.dispose();            
        }
    }

    /**
     * connectToDevice and captureFScanner call this from their catch blocks, which sends module
     * exceptions through the framework's error reporting.
     */
    private static void check(Exception value){
    	NResult.check(NError.setLast(value));
    }

    /**
     * This is null before plugInternal and after unplugInternal; updateDeviceListInternal returns
     * this same list object.
     */
    private List<NDMDevice> ndmQuataNexDevices = null;
    
    /**
     * The constructor is private, so the only instance is the one moduleOf creates.
     */
    private NDMQuataNex() {
    }
    /**
     * captureFScanner calls this while it holds device.captureEvent, so a cancel that arrives
     * during power-up also waits here.
     */
    private void warmUpScanner(NDMQuataNexDevice device)
    {
    	if(device == null)
    		throw new IllegalArgumentException("NDMQuataNexDevice is null");
    	if(device.device == null)
    		throw new IllegalArgumentException("SmufsBTDevice is not set");
    	// Power-up waits a fixed 1500 ms, then polls every 100 ms, at most 15 times, until the sensor
    	// reports power or the capture is cancelled; a sensor left unpowered fails the first scan.
    	// An interrupt is only logged, so the method can return with the sensor still unpowered.
    	if(!device.device.getProperties().isSensorPowered)
    	{
    		try 
    		{
    			device.device.StartSensorPower();
    			Thread.sleep(POWER_UP_TIME);
    			int rechecks = 0;
				while(!device.cancelCapturing && rechecks++ < POWER_UP_RECHECKS && !device.device.getProperties().isSensorPowered)
    			{
    				Thread.sleep(POWER_UP_RECHECK_CYCLE);
    			}
			} 
    		catch (InterruptedException e) 
    		{
				Log.i(TAG, e.toString(), e);
			}
    	}
    }
    /**
     * The method does nothing unless the device is capturing and pParam is the same pointer that
     * started that capture. The flag is set before the lock is taken so that the capture loop can
     * see it and release the lock.
     */
    private void cancel(NDMQuataNexDevice device, Pointer pParam) {
        if (device.isCapturing && pParam.equals(device.pCaptureParam)) {
        	device.cancelCapturing = true;
			// waits until the running capture releases the lock
			synchronized (device.captureEvent) 
			{
				// The flag is cleared after the capture ends so that the next capture is not
				// cancelled at once.
				device.cancelCapturing = false;
			}
        }
    }

    @Override
    protected void plugInternal(String directory) {
        if (NCore.getContext() == null) throw new NullPointerException("Android context is not set. Use NCore.setContext()");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            throw new UnsupportedOperationException("Android API Level is lower than minimum required API 19");
        }
        NCore.checkPermission("android.permission.BLUETOOTH");
        // updateDeviceList then reports this empty list, because devices are added only by
        // connectToDevice and never discovered.
        ndmQuataNexDevices = new ArrayList<NDMDevice>();
        updateDeviceList();
    }

    @Override
    protected void unplugInternal() {
    	
    	// Disposes every connected device before it drops the list.
    	for (NDMDevice device : ndmQuataNexDevices) {
            device.dispose();
        }
        ndmQuataNexDevices = null;
    }

    @Override
    protected void free(NDMDevice value) {
    	if (value == null) throw new NullPointerException("value");
    	NDMQuataNexDevice device = (NDMQuataNexDevice) value;
    	// Passing the device's own capture parameter makes cancel match, so any running capture
    	// ends before the sensor is powered off below.
    	cancel(device, device.pCaptureParam);
		if(device != null)
		{
	    	if(device.device != null && device.device.getProperties().isSensorPowered)
	    		device.device.CloseSensorPower();
			device = null;
		}
    }

    @Override
    protected List<NDMDevice> updateDeviceListInternal() {
        return ndmQuataNexDevices;
    }

    @Override
    protected String getPluginComponentCategory() { return PLUGIN_COMPONENT_CATEGORY; }

    @Override
    protected String getPluginName() { return PLUGIN_NAME; }

    @Override
    protected String getModuleName() { return MODULE_NAME; }

    @Override
    protected String getModuleCopyrightYears() { return MODULE_COPYRIGHT_YEARS; }

    @Override
    protected int getComponentVersionMajor() { return COMPONENT_VERSION_MAJOR; }

    @Override
    protected int getComponentVersionMinor() { return COMPONENT_VERSION_MINOR; }

    @Override
    protected int getModuleVersionBuild() { return MODULE_VERSION_BUILD; }

    @Override
    protected int getModuleVersionRevision() { return MODULE_VERSION_REVISION; }

    /**
     * Applies the caller's properties to a bag built from the descriptors, validates Mac, and
     * opens the SDK device. If initialization returns null, the SDK's connection error name is
     * thrown as a QuataNexException. Caught failures are logged and passed to check.
     */
    @Override
    public NDMDevice connectToDevice(NPropertyBag parameters, Pointer pParam) throws Exception {
        String mac = null;
        String id = null;
        String displayName = null;
        NDMQuataNexDevice device = null;
        boolean freeDevice = true;
        
        NParameterBag parameterBag = new NParameterBag(getConnectToDeviceParameters());
        parameterBag.apply(parameters, true);
        try {
        	mac = (String) parameterBag.get("Mac");
            id = (String) parameterBag.get("Id");
            displayName = (String) parameterBag.get("DisplayName");
            if (mac == null || mac.isEmpty()) {
                throw new IllegalArgumentException("mac is not specified in the parameters");
            }
            device = new NDMQuataNexDevice();
            device.mac = mac;
            device.id = id;
            device.displayName = displayName;
            device.pConnectParam = pParam;
            BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	        // Bluetooth discovery is cancelled before the connection is made, as Android advises,
	        // because a running discovery slows connections.
	        mAdapter.cancelDiscovery();
	        // The SDK is initialized with the remote device's name, which is looked up from the
	        // MAC, and not with the MAC itself.
	        device.device = SmufsBTDevice.initialize(mAdapter.getRemoteDevice(mac).getName(), null, null);
          	if(device.device != null)
          	{
          		// Clearing freeDevice keeps the finally block from releasing a device that
          		// connected.
          		freeDevice = false;
          		ndmQuataNexDevices.add(device);
          		addDevice(device);
          	}
          	else
          	{
          		throw new QuataNexException(SmufsBTDevice.getConnectionError().name());
          	}
        } catch (IllegalArgumentException ex) {
        	Log.e(TAG, ex.getMessage(), ex);
            check(ex);
		} catch (QuataNexException ex) {
			Log.e(TAG, ex.getMessage(), ex);
            check(ex);
		} finally {
            // The device is freed after any failure that follows its creation, including
            // exceptions outside the two caught types, which still propagate.
            if (freeDevice && device != null) {
                free(device);
            }
        }
        return device;
    }

    @Override
    public NParameterDescriptor[] getConnectToDeviceParameters() {
        List<NParameterDescriptor> parameters = getConnectToDeviceParametersInternal();
        return parameters.toArray(new NParameterDescriptor[parameters.size()]);
    }
	
    @Override
    public void cancelBiometricDevice(Pointer pDevice, Pointer pParam) {
        // fromHandle maps the native device pointer back to its Java device object.
        NDMQuataNexDevice device = (NDMQuataNexDevice) NDMQuataNexDevice.fromHandle(pDevice, NDMQuataNexDevice.class);
        cancel(device, pParam);
    }

    @Override
    public void disconnectFromDevice(Pointer pDevice, Pointer pParam) {
        NDMQuataNexDevice device = (NDMQuataNexDevice) NDMQuataNexDevice.fromHandle(pDevice, NDMQuataNexDevice.class);
        if (device != null) {
            // Only the pointer given at connect time may disconnect; any other pointer throws.
            if (!pParam.equals(device.pConnectParam)) {
                throw new IllegalArgumentException("Can not disconnect from the specified device");
            }
            // The device is reported lost and deregistered first, then removed from the local list
            // and freed; free cancels any capture and powers the sensor down.
            loseDevice(device);
            removeDevice(device);
            ndmQuataNexDevices.remove(device);
            free(device);
        }
    }
    
	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice) {
		return EnumSet.of(NBiometricType.FINGER);
	}

	@Override
	public boolean isConnectToDeviceSupported() {
		return true;
	}

	@Override
    public EnumSet<NDeviceType> getSupportedDeviceTypes() {
        return EnumSet.of(NDeviceType.FINGER_SCANNER);
    }
	
	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}
	
    @Override
    public String getDeviceId(Pointer pDevice) {
    	NDMQuataNexDevice device = (NDMQuataNexDevice) NDMQuataNexDevice.fromHandle(pDevice, NDMQuataNexDevice.class);
        // With a null id this yields "Quatanex " with a trailing space; the display name below
        // behaves the same.
        return String.format("%s %s", NDM_QUATANEX_MAKE, device.id == null ? "" : device.id);
    }

    @Override
    public String getDeviceDisplayName(Pointer pDevice) {
    	NDMQuataNexDevice device = (NDMQuataNexDevice) NDMQuataNexDevice.fromHandle(pDevice, NDMQuataNexDevice.class);
        return String.format("%s %s", NDM_QUATANEX_MAKE, device.displayName == null ? "" : device.displayName);
    }
    
    @Override
    public String getDeviceMake(Pointer pDevice) {
        return NDM_QUATANEX_MAKE;
    }
    
	/**
	 * Only automatic capture is supported, and a second capture on a busy device is rejected. On
	 * OK the captured image is written to hArImages[0]; otherwise null is written there.
	 */
	@Override
	public NBiometricStatus captureFScanner(Pointer hDevice, 
            						    	NObject hCaptureOptions, 
            						    	NFImpressionType impressionType, 
            						    	NFPosition position, 
            						    	NFPosition[] missingFingerPositions,
            						    	boolean automatic, 
            						    	int timeoutMs, 
            						    	NFAttributes[] hArAttributes, 
            						    	NImage[] hArImages,
            						    	int hArImagesLength, 
            						    	NDMInterfaceV1.FScannerPreview FScannerPreview, 
            						    	Pointer hParam)
	{

		NDMQuataNexDevice device = (NDMQuataNexDevice) NDMQuataNexDevice.fromHandle(hDevice, NDMQuataNexDevice.class);
		//preview
		NBiometricStatus status = NBiometricStatus.NONE;
		//current image
		NImage image = null;
		boolean disconnectFromDevice = false;
		boolean propDetectObjectsCleared = false;
		long captureStart = System.currentTimeMillis();
		
		if(!automatic)
		{
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");
		}
		else if(device.isCapturing)
		{
			throw new IllegalStateException("Scanner is already capturing");
		}
		
		synchronized (device.captureEvent) 
		{
			// The caller's capture options have this property set to false before each capture.
			hCaptureOptions.setProperty("Fingers.CheckDetectObjectsCleared", propDetectObjectsCleared);
		
			try 
			{
				device.isCapturing = true;
				// Storing hParam lets cancel and free recognise this capture.
				device.pCaptureParam = hParam;

				//warm up scanner
				warmUpScanner(device);
				
				//"no finger" preview

				int widthParm = 256;
				// The blank preview is 256 × 360 8-bit grayscale with 256 bytes per row (92,160
				// bytes), filled with 0xFF.
				int heightParm = 360;
				byte[] buf = new byte[widthParm*heightParm];
				Arrays.fill(buf, (byte)0xFF);			
				image = NImage.fromData(NPixelFormat.GRAYSCALE_8U, widthParm, heightParm, widthParm, widthParm, ByteBuffer.wrap(buf));
				// The status returned here is overwritten at the start of the loop, so this first
				// preview cannot end the capture.
				status = FScannerPreview.preview(device, hCaptureOptions, image, status, hParam);

				do 
				{
					// Once cancelled, the iteration skips the scan and the preview and goes
					// straight to the loop test with CANCELED.
					if(device.cancelCapturing)
					{
						status = NBiometricStatus.CANCELED;
						continue;
					}
					else
						status = NBiometricStatus.OBJECT_NOT_FOUND;

				    // Each scan waits at most 2000 ms; once timeoutMs (when not negative) has passed
				    // without a finger, the capture ends with TIMEOUT.
				    FingerImage img = device.device.getFingerScan(false, FINGER_SCAN_TIMEOUT, null); 
				    // A captured image replaces the previous preview image, which is disposed; the
				    // preview callback below can still change the OK status.
				    if(img.capture_Status == FingerImage.ImageCaptureStatus.IMAGE_CAPTURED){
				    	status = NBiometricStatus.OK;
				    	NImage previous = image;
				    	image = NImage.fromBitmap(img.getBitmapImage());
				    	previous.dispose();
				    }
				    else if (img.capture_Status == FingerImage.ImageCaptureStatus.FINGERIMAGE_TIMEDOUT){
				    	// repeat, until the caller's timeout
				    	if (timeoutMs >= 0 && System.currentTimeMillis() - captureStart >= timeoutMs)
				    		status = NBiometricStatus.TIMEOUT;
				    }
				    else{
				    	// Any other SDK status aborts the loop; the catch block below reports it.
				    	throw new QuataNexException(img.capture_Status.name());
				    }
					
				    // The callback's returned status decides whether the loop continues.
				    status = FScannerPreview.preview(device, hCaptureOptions, image, status, hParam);
				} while (!status.isFinal());
			} 
			catch (QuataNexException ex) 
			{
				Log.e(TAG, ex.getMessage(), ex);
				// After an SDK error the status is still OBJECT_NOT_FOUND, so the finally block
				// disposes the image.
				check(ex);
			} finally {
	
				// The image is handed back only on OK, and disposed otherwise; the extra reference
				// keeps its handle alive for the caller reading hArImages[0].
				if (status != NBiometricStatus.OK) 
				{
					if (image != null)
						image.dispose();
					image = null;
				}
				else
					NObject.ref(image.getHandle());
				// Element 0 is always written, so the caller must supply an array with at least
				// one element.
				hArImages[0] = image;
				
				if(disconnectFromDevice)
					device.device.CloseSensorPower();
	
				
				// The flag is cleared while the lock is still held.
				device.isCapturing = false;
			}
		}
		
		return status;
	
	}
	
}
