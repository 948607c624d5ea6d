package com.cylazo.stt.EduEng;

/**
 * Single entry point taking four numeric arguments and one object, returning an int.
 */
public interface InativeMessageListener {

	int processEntry(int nArgs1, long nArgs2, long nArgs3, int nArgs4, Object objArgs);

}
