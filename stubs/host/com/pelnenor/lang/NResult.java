/*
 * Stand-in for the host biometric SDK that loads this plug-in (not part of this project): only the
 * members that the plug-in and the example call.
 */
package com.pelnenor.lang;

public final class NResult {
	public static final int FAILED = -1;

	private NResult() {
	}

	/**
	 * A negative result throws the error recorded by NError.setLast back to the caller.
	 */
	public static int check(int result) {
		if (result >= 0) return result;
		Throwable error = NError.takeLast();
		if (error instanceof RuntimeException) throw (RuntimeException) error;
		if (error instanceof Error) throw (Error) error;
		if (error == null) throw new IllegalStateException("operation failed with result " + result);
		throw new RuntimeException(error.getMessage(), error);
	}
}
