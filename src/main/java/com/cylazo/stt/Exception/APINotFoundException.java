/*
 * Checked exception with no error code; its constructors only pass a message, a cause, or both on
 * to Exception.
 */
package com.cylazo.stt.Exception;

public class APINotFoundException extends Exception {

	private static final long serialVersionUID = -4716952609216933318L;

	public APINotFoundException() {
		super();
	}

	public APINotFoundException(Exception e) {
		super(e);
	}

	public APINotFoundException(String reason) {
		super(reason);
	}

	public APINotFoundException(String reason, Throwable throwable) {
		super(reason, throwable);
	}
}
