/*
 * Stand-in for the host biometric SDK that loads this plug-in (not part of this project): only the
 * members that the plug-in and the example call.
 */
package com.pelnenor.lang;

import android.content.Context;
import android.content.pm.PackageManager;

public final class NCore {
	private static Context context;

	private NCore() {
	}

	public static synchronized void setContext(Context value) {
		context = value;
	}

	public static synchronized Context getContext() {
		return context;
	}

	/**
	 * Throws SecurityException unless the app of the current context holds the permission.
	 */
	public static void checkPermission(String permission) {
		if (getContext().checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
			throw new SecurityException(permission + " permission is required");
	}
}
