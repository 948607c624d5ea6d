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
	 * A word position is looked up by word index first, then start (0) or end (1).
	 */
	int getWordPosition(int nWordIndex, int nPosIndex);
	int getWordScore(int index);
	int getWordStressScore(int nIndex);
	String getWord4Display(int nIndex);
}
