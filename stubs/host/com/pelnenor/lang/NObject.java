/*
 * Stand-in for the host biometric SDK that loads this plug-in (not part of this project): only the
 * members that the plug-in and the example call.
 */
package com.pelnenor.lang;

import com.sun.jna.Pointer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A host object reached through its handle; the handle finds the object again until the last
 * reference is disposed.
 */
public class NObject {
	private static final AtomicLong nextHandle = new AtomicLong(1);
	private static final Map<Pointer, NObject> objects = new ConcurrentHashMap<Pointer, NObject>();

	private final Pointer handle;
	private final Map<String, Object> properties = new HashMap<String, Object>();
	private int references = 1;

	public NObject() {
		handle = new Pointer(nextHandle.getAndIncrement());
		objects.put(handle, this);
	}

	public static <T extends NObject> T fromHandle(Pointer handle, Class<T> cls) {
		return handle == null ? null : cls.cast(objects.get(handle));
	}

	public static void ref(Pointer handle) {
		NObject object = objects.get(handle);
		if (object == null) throw new IllegalArgumentException("no object for the handle");
		synchronized (object) {
			object.references++;
		}
	}

	public final Pointer getHandle() {
		return handle;
	}

	public void dispose() {
		synchronized (this) {
			if (references == 0 || --references > 0) return;
		}
		objects.remove(handle);
	}

	public synchronized void setProperty(String name, Object value) {
		properties.put(name, value);
	}
}
