/*
 * Unchecked exception extending AndroidRuntimeException that carries a public final int errorCode;
 * every constructor sets it, optionally alongside a message or a cause, and getErrorCode returns
 * it.
 */
package com.cylazo.stt.Exception;

import android.util.AndroidRuntimeException;

public class DioSDKRemoteServiceFailedException extends AndroidRuntimeException {
	
	private static final long serialVersionUID = -1919186246936613720L;

	public final int errorCode;

	public DioSDKRemoteServiceFailedException(int errCode) {
		errorCode = errCode;
	}

	public DioSDKRemoteServiceFailedException(int errCode, Exception e) {
		super(e);
		errorCode = errCode;
	}

	public DioSDKRemoteServiceFailedException(int errCode, String reason) {
		super(reason);
		errorCode = errCode;
	}
	public int getErrorCode(){
		return errorCode;
	}
}
