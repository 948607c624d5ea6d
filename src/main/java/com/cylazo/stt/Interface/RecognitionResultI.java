/*
 * Declares getters for a total score, original and normalized strings, and, by integer index,
 * words with their scores and position arrays, plus the phonemes within words with theirs.
 */
package com.cylazo.stt.Interface;

/**
 * This is Basic set of {@link RecognitionResultBasicI}.
 */
public interface RecognitionResultI extends RecognitionResultBasicI
{

	int getPhonemeCountInWord(int index);
	String getPhonemeInWord(int index);
	int[] getPhonemePositionInWord(int wordIndex, int index);
	int getPhonemeScoreInWord(int wordIndex, int index);
	int getTotalScore();
	String getWord(int index);
	int getWordCount();
	String getNormalizedString();
	String getOriginalString();
	int[] getWordPosition(int index);
	int getWordScore(int index);
 
}
