/*
 * Holds one assessment outcome: an overall score, five component scores and an optional array of
 * per-word scores. It moves between Android components as a Parcelable, with the word array
 * written as a nested Parcelable array, or it can be Java-serialized. The Parcel constructor reads
 * fields in the order writeToParcel writes them. toString walks the word array using word_cnt.
 */
package com.cylazo.stt.EduEng;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AssessmentResult implements Serializable, Parcelable {

	public int overall;
	public int prosody_score;
	public int pronunciation_score;
	public int timing_score;
	public int intonation_score;
	public int loudness_score;
	public int word_cnt;	
	public AssessmentWordScore[] pScore;
	
	
	private static final long serialVersionUID = 3424216241015822145L;
	public static final Parcelable.Creator<AssessmentResult> CREATOR = new Parcelable.Creator<AssessmentResult>() {
        public AssessmentResult createFromParcel(Parcel pc) {
            return new AssessmentResult(pc);
        }

        public AssessmentResult[] newArray(int size) {
            return new AssessmentResult[size];
        }
    };
    
    public AssessmentResult(){
    	overall = 0;
    	prosody_score = 0;
    	pronunciation_score = 0;
    	timing_score = 0;
    	intonation_score = 0;
    	loudness_score = 0;
    	word_cnt = 0;
    	pScore = null;
    	
    }
    
    /**
     * Resets every field first, so the word array is still null if reading returns early below.
     */
    protected AssessmentResult(Parcel in) {
    	overall = 0;
    	prosody_score = 0;
    	pronunciation_score = 0;
    	timing_score = 0;
    	intonation_score = 0;
    	loudness_score = 0;
    	word_cnt = 0;
    	pScore = null;
    	
    	overall = in.readInt();
    	prosody_score = in.readInt();
    	pronunciation_score = in.readInt();
    	timing_score = in.readInt();
    	intonation_score = in.readInt();
    	loudness_score = in.readInt();
    	word_cnt = in.readInt();			
    	// Passes the word-score class loader so the nested elements can be unmarshalled into
    	// AssessmentWordScore objects.
    	Parcelable[] scores = in.readParcelableArray(AssessmentWordScore.class.getClassLoader());
    	// a null score array is written as null and read back as null
    	if (scores == null) {
    		return;
    	}
    	// readParcelableArray gives back a Parcelable[], which cannot be cast as a whole. Each
    	// element is copied into a typed array and cast one at a time.
    	pScore = new AssessmentWordScore[scores.length];
		for (int j = 0; j < scores.length; j++) {
			pScore[j] = (AssessmentWordScore) scores[j];
		}
    }

	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * Prints the component scores, then one bracketed line per word.
	 */
	public String toString() {
		StringBuilder str = new StringBuilder();
		
		str.append("Assessment Result\n");
		str.append("overall : " + overall + "\n");
		str.append("prosody_score : " + prosody_score + "\n");
		str.append("pronunciation_score : " + pronunciation_score + "\n");
		str.append("timing_score : " + timing_score + "\n");
		str.append("intonation_score : " + intonation_score + "\n");
		str.append("loudness_score : " + loudness_score + "\n");
		
	
		// Loops up to word_cnt, not pScore.length. pScore must therefore hold at least word_cnt
		// entries whenever word_cnt is above zero; otherwise this throws.
		for(int i = 0; i < word_cnt; i++){
			str.append("[(t)" + pScore[i].timing + "]");
			str.append("[(i)" + pScore[i].intonation + "]");
			str.append("[(l)" + pScore[i].loudness + "]");
			str.append("[(p)" + pScore[i].pronunciation + "]");
			str.append("[(b)" + pScore[i].bSmallLoudness + "]");
			str.append("\n");
		}
    	return str.toString();
	}
	@Override
	public void writeToParcel(Parcel pc, int flags) {
		pc.writeInt(overall);
		pc.writeInt(prosody_score);
		pc.writeInt(pronunciation_score);
		pc.writeInt(timing_score);
		pc.writeInt(intonation_score);
		pc.writeInt(loudness_score);
		pc.writeInt(word_cnt);			
		// Writes the word array after the seven ints, matching the read order in the Parcel
		// constructor; a null array is allowed.
		pc.writeParcelableArray(pScore, flags);
	}
}
