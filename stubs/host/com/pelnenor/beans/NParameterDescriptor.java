/*
 * Stand-in for the host biometric SDK that loads this plug-in (not part of this project): only the
 * members that the plug-in and the example call.
 */
package com.pelnenor.beans;

import com.pelnenor.lang.NAttribute;

import java.util.EnumSet;

public class NParameterDescriptor {
	private final String name;
	private final Class<?> type;
	private final EnumSet<NAttribute> attributes;
	private final Object defaultValue;

	public NParameterDescriptor(String name, Class<?> type, EnumSet<NAttribute> attributes, Object defaultValue) {
		if (name == null) throw new NullPointerException("name");
		this.name = name;
		this.type = type;
		this.attributes = EnumSet.copyOf(attributes);
		this.defaultValue = defaultValue;
	}

	public String getName() { return name; }

	public Class<?> getType() { return type; }

	public boolean isOptional() { return attributes.contains(NAttribute.OPTIONAL); }

	public Object getDefaultValue() { return defaultValue; }
}
