/*
 * Stand-in for the host biometric SDK that loads this plug-in (not part of this project): only the
 * members that the plug-in and the example call.
 */
package com.pelnenor.devices.impl;

import com.pelnenor.lang.NObject;

/**
 * A device that a module hands to the host.
 */
public class NDMDevice extends NObject {
}
