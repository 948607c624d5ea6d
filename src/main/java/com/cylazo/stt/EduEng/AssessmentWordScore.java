/*
 * Holds the score details for one spoken word: four component scores, flags for spoken and
 * low-loudness, stress, position arrays and a phoneme string. It is marshalled field by field,
 * with the Parcel constructor mirroring writeToParcel.
 */
package com.cylazo.stt.EduEng;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class AssessmentWordScore implements Serializable, Parcelable {

	public int timing;
	public int intonation;
	public int loudness;
	public int pronunciation;
	public boolean bSmallLoudness;

	public int nStress;
	public boolean bSpoken;
	public int[] position;
	
	public int phoneme_cnt;
	public String phoneme;
	public int[] phoneme_position;
	
	private static final long serialVersionUID = -5688407621560507271L;
	public static final Parcelable.Creator<AssessmentWordScore> CREATOR = new Parcelable.Creator<AssessmentWordScore>() {
        public AssessmentWordScore createFromParcel(Parcel pc) {
            return new AssessmentWordScore(pc);
        }

        public AssessmentWordScore[] newArray(int size) {
            return new AssessmentWordScore[size];
        }
    };
    
    public AssessmentWordScore(){
    }
    
    protected AssessmentWordScore(Parcel in) {
    	timing = in.readInt();
    	intonation = in.readInt();
    	loudness = in.readInt();
    	pronunciation = in.readInt();
    	// Parcel has no boolean read here, so each boolean is stored as a byte, 1 or 0, and any
    	// nonzero byte reads back as true.
    	bSmallLoudness = in.readByte() != 0;
    	nStress = in.readInt();
    	bSpoken = in.readByte() != 0;
    	// createIntArray gives null when a null array was written, so both position arrays can
    	// round-trip as null.
    	position = in.createIntArray();
    	phoneme_cnt = in.readInt();
    	phoneme = in.readString();
    	phoneme_position = in.createIntArray();   
    }

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel pc, int flags) {
		pc.writeInt(timing);
		pc.writeInt(intonation);
		pc.writeInt(loudness);
		pc.writeInt(pronunciation);
		pc.writeByte((byte) (bSmallLoudness ? 1 : 0));
		pc.writeInt(nStress);
		pc.writeByte((byte) (bSpoken ? 1 : 0));
		pc.writeIntArray(position);
		pc.writeInt(phoneme_cnt);
		pc.writeString(phoneme);
		pc.writeIntArray(phoneme_position);
	}
}
