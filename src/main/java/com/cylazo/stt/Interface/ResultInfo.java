package com.cylazo.stt.Interface;

/**
 * Word-level result information.
 *
 */
public interface ResultInfo 
{
	String getInputString();
	String getWord(int index);
	int getWordCount();
	int[] getEpdPos();
	int getEpdLen();
	/**
	 * A word position is looked up by reference selector first, then word index.
	 */
	int getWordPosition(int nReference, int nIndex);
	int getWordScore(int index);
	int getWordStressScore(int nIndex);
	String getWord4Display(int nIndex);
}
