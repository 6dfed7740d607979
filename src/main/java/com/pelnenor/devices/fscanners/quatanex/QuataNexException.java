/*
 * Wraps a scanner SDK status or connection error name; getMessage puts a fixed text before it.
 */
package com.pelnenor.devices.fscanners.quatanex;

public class QuataNexException extends Exception
{
	private static final long serialVersionUID = 1L;
	private String mMessage;

	QuataNexException(String message)
	{
		mMessage = message;
	}
	
	@Override
	public String getMessage() {
		return String.format("QuataNex error occured %s", mMessage);
	}
}
