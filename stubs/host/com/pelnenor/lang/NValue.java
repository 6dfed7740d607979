/*
 * Stand-in for the host biometric SDK that loads this plug-in (not part of this project): only the
 * members that the plug-in and the example call.
 */
package com.pelnenor.lang;

import java.util.EnumSet;

/**
 * A host value of a given class; null stands for no value.
 */
public final class NValue extends NObject {
	private final Object value;

	private NValue(Object value) {
		this.value = value;
	}

	public static NValue fromClass(Class<?> cls, Object value, EnumSet<NAttribute> attributes) {
		if (cls == null) throw new NullPointerException("cls");
		return new NValue(cls.isPrimitive() ? value : cls.cast(value));
	}

	public Object getValue() {
		return value;
	}
}
