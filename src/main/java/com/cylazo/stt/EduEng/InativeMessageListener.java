/*
 * Single-method callback contract: processEntry takes a message code, two longs, an int and an
 * object, and returns an int.
 */
package com.cylazo.stt.EduEng;

public interface InativeMessageListener {

	int processEntry(int nMsg, long nParam1, long nParam2, int nParam3, Object objParam);

}
