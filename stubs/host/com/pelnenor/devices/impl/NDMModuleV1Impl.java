/*
 * Stand-in for the host biometric SDK that loads this plug-in (not part of this project): only the
 * members that the plug-in and the example call.
 */
package com.pelnenor.devices.impl;

import com.pelnenor.beans.NParameterDescriptor;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Base of a device-manager module: the host plugs and unplugs it, keeps the list of its devices,
 * and calls the device methods with the devices' handles.
 */
public abstract class NDMModuleV1Impl {
	private final List<NDMDevice> devices = new ArrayList<NDMDevice>();
	private NModule module;

	public synchronized NModule getModule() {
		if (module == null)
			module = new NModule(getModuleName(), getPluginName(), getPluginComponentCategory(), getModuleCopyrightYears(),
					getComponentVersionMajor(), getComponentVersionMinor(), getModuleVersionBuild(), getModuleVersionRevision(), this);
		return module;
	}

	public final void plug(String directory) {
		plugInternal(directory);
	}

	public final void unplug() {
		unplugInternal();
		synchronized (devices) {
			devices.clear();
		}
	}

	/**
	 * The devices that the host sees now.
	 */
	public List<NDMDevice> getDevices() {
		synchronized (devices) {
			return new ArrayList<NDMDevice>(devices);
		}
	}

	protected void updateDeviceList() {
		List<NDMDevice> current = updateDeviceListInternal();
		synchronized (devices) {
			devices.clear();
			if (current != null) devices.addAll(current);
		}
	}

	protected void addDevice(NDMDevice device) {
		synchronized (devices) {
			if (!devices.contains(device)) devices.add(device);
		}
	}

	/**
	 * The device is gone from the host's view, though the module may still hold it.
	 */
	protected void loseDevice(NDMDevice device) {
		synchronized (devices) {
			devices.remove(device);
		}
	}

	protected void removeDevice(NDMDevice device) {
		loseDevice(device);
	}

	protected abstract void plugInternal(String directory);

	protected abstract void unplugInternal();

	protected abstract void free(NDMDevice device);

	protected abstract List<NDMDevice> updateDeviceListInternal();

	protected abstract String getPluginComponentCategory();

	protected abstract String getPluginName();

	protected abstract String getModuleName();

	protected abstract String getModuleCopyrightYears();

	protected abstract int getComponentVersionMajor();

	protected abstract int getComponentVersionMinor();

	protected abstract int getModuleVersionBuild();

	protected abstract int getModuleVersionRevision();

	public abstract NDMDevice connectToDevice(NPropertyBag parameters, Pointer pParam) throws Exception;

	public abstract NParameterDescriptor[] getConnectToDeviceParameters();

	public abstract void cancelBiometricDevice(Pointer pDevice, Pointer pParam);

	public abstract void disconnectFromDevice(Pointer pDevice, Pointer pParam);

	public abstract EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice);

	public abstract boolean isConnectToDeviceSupported();

	public abstract EnumSet<NDeviceType> getSupportedDeviceTypes();

	public abstract EnumSet<NDeviceType> getDeviceType(Pointer pDevice);

	public abstract String getDeviceId(Pointer pDevice);

	public abstract String getDeviceDisplayName(Pointer pDevice);

	public abstract String getDeviceMake(Pointer pDevice);

	public abstract NBiometricStatus captureFScanner(Pointer hDevice, NObject hCaptureOptions, NFImpressionType impressionType,
			NFPosition position, NFPosition[] missingFingerPositions, boolean automatic, int timeoutMs, NFAttributes[] hArAttributes,
			NImage[] hArImages, int hArImagesLength, NDMInterfaceV1.FScannerPreview preview, Pointer hParam);
}
