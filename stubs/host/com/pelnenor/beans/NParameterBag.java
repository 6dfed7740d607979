/*
 * Stand-in for the host biometric SDK that loads this plug-in (not part of this project): only the
 * members that the plug-in and the example call.
 */
package com.pelnenor.beans;

import com.pelnenor.util.NPropertyBag;

import java.util.HashMap;
import java.util.Map;

/**
 * The values of described parameters, taken from a property bag.
 */
public final class NParameterBag {
	private final Map<String, NParameterDescriptor> descriptors = new HashMap<String, NParameterDescriptor>();
	private final Map<String, Object> values = new HashMap<String, Object>();

	public NParameterBag(NParameterDescriptor[] descriptors) {
		for (NParameterDescriptor descriptor : descriptors)
			this.descriptors.put(descriptor.getName(), descriptor);
	}

	/**
	 * Takes the bag's value of each described name; a name that nothing describes is refused
	 * unless ignoreUnknown is set.
	 */
	public void apply(NPropertyBag properties, boolean ignoreUnknown) {
		for (String name : properties.getNames()) {
			NParameterDescriptor descriptor = descriptors.get(name);
			if (descriptor == null) {
				if (ignoreUnknown) continue;
				throw new IllegalArgumentException("unknown parameter " + name);
			}
			values.put(name, descriptor.getType().cast(properties.get(name)));
		}
	}

	public Object get(String name) {
		NParameterDescriptor descriptor = descriptors.get(name);
		if (descriptor == null) throw new IllegalArgumentException("unknown parameter " + name);
		return values.containsKey(name) ? values.get(name) : descriptor.getDefaultValue();
	}
}
