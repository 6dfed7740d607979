/*
 * Stand-in for the host biometric SDK that loads this plug-in (not part of this project): only the
 * members that the plug-in and the example call.
 */
package com.pelnenor.beans;

import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NValue;

import java.util.EnumSet;
import java.util.Map;

/**
 * A descriptor built from host types and values; the value is copied out, so the caller may
 * dispose them. Range, standard values and format are not kept by this stand-in.
 */
public class NCustomParameterDescriptor extends NParameterDescriptor {
	public NCustomParameterDescriptor(String name, NType type, EnumSet<NAttribute> attributes, String description,
			NValue defaultValue, NValue minValue, NValue maxValue, Map.Entry<String, Object>[] standardValues, String format) {
		super(name, type.getValueClass(), attributes, defaultValue == null ? null : defaultValue.getValue());
	}
}
