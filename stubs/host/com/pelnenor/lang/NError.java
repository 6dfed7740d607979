/*
 * Stand-in for the host biometric SDK that loads this plug-in (not part of this project): only the
 * members that the plug-in and the example call.
 */
package com.pelnenor.lang;

/**
 * The last error of each thread, kept until NResult.check hands it on.
 */
public final class NError {
	private static final ThreadLocal<Throwable> last = new ThreadLocal<Throwable>();

	private NError() {
	}

	public static int setLast(Throwable error) {
		last.set(error);
		return NResult.FAILED;
	}

	static Throwable takeLast() {
		Throwable error = last.get();
		last.remove();
		return error;
	}
}
