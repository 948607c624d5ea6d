/*
 * Carries extra assessment statistics as plain public fields: word and phone counts, per-minute
 * and per-second rates, and confidence averages. It can travel between Android components as a
 * Parcelable or be Java-serialized. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.cylazo.stt.EduEng;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AssessmentExtraResult implements Serializable, Parcelable {

	public int cnt_words;
	public int cnt_words_correct;
	public float wpm;
	public float wcpm;
	public float wpm_ref;
	public int cnt_phones;
	public int cnt_phones_correct;
	public float wpsec;
	public float wcpsec;
	public float wpsec_ref;
	public float confavg;
	public float conftimeavg;
	
	
	private static final long serialVersionUID = 3424216241015822146L;
	/**
	 * Android uses this factory to rebuild instances and arrays when reading them from a Parcel.
	 */
	public static final Parcelable.Creator<AssessmentExtraResult> CREATOR = new Parcelable.Creator<AssessmentExtraResult>() {
        public AssessmentExtraResult createFromParcel(Parcel pc) {
            return new AssessmentExtraResult(pc);
        }

        public AssessmentExtraResult[] newArray(int size) {
            return new AssessmentExtraResult[size];
        }
    };
    
    /**
     * Leaves every field at zero, so the engine API can create an empty object for native code to
     * fill in.
     */
    public AssessmentExtraResult(){}
    
    /**
     * Reads fields strictly in the order writeToParcel writes them. Any field added to one method
     * must go at the same position in the other, or all later values are misread.
     */
    protected AssessmentExtraResult(Parcel in) {
    	cnt_words = in.readInt();
    	cnt_words_correct = in.readInt();
    	wpm = in.readFloat();	
    	wcpm = in.readFloat();	
    	wpm_ref = in.readFloat();
    	cnt_phones = in.readInt();
    	cnt_phones_correct = in.readInt();
    	wpsec = in.readFloat();
    	wcpsec = in.readFloat();
    	wpsec_ref = in.readFloat();
    	confavg = in.readFloat();
    	conftimeavg = in.readFloat();

    }

	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * Builds one "name : value" line per field, for logging.
	 */
	public String toString() {
		String str = "Assessment Extra Result\n";
		str += "cnt_words : " + cnt_words + "\n";
		str += "cnt_words_correct : " + cnt_words_correct + "\n";
		str += "wpm : " + wpm + "\n";	
		str += "wcpm : " + wcpm + "\n";	
		str += "wpm_ref : " + wpm_ref + "\n";
		str += "cnt_phones : " + cnt_phones + "\n";
		str += "cnt_phones_correct : " + cnt_phones_correct + "\n";
		str += "wpsec : " + wpsec + "\n";
		str += "wcpsec : " + wcpsec + "\n";
		str += "wpsec_ref : " + wpsec_ref + "\n";
		str += "confavg : " + confavg + "\n";
		str += "conftimeavg : " + conftimeavg + "\n";
    	return str;
	}
	/**
	 * Mixes int and float writes. Reordering them would break the Parcel constructor, which reads
	 * positionally.
	 */
	@Override
	public void writeToParcel(Parcel pc, int flags) {
		pc.writeInt(cnt_words);
		pc.writeInt(cnt_words_correct);
		pc.writeFloat(wpm);
		pc.writeFloat(wcpm);
		pc.writeFloat(wpm_ref);
		pc.writeInt(cnt_phones);
		pc.writeInt(cnt_phones_correct);
		pc.writeFloat(wpsec);
		pc.writeFloat(wcpsec);
		pc.writeFloat(wpsec_ref);
		pc.writeFloat(confavg);
		pc.writeFloat(conftimeavg);
	}
}
