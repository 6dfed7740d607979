/*
 * Stand-in for the host biometric SDK that loads this plug-in (not part of this project): only the
 * members that the plug-in and the example call.
 */
package com.pelnenor.biometrics;

public enum NBiometricStatus {
	NONE(false),
	OK(true),
	CANCELED(true),
	TIMEOUT(true),
	OBJECT_NOT_FOUND(false);

	private final boolean isFinal;

	NBiometricStatus(boolean isFinal) {
		this.isFinal = isFinal;
	}

	/**
	 * A final status ends a capture; NONE and OBJECT_NOT_FOUND let it go on.
	 */
	public boolean isFinal() {
		return isFinal;
	}
}
