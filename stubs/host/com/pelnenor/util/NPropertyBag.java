/*
 * Stand-in for the host biometric SDK that loads this plug-in (not part of this project): only the
 * members that the plug-in and the example call.
 */
package com.pelnenor.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Named values that the host fills.
 */
public final class NPropertyBag {
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public NPropertyBag set(String name, Object value) {
		values.put(name, value);
		return this;
	}

	public Object get(String name) {
		return values.get(name);
	}

	public Set<String> getNames() {
		return Collections.unmodifiableSet(values.keySet());
	}
}
