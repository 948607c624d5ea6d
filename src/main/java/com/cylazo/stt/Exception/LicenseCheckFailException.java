/*
 * Checked exception whose int code is set by each of its four constructors, alongside an optional
 * message, cause, or both; code is package-private, so callers outside the package read it only
 * through getErrorCode.
 */
package com.cylazo.stt.Exception;

/**
 * Exception for a failed license check.<br>
 * Carries an error code describing the problem.
 *
 */
public class LicenseCheckFailException extends Exception {

	private static final long serialVersionUID = -8206483586600522786L;
	
	final int code;

	public LicenseCheckFailException(int errCode) {
		code = errCode;
	}

	public LicenseCheckFailException(int errCode, Exception e) {
		super(e);
		code = errCode;
	}

	public LicenseCheckFailException(int errCode, String reason) {
		super(reason);
		code = errCode;
	}

	public LicenseCheckFailException(int errCode, String reason, Throwable throwable) {
		super(reason, throwable);
		code = errCode;
	}
	public int getErrorCode(){
		return code;
	}
}
