/*
 * Stand-in for the host biometric SDK that loads this plug-in (not part of this project): only the
 * members that the plug-in and the example call.
 */
package com.pelnenor.devices.impl;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;

public interface NDMInterfaceV1 {
	/**
	 * The host's view of a running capture: shown each frame, it returns the status to go on with.
	 */
	interface FScannerPreview {
		NBiometricStatus preview(NDMDevice device, NObject options, NImage image, NBiometricStatus status, Pointer param);
	}
}
