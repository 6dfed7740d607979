/*
 * Stand-in for the host biometric SDK that loads this plug-in (not part of this project): only the
 * members that the plug-in and the example call.
 */
package com.pelnenor.biometrics;

import com.pelnenor.lang.NObject;

public final class NFAttributes extends NObject {
}
