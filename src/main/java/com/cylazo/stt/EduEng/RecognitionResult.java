/*
 * Holds the outcome of a recognition or assessment. This includes the input settings, the word
 * list with scores and start/end frame pairs, per-word phoneme data, stress, EPD and SNR values,
 * and words per minute. The word getters bounds-check their index and return null or -1, while the
 * phoneme and stress getters index the arrays directly. The object crosses process boundaries
 * through Parcelable, where the reading constructor must consume fields in exactly the order
 * writeToParcel writes them. loadingRefFromDB builds reference results from text and binary files
 * that share one path prefix, and checkData tells whether a result has consistent word, score and
 * position arrays.
 */
package com.cylazo.stt.EduEng;

import android.os.Parcel;
import android.os.Parcelable;

import com.cylazo.stt.Interface.RecognitionResultI;
import com.cylazo.stt.Interface.ResultInfo;
import com.cylazo.stt.common.ALOG;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

public class RecognitionResult implements ResultInfo,RecognitionResultI, Serializable, Parcelable{

	private static final long serialVersionUID = -9104245670811570950L;

	//인식 API에서 입력한 값
	public int		nInputLevel;			//사용자 보정 level값
	public int		nInputProfile;			//사용자 입력 음향 모델 지정값
	public int		nInputPauseThreshold;	//사용자 보정 pause threshold값
	public int		iTextForm;
	public String	szInputText;			//중요 단어 판별한 입력 text
	
	// 비교된 단어 총 개수 LRS와 다른 정보 LRS에서는 의미 없음
	public int result_cnt = 0;

	//@{ LRS 일때만 사용
	// 각 단어의 점수 split하여 얻은 단어의 개수와 같음
	public String[] result_string = null;
	// 정렬하여 얻은 각각의 점수 결과
	public int[] result_score = null;
	//@}
	
	public int total_score = 0;
	
	// split하여 얻은 단어 개수
	public int word_cnt = 0;
	// split하여 얻은 단어들
	public String[] word = null;
	// 각 단어 점수
	public int[] word_score = null;
	// 각 단어 당 시작점과 끝점 Frame Location에서 구해 온다
	public int[][] word_position = null;
	
	/**
	 * Each phoneme array is indexed first by word; phoneme_position_in_word rows are read in
	 * overlapping pairs by getPhonemePositionInWord.
	 */
	public String[] phoneme_in_word = null;
	public int[] phoneme_cnt_in_word = null;
	public int[][] phoneme_score_in_word = null;
	public int[][] phoneme_position_in_word = null;
	
	public int[] word_stress = null;
	
	public int bEPD = 0;
	public int[] EPD_position = null;
	
	public int nSNR = 0;
	
	public int EPD_sample_cnt = 0;
	
	public int wpm = 0;

	public RecognitionResult() {
	}

	/**
	 * True only for a non-null array and 0 <= index < length; for example, a length-3 array gives
	 * true for index 2 and false for 3 or -1.
	 */
	static boolean checkArrayNIndex(int[] array, int index)
	{
		if(array ==null)
		{
			return false;
		}
		if(index<0)
		{
			return false;
		}
		if(array.length>index)
		{
			return true;
		}		
		return false;		
	}
	/**
	 * Object[] overload, used both for String[] and for int[][] such as word_position, since each
	 * row is an Object.
	 */
	static boolean checkArrayNIndex(Object[] array, int index)
	{
		if(array ==null)
		{
			return false;
		}
		if(index<0)
		{
			return false;
		}
		if(array.length>index)
		{
			return true;
		}		
		return false;		
	}
	/**
	 * Accepts a result only when word, word_score and word_position are all non-null and the same
	 * length, and every position row holds exactly two values; word_cnt and the phoneme arrays are
	 * not consulted.
	 */
	public static boolean checkData(RecognitionResult ret)
	{
		if(ret==null)
		{
			return false;
		}
		if(ret.word == null)
		{
			return false;			
		}
		final int word_cnt_tmp = ret.word.length;
		
		if(ret.word_score == null) 
			return false;
		if(ret.word_position == null) 
			return false;
		
		if(ret.word_score.length != word_cnt_tmp) 
			return false;
		if(ret.word_position.length != word_cnt_tmp) 
			return false;
		
		
		for(int nPos=0;nPos<word_cnt_tmp;nPos++)
		{
			if(ret.word_position[nPos].length!=2) 
				return false;
		}		
		
		return true;
	}
	/**
	 * strDB is joined directly to each file name, so a directory prefix must end with a separator.
	 * ListA.dat, ListB.dat and location.dat are read line by line, one line per record. An
	 * IOException is caught, and the records built so far are returned, possibly none.
	 */
	public static ArrayList<RecognitionResult> loadingRefFromDB(String strDB)
	{
		ArrayList<RecognitionResult> refs = new ArrayList<RecognitionResult>();
    	ALOG.d("-- ");
    	 
		try 
		{
	    	byte[] header = new byte[3];
	    	// BigInteger("EFBBBF", 16).toByteArray() yields four bytes, with a leading 0x00 sign
	    	// byte because 0xEF has its high bit set; dropping index 0 leaves the three-byte UTF-8
	    	// byte order mark.
	    	byte[] bom = new BigInteger("EFBBBF", 16).toByteArray();
	    	ALOG.e(""+bom.length);
	    	byte[] bomData= Arrays.copyOfRange(bom, 1, bom.length);
	    	
	    	FileInputStream headerStream= new FileInputStream(new File(strDB+"ListA.dat"));

	    	// If the file holds fewer than three bytes, the rest of header stays zero and cannot
	    	// match the mark.
	    	headerStream.read(header);
	    	boolean is_utf8 = false;

	    	for(int i=0;i<bomData.length;i++)
	    	{
	    		ALOG.e(String.format("%02x", bomData[i]));
	    	}
	    	for(int i=0;i<header.length;i++)
	    	{
	    		ALOG.e(String.format("%02x", header[i]));
	    	}
	    	if(Arrays.equals(header, bomData))
	    	{
	    		ALOG.e("UTF-8 detected!!");
	    		is_utf8 = true;
	    	}
	    	headerStream.close();
			
			// InputStreamReader uses the platform default charset, UTF-8 on Android, so a leading
			// mark decodes to a single char that the first-record step skips.
			BufferedReader Buff_ListA = new BufferedReader(new InputStreamReader(new FileInputStream(new File(strDB+"ListA.dat"))));
			BufferedReader Buff_ListB = new BufferedReader(new InputStreamReader(new FileInputStream(new File(strDB+"ListB.dat"))));
			BufferedReader Buff_location = new BufferedReader(new InputStreamReader(new FileInputStream(new File(strDB+"location.dat"))));
		


	        DataInputStream dis_ene = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(strDB+"ene.dat"))));
	        DataInputStream dis_pit = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(strDB+"pit.dat"))));	        
	        DataInputStream dis_pos = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(strDB+"pos.dat"))));
	        
	        short frameCounts[] = new short[100];
	        //ListA가 몇줄인지 검사 하기 위한 변수
	        int    cnt = 0;
	        
	        
	        // pos.dat holds little-endian shorts but DataInputStream reads big-endian, hence
	        // reverseBytes: bytes 05 00 read as 0x0500 = 1280 and reverse to 5. Reading stops at
	        // the first value of zero or less, which is not counted, and at most 100 positive
	        // values fit in frameCounts.
	        while(cnt < frameCounts.length && dis_pos.available() > 0) 
	        {
	        	frameCounts[cnt] = Short.reverseBytes(dis_pos.readShort());
	            ALOG.d("lca["+cnt+"] : "+ frameCounts[cnt]);
	            
	            if(frameCounts[cnt] <= 0)
	            {                        	
	            	break;
	            }

	        	cnt++;
	        }

	        ALOG.d("-- lc : "+cnt);

        	// One token array per counted record, or null when location.dat runs out of lines.
        	// Tokens are split on single spaces, so consecutive spaces produce empty tokens that
        	// Integer.parseInt later rejects with an unchecked exception that leaves this method.
        	ArrayList<String[]> locations= new ArrayList<String[]>();
        	for(int i=0;i<cnt;i++)
        	{
        		String line = Buff_location.readLine();
        		String[] tokens= null;
        		
				if (line != null)
				{
					ALOG.d("nnStr "+ i + " " + line);
					line = line.trim();
					
					tokens =  line.split(" ");
					ALOG.d("nnspStr Len "+ i + ": " + tokens.length);
				}
				locations.add(i,tokens);
        	}
        	        	
			// The record count comes from pos.dat, not from ListA; the loop ends early once ListA
			// has no more lines.
			for(int i=0;i<cnt;i++)
			{
				RecognitionResult ref = new RecognitionResult();
				// The mark is skipped in both ListA and ListB when only ListA was checked, so both
				// files are expected to share one encoding.
				if(i==0&&is_utf8) 
				{
					char[] bom1= new char[1];
					Buff_ListA.read(bom1);
					Buff_ListB.read(bom1);
				}
		    	String str =  Buff_ListA.readLine();
		    	
				if (str != null)
				{
					ref.word = str.split(" ");				
				}
				else
				{
					// ListA has no line for this record or any later one
					break;
				}
				ALOG.d("-- "+ i + " : " + str);
				
	            ref.word_cnt = ref.word.length;

	            // Reading one ListB line per record keeps ListB in step with ListA; the line, with
	            // ';' appended, goes only to the log.
	            str =  Buff_ListB.readLine();
				if (str != null )
				{
					str = str+";";
					ALOG.e("listnam", "("+i+")" + str);
				}

				
				
   		    	String[] tokens= locations.get(i);
   		    	// Adjacent words share a boundary: word j spans tokens[j] to tokens[j+1], so n
   		    	// words need more than n tokens. With tokens "0 12 30" and two words, this gives
   		    	// {0,12} and {12,30}. With fewer tokens, word_position stays null and checkData
   		    	// rejects the record.
   		    	if(tokens != null&&tokens.length>ref.word_cnt)
   		    	{
					ref.word_position = new int[ref.word_cnt][2];
					for(int j= 0;j<ref.word_cnt;j++)
					{
						ALOG.e("----", j + "="+ tokens[j]);
						ref.word_position[j][0] = Integer.parseInt(tokens[j]);
						ref.word_position[j][1] = Integer.parseInt(tokens[j+1]);
						
	   				ALOG.d("word_position["+j+"]="+ref.word_position[j]);
					}
   		    	}

				// A record is added even when it has no positions, so the list can hold entries
				// that fail checkData.
				refs.add(ref);
			}
			dis_ene.close();
			dis_pit.close();
			dis_pos.close();
			Buff_ListA.close();
			Buff_ListB.close();
			Buff_location.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		ALOG.e("rf.size()","rf.size()=" + refs.size());		
		return refs;

	}
	/**
	 * Zero, because no file descriptors are written to the parcel.
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public int getEpdLen() {
		return EPD_sample_cnt;
	}

	@Override
	public int[] getEpdPos() {
		return EPD_position;
	}

	@Override
	public String getInputString() {
		return szInputText;
	}

	@Override
	public String getNormalizedString(){
		return getInputString();
	}
	/**
	 * Semicolons become spaces and the ends are trimmed: "hello;world;" gives "hello world".
	 * szInputText must be non-null.
	 */
	@Override
	public String getOriginalString()
	{
		String strSTT = getInputString() ;
		return strSTT.replace(';', ' ').trim();
	}
	
	/**
	 * Unlike getWord, this getter and the other phoneme getters have no bounds check, so the
	 * caller must pass a valid word index.
	 */
	@Override
	public int getPhonemeCountInWord(int nWordIndex) {
		return phoneme_cnt_in_word[nWordIndex];
	}

	@Override
	public String getPhonemeInWord(int nWordIndex) {
		return phoneme_in_word[nWordIndex];
	}

	/**
	 * Returns a copy of two values starting at nIndex, for example row {0,5,9} with nIndex 1 gives
	 * {5,9}; copyOfRange pads with 0 when nIndex+2 passes the row end.
	 */
	@Override
	public int[] getPhonemePositionInWord(int nWordIndex, int nIndex) {
		return Arrays.copyOfRange(phoneme_position_in_word[nWordIndex], nIndex, nIndex+2);
	}

	@Override
	public int getPhonemeScoreInWord(int nWordIndex, int nIndex) {
		return phoneme_score_in_word[nWordIndex][nIndex];
	}

	@Override
	public int getTotalScore() {
		return total_score;
	}

	@Override
	public String getWord(int nIndex) {
		if(!checkArrayNIndex(word, nIndex))
		{
			return null;
		}
		return word[nIndex];
	}

	@Override
	public String getWord4Display(int nIndex){
		return getWord(nIndex);
	}
	@Override
	public int getWordCount() {
		return word_cnt;
	}

	/**
	 * Returns -1 when either the word index or the pair index falls outside its array.
	 */
	@Override
	public int getWordPosition(int nWordIndex, int nPosIndex) {
		if(!checkArrayNIndex(word_position, nWordIndex))
		{
			return -1;
		}
		if(!checkArrayNIndex(word_position[nWordIndex], nPosIndex))
		{
			return -1;
		}
		return word_position[nWordIndex][nPosIndex];
	}
	/**
	 * The index is bounds-checked against word, not word_position, so word_position must be at
	 * least as long as word, which checkData requires.
	 */
	@Override
	public int[] getWordPosition(int nIndex)
	{
		if(!checkArrayNIndex(word, nIndex))
		{
			return null;
		}
		return word_position[nIndex];
	}
	/**
	 * -1 doubles as the invalid-index marker, so it must not be used as a real score.
	 */
	@Override
	public int getWordScore(int nIndex) {
		if(!checkArrayNIndex(word_score, nIndex))
		{
			return -1;
		}
		return word_score[nIndex];
	}

	@Override
	public int getWordStressScore(int nIndex) {
		return word_stress[nIndex];
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
	 * method requires the same change in the other.
	 */
	protected RecognitionResult(Parcel in)
	{
		nInputLevel = in.readInt();
		nInputProfile = in.readInt();
		nInputPauseThreshold = in.readInt();
		iTextForm = in.readInt();
		szInputText = in.readString();
		
		result_cnt = in.readInt();
		result_string = in.createStringArray();
		result_score = in.createIntArray();
		total_score = in.readInt();

		word = in.createStringArray();
		word_cnt = in.readInt();
		word_score = in.createIntArray();
		word_position = read2DintArray(in);

		phoneme_in_word = in.createStringArray();
		phoneme_cnt_in_word = in.createIntArray();
		phoneme_score_in_word = read2DintArray(in);
		phoneme_position_in_word = read2DintArray(in);
		
		bEPD = in.readInt();
		EPD_sample_cnt = in.readInt();
		nSNR = in.readInt();
		EPD_position = in.createIntArray();
		
		word_stress = in.createIntArray();
		
		wpm = in.readInt();
	}

	/**
	 * The row count comes first, then each row; a row written as null reads back as null through
	 * createIntArray.
	 */
	int[][] read2DintArray(Parcel p)
	{
		int len = p.readInt();
		int[][] ret = new int[len][];
		for(int i=0; i<len; i++)
		{
			ret[i] = p.createIntArray();
		}
		return ret;
	}
	/**
	 * Plain arrays may be null, but write2DintArray reads the array length, so word_position,
	 * phoneme_score_in_word and phoneme_position_in_word must be non-null before parceling.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(nInputLevel);
		dest.writeInt(nInputProfile);
		dest.writeInt(nInputPauseThreshold);
		dest.writeInt(iTextForm);
		dest.writeString(szInputText);
		
		dest.writeInt(result_cnt);
		dest.writeStringArray(result_string);
		dest.writeIntArray(result_score);
		dest.writeInt(total_score);
		
		dest.writeStringArray(word);
		dest.writeInt(word_cnt);
		dest.writeIntArray(word_score);
		write2DintArray(dest, word_position);
		
		dest.writeStringArray(phoneme_in_word);
		dest.writeIntArray(phoneme_cnt_in_word);
		write2DintArray(dest, phoneme_score_in_word);
		write2DintArray(dest, phoneme_position_in_word);
		
		dest.writeInt(bEPD);
		dest.writeInt(EPD_sample_cnt);
		dest.writeInt(nSNR);
		dest.writeIntArray(EPD_position);
		
		dest.writeIntArray(word_stress);
		
		dest.writeInt(wpm);
	}
	void write2DintArray(Parcel dest, int[][] a)
	{
		dest.writeInt(a.length);
		for(int i=0; i<a.length; i++)
		{
			dest.writeIntArray(a[i]);
		}
	}

	/**
	 * Parcelable requires this static CREATOR to rebuild instances through the Parcel constructor.
	 */
	public static final Parcelable.Creator<RecognitionResult> CREATOR = new Parcelable.Creator<RecognitionResult>()
  {
		@Override
		public RecognitionResult createFromParcel(Parcel in)
		{
			return new RecognitionResult(in);
		}

		@Override
		public RecognitionResult[] newArray(int size)
		{
			return new RecognitionResult[size];
		}
	  };
	/**
	 * One field per line, with null arrays shown as null; each word_position row is printed from
	 * its first two entries, so rows must hold at least two.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("result_cnt : ").append(result_cnt).append("\n");
		
		if(result_string == null) sb.append("result_string:null");
		else
		{
			sb.append("result_string[" + result_string.length + "] : {");				
			for(int i=0; i<result_string.length; i++)
				sb.append(result_string[i] + ",");
			
		sb.append("}");
		}	
		sb.append("\n");
		
		if(result_score == null)
			sb.append("result_score:null");
		else
		{
			sb.append("result_score[" + result_score.length + "] : {");
			for(int i=0; i<result_score.length; i++)
				sb.append(result_score[i] + ",");
			sb.append("}");
		}
		sb.append("\n");
		
		sb.append("total_score : ").append(total_score).append("\n");
		
		sb.append("word_cnt : ").append(word_cnt).append("\n");
		
		if(word == null) sb.append("word:null");
		else
		{
			sb.append("word[" + word.length + "] : {");			
			for(int i=0; i<word.length; i++)
				sb.append(word[i] + ",");
			sb.append("}");
		}
		sb.append("\n");

		if(word_score == null)
			sb.append("word_score:null");
		else
		{
			sb.append("word_score[" + word_score.length + "] : {");
			for(int i=0; i<word_score.length; i++)
				sb.append(word_score[i] + ",");
			sb.append("}");
		}
		sb.append("\n");

		if(word_position == null)
			sb.append("word_position:null");
		else
		{
			sb.append("word_position[" + word_position.length + "][2] : {");
			for(int i=0; i< word_position.length; i++)
				sb.append("{" + word_position[i][0] + "," + word_position[i][1] + "},");
			sb.append("}");
		}
		sb.append("\n");

		if(phoneme_in_word == null)
			sb.append("phoneme_in_word:null");
		else
		{
			sb.append("phoneme_in_word[" + phoneme_in_word.length + "] : {");
			for(int i=0; i<phoneme_in_word.length; i++)
				sb.append(phoneme_in_word[i] + ",");
			sb.append("}");
		}
		sb.append("\n");

		if(phoneme_cnt_in_word == null)
		sb.append("phoneme_cnt_in_word: null");
		else
		{
			sb.append("phoneme_cnt_in_word[" + phoneme_cnt_in_word.length + "] : {");
			for(int i=0; i<phoneme_cnt_in_word.length; i++)
				sb.append(phoneme_cnt_in_word[i] + ",");
			sb.append("}");
		}
		sb.append("\n");

		if(phoneme_score_in_word == null)
			sb.append("phoneme_score_in_word: null");
		else
		{
			sb.append("phoneme_score_in_word[" + phoneme_score_in_word.length + "] : {");
			for(int i=0; i<phoneme_score_in_word.length; i++)
			{
				sb.append("{");
				if(phoneme_score_in_word[i]==null)
					sb.append("null");
				else
				{
					for(int j=0; j<phoneme_score_in_word[i].length; j++)
						sb.append(phoneme_score_in_word[i][j] + ",");
				}
				sb.append("},");
			}
			sb.append("}");
		}
		sb.append("\n");

		if(phoneme_position_in_word == null)
			sb.append("phoneme_position_in_word: null");
		else
		{
			sb.append("phoneme_position_in_word[" + phoneme_position_in_word.length + "] : {");
			for(int i=0; i<phoneme_position_in_word.length; i++)
			{
				sb.append("{");
				if(phoneme_position_in_word[i]==null)
					sb.append("null");
				else
				{
					for(int j=0; j<phoneme_position_in_word[i].length; j++)
						sb.append(phoneme_position_in_word[i][j] + ",");
				}
				sb.append("},");
			}
			sb.append("}");
		}
		sb.append("\n");

		if(word_stress == null)
			sb.append("word_stress: null");
		else
		{
			sb.append("word_stress[" + word_stress.length + "] : {");
			for(int i=0; i<word_stress.length; i++)
				sb.append(word_stress[i] + ",");
			sb.append("}");
		}
		sb.append("\n");

		sb.append("bEPD : ").append(bEPD).append("\n");
		
		if(EPD_position == null)
			sb.append("EPD_position: null");
		else
		{
			sb.append("EPD_position[" + EPD_position.length + "] : {");
			for(int i=0; i<EPD_position.length; i++)
				sb.append(EPD_position[i] + ",");
			sb.append("}");
		}
		sb.append("\n");

		sb.append("EPD_sample_cnt : ").append(EPD_sample_cnt).append("\n");
		sb.append("nSNR : ").append(nSNR).append("\n");
		sb.append("wpm : ").append(wpm).append("\n");
		
		sb.append("nInputLevel : ").append(nInputLevel).append("\n");
		sb.append("nInputProfile : ").append(nInputProfile).append("\n");
		sb.append("nInputPauseThreshold : ").append(nInputPauseThreshold).append("\n");
		sb.append("iTextForm : ").append(iTextForm).append("\n");
		sb.append("szInputText : ").append(szInputText).append("\n");
		
		return sb.toString();
	}

}
