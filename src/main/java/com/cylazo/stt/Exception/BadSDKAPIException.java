/*
 * Unchecked exception, through AndroidRuntimeException, built from either a message or a wrapped
 * exception.
 */
package com.cylazo.stt.Exception;

import android.util.AndroidRuntimeException;

public class BadSDKAPIException extends AndroidRuntimeException 
{

	private static final long serialVersionUID = 3087921795382396173L;

	public BadSDKAPIException(Exception e) {
		super(e);
	}

	public BadSDKAPIException(String reason) {
		super(reason);
	}

}
