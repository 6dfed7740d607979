/*
 * Stand-in for the host biometric SDK that loads this plug-in (not part of this project): only the
 * members that the plug-in and the example call.
 */
package com.pelnenor.lang;

import java.util.EnumSet;

/**
 * The host's type of a value, made from a Java class.
 */
public final class NType extends NObject {
	private final Class<?> valueClass;

	private NType(Class<?> valueClass) {
		this.valueClass = valueClass;
	}

	/**
	 * isArray asks for the array type of cls, which this stand-in does not keep apart.
	 */
	public static NType toNativeType(Class<?> cls, EnumSet<NAttribute> attributes, boolean isArray) {
		if (cls == null) throw new NullPointerException("cls");
		return new NType(cls);
	}

	public Class<?> getValueClass() {
		return valueClass;
	}
}
