/*
 * Checked exception that carries an int errorCode for when the native API cannot be used; two
 * constants supply codes for a library that failed to load and for an initialization error.
 */
package com.cylazo.stt.Exception;

public class APIISNotAvailableException extends Exception {
	public static final int JNILIBRARY_IS_NOT_LOADED = -100;
	public static final int JNILIBRARY_INI_ERROR = -1000;
	private static final long serialVersionUID = 2182491608372231254L;
	
	
	/**
	 * Public and final, so callers can read it directly or through getErrorCode.
	 */
	public final int errorCode;

	public APIISNotAvailableException(int errCode) {
		errorCode = errCode;
	}

	public APIISNotAvailableException(int errCode, Exception e) {
		super(e);
		errorCode = errCode;
	}

	public APIISNotAvailableException(int errCode, String reason) {
		super(reason);
		errorCode = errCode;
	}

	public APIISNotAvailableException(int errCode, String reason, Throwable throwable) {
		super(reason, throwable);
		errorCode = errCode;
	}
	public int getErrorCode(){
		return errorCode;
	}
}
