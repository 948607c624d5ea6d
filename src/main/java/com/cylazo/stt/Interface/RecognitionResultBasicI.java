package com.cylazo.stt.Interface;

/**
 * This is basic set for ResultInfo of Recognition Result.
 *
 */
public interface RecognitionResultBasicI {

}
