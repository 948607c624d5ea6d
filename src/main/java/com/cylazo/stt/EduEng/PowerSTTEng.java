/*
 * Wraps a native speech-recognition engine for English speaking practice and adds Java-side
 * scoring of a learner's attempt against prerecorded reference sentences. Most interface methods
 * pass straight through to the static native object, so the calls share one engine state. The two
 * result builders copy that engine's current partial results into a PowerSTTResult. LoadRef builds
 * the reference results from files in a directory. getReferenceScore then fills per-word duration,
 * energy and pitch scores on the user's result. To do so it normalizes and resamples contours with
 * the private helpers at the end.
 */
package com.cylazo.stt.EduEng;

import android.os.Handler;
import android.util.Log;

import com.cylazo.stt.PowerSTTEng.IPowerSTTEng;
import com.cylazo.stt.PowerSTTEng.PowerSTTResult;
import com.cylazo.stt.SDK.DioVersion;
import com.cylazo.stt.common.ALOG;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public final class PowerSTTEng implements IPowerSTTEng {
	/**
	 * Only a caller passing exactly this value to getNewInstance receives the engine object.
	 */
	private static long idCode = 356456874356351L;
	/**
	 * Returned unchanged by getVersionInfo.
	 */
	public static final DioVersion version = new DioVersion(2,0,0,6604,new Date(2016-1900,7-1,17),"PowerSTTEng");
	public int screenX;
	public int shiftVal;
	/**
	 * Holds whatever array pcmBufferCallback last received; null until that first call.
	 */
	public short[] oneframe = null;
	public int MAX_WORD = 100;

	@Override
	public int pcmBufferCallback(short[] framebuffer)
	{
		// Keeps the caller's array reference, not a copy, so later writes by the caller show
		// through this field.
		oneframe = framebuffer;
			return 0;
	}

	@Override
	public PowerSTTResult STT_GetResult()
	{
		PowerSTTResult result = new PowerSTTResult();


		// The GetResult call runs before any partial-result query, but its value is then replaced
		// by the partial count, and that count gates the rest.
		result.result = nativeDioSttEduENG.PowerSttEng.GetResult();

		result.result = nativeDioSttEduENG.PowerSttEng.GetPartialResultCount(0);
		// With no partial result there is nothing to read, so callers must handle null.
		if(result.result < 1)
			return null;

		// Every remaining field is read from the native engine's partial-result queries, selected
		// by the mode numbers passed in.
		result.SentenceString = nativeDioSttEduENG.PowerSttEng.GetPartialResultString(12, 0);

		result.wordcount = nativeDioSttEduENG.PowerSttEng.GetPartialResultCount(1);

		result.WordScore= nativeDioSttEduENG.PowerSttEng.GetPartialResultArray(9);

		result.SentenceScore = nativeDioSttEduENG.PowerSttEng.GetPartialResultArray(10)[0];
		result.WordPos = nativeDioSttEduENG.PowerSttEng.GetPartialResultArray(6);
		result.SentencePos = nativeDioSttEduENG.PowerSttEng.GetPartialResultArray(7);
		// Words per minute is the word count times 60000 over the sentence span; for example, 5
		// words over a span of 2000 gives 5*60000/2000 = 150.0.
		result.wpm	=	(float)(result.wordcount*1000*60)/(result.SentencePos[1] - result.SentencePos[0]);
		result.recTime4wpm= result.SentencePos[1] - result.SentencePos[0];
		result.WordString = new String[result.wordcount];
		// Reads one word string per index, so WordString has exactly wordcount entries.
		for(int lpw=0;lpw<result.wordcount;lpw++)
		{
			result.WordString[lpw] = nativeDioSttEduENG.PowerSttEng.GetPartialResultString(14,lpw);
		}
		result.pcmBuf= nativeDioSttEduENG.PowerSttEng.GetEPDPCM();
		// The sample count is rounded down to a multiple of 2048; for 5000 PCM samples, 5000 -
		// 5000%2048 = 5000 - 904 = 4096 samples go to GetPitch at 16000.
		result.pitchBuf= nativeDioSttEduENG.PowerSttEng.GetPitch(result.pcmBuf, 16000,result.pcmBuf.length - result.pcmBuf.length%2048);
		result.energyBuf= nativeDioSttEduENG.PowerSttEng.GetEnergy();
		return result;
	}

	@Override
	public  PowerSTTResult STT_ResultProc()
	{
		PowerSTTResult result = new PowerSTTResult();
		// Post-processing must return at least 1 before any result field is read; otherwise this
		// returns null.
		int ret = nativeDioSttEduENG.PowerSttEng.PostFrameProc(1);
		ALOG.e("STT_ResultProc  PostFrameProc ret=" + ret);
		if(ret < 1)
			return null;
		result.flag = nativeDioSttEduENG.PowerSttEng.GetPostFrameProcFlag();
		// The result code is derived from the flag just fetched, so the two calls must stay in
		// this order.
		result.result = nativeDioSttEduENG.PowerSttEng.GetResultCode(result.flag);
		result.SentenceString = nativeDioSttEduENG.PowerSttEng.GetPartialResultString(12, 0);

		result.wordcount = nativeDioSttEduENG.PowerSttEng.GetPartialResultCount(1);

		result.WordScore= nativeDioSttEduENG.PowerSttEng.GetPartialResultArray(9);
		result.SentenceScore = nativeDioSttEduENG.PowerSttEng.GetPartialResultArray(10)[0];
		result.WordPos = nativeDioSttEduENG.PowerSttEng.GetPartialResultArray(6);
		result.SentencePos = nativeDioSttEduENG.PowerSttEng.GetPartialResultArray(7);
		result.wpm	=	(float)(result.wordcount*1000*60)/(result.SentencePos[1] - result.SentencePos[0]);
		result.recTime4wpm= result.SentencePos[1] - result.SentencePos[0];
		result.WordString = new String[result.wordcount];
		for(int lpw=0;lpw<result.wordcount;lpw++)
		{
			result.WordString[lpw] = nativeDioSttEduENG.PowerSttEng.GetPartialResultString(14,lpw);
		}
		result.pcmBuf= nativeDioSttEduENG.PowerSttEng.GetEPDPCM();
		result.pitchBuf= nativeDioSttEduENG.PowerSttEng.GetPitch(result.pcmBuf, 16000,result.pcmBuf.length - result.pcmBuf.length%2048);
		result.energyBuf= nativeDioSttEduENG.PowerSttEng.GetEnergy();
		// Scores are raised by 10 and capped; a sentence score of 95 becomes 105 and is then cut
		// to 100, while 60 becomes 70.
		result.SentenceScore += 10;
		if(result.SentenceScore > 100)
			result.SentenceScore = 100;
		// Assumes the native word-score array has at least wordcount entries.
		for(int i=0;i<result.wordcount;i++)
		{
			result.WordScore[i] += 10;
			if(result.WordScore[i] > 100)
				result.WordScore[i] = 100;
		}
		return result;
	}
	@Override
	public void Destroy() {
		nativeDioSttEduENG.PowerSttEng.Destroy();

	}

	/**
	 * Only the first five names are used, one per native timestamp read below.
	 */
	String[] debugStepNames = {"STT Engine INIT","STT Engine FrameProc END","STT Engine Result Start",
			"STT Engine Result END 1","STT Engine Result END 2","","","","",""};

	@Override
	public  long[] getDebugTimeString(StringBuilder sbBuff,long old,long tt)
	{
		// Slots 5 to 9 of the returned array stay 0, because only five timestamps are fetched.
		long[] debugTemp = new long[10];
		for(int i=0;i<5;i++)
		{
			debugTemp[i] = nativeDioSttEduENG.PowerSttEng.GetDIRTimeStemp(i);
			if(sbBuff != null)
			{
				sbBuff.append(debugStepNames[i]+ ": ");
				sbBuff.append(debugTemp[i]);
				// Each line shows the step's gap from the previous step (the first is measured
				// from old) and its gap from tt.
				sbBuff.append(" ("+(debugTemp[i] - old)+", "+  (debugTemp[i] - tt) + ")");
				sbBuff.append("\n");
				// Moving old forward makes each gap step-to-step; when sbBuff is null no gaps are
				// formed and old is left alone.
				old = debugTemp[i];
			}
		}

		return debugTemp;
	}

	public int Create(String LicenseKey) {
		// Delegates with a fixed mode of 7.
		return this.Create(7, LicenseKey);
	}



	@Override
	public int Create(int nMode,String LicenseKey) {
		return nativeDioSttEduENG.PowerSttEng.Create( nMode,LicenseKey);
	}

	@Override
	public int FrameProc(short[] pFrameData) {

		return nativeDioSttEduENG.PowerSttEng.FrameProcC(pFrameData);
	}

	@Override
	public int FrameProcBatch(short[] pFrameData) {
		return nativeDioSttEduENG.PowerSttEng.FrameProcBatch(pFrameData);
	}

	@Override
	public int FrameProcTranscription(short[] pFrameData) {
		return nativeDioSttEduENG.PowerSttEng.FrameProcTranscription(pFrameData);
	}

	@Override
	public float[] GetPitch(short[] pFrameData,int nSampleRate,int nSampleSize) {

		return  nativeDioSttEduENG.PowerSttEng.GetPitch(pFrameData, nSampleRate, nSampleSize);
	}

	@Override
	public float[] GetEnergy() {

		return  nativeDioSttEduENG.PowerSttEng.GetEnergy();
	}

	/**
	 * Has no body, so the handler is ignored.
	 */
	@Override
	@Deprecated
	public void SetCallbackHandler(Handler hdlr) {

	}

	@Override
	public int CheckLicenseString(String license) {
		// Returns 1 without reading the argument or calling the native engine.
		return 1;
	}

	@Override
	public short[] GetRecordedPCM() {

		return  nativeDioSttEduENG.PowerSttEng.GetRecordedPCM();
	}


	@Override
	public  void InitVoice(int nTime) {
		nativeDioSttEduENG.PowerSttEng.InitVoiceC(nTime);

	}

	@Override
	public short[] GetEPDPCM() {

		return  nativeDioSttEduENG.PowerSttEng.GetEPDPCM();
	}

	@Override
	public int SetWordList(int nWord, String lpInputString) {
		return  nativeDioSttEduENG.PowerSttEng.SetWordList(nWord, lpInputString);
	}

	@Override
	public int GetPartialResultCount(int nResult) {
		return nativeDioSttEduENG.PowerSttEng.GetPartialResultCount( nResult);
	}

	@Override
	public int[] GetPartialResultArray(int nMode) {
		return  nativeDioSttEduENG.PowerSttEng.GetPartialResultArray( nMode);
	}

	@Override
	public String GetPartialResultString(int nMode, int nCount) {
		return  nativeDioSttEduENG.PowerSttEng.GetPartialResultString( nMode,  nCount);
	}

	@Override
	public int SetGpauseLength(int nGPause) {
		return  nativeDioSttEduENG.PowerSttEng.SetGpauseLength( nGPause);
	}

	@Override
	public int GetGpauseLength() {
		return  nativeDioSttEduENG.PowerSttEng.GetGpauseLength();
	}

	@Override
	public int SetAcceptThreshold(int nScore) {
		return  nativeDioSttEduENG.PowerSttEng.SetAcceptThreshold( nScore);
	}

	@Override
	public int GetAcceptThreshold() {
		return  nativeDioSttEduENG.PowerSttEng.GetAcceptThreshold();
	}

	@Override
	public int GetRecogMode() {
		return  nativeDioSttEduENG.PowerSttEng.GetRecogMode();
	}

	@Override
	public int SetCMS(int bCMSFlag) {
		return  nativeDioSttEduENG.PowerSttEng.SetCMS( bCMSFlag);
	}

	@Override
	public int GetCMS() {
		return  nativeDioSttEduENG.PowerSttEng.GetCMS();
	}

	@Override
	public int SetSpeechLengthFrame(int nFrame) {
		return  nativeDioSttEduENG.PowerSttEng.SetSpeechLengthFrame(nFrame);
	}

	@Override
	public int GetSetSpeechLengthFrame() {
		return  nativeDioSttEduENG.PowerSttEng.GetSetSpeechLengthFrame();
	}

	@Override
	public int ChangeGender(int gender) {
		return  nativeDioSttEduENG.PowerSttEng.ChangeGender(gender);
	}

	@Override
	public int GetGender() {
		return  nativeDioSttEduENG.PowerSttEng.GetGender();
	}

	@Override
	public int DecodProc() {
		return  nativeDioSttEduENG.PowerSttEng.DecodProc();
	}

	@Override
	public int SetTimeoverInterval(int nTime) {
		return nativeDioSttEduENG.PowerSttEng.SetTimeoverInterval(nTime);
	}

	@Override
	public int GetTimeoverInterval() {
		return nativeDioSttEduENG.PowerSttEng.GetTimeoverInterval();
	}

	@Override
	public DioVersion getVersionInfo() {
		return version;
	}

	/**
	 * The single shared engine object, created once when the class loads.
	 */
	private static PowerSTTEng instance;

	private PowerSTTEng() {
	}
	static {
		instance = new PowerSTTEng();
	}

	/**
	 * Every call with the matching key returns the same shared object; any other key returns null.
	 */
	public static PowerSTTEng getNewInstance(long pkey) {
		if (idCode == pkey)
			return instance;
		return null;
	}

	/**
	 * Reads reference sentences from files under path, which is joined to each file name as is, so
	 * it needs its trailing separator. pos.dat gives frame counts, ListA.dat the sentences,
	 * ListB.dat a second text and location.dat the word boundaries. ene.dat and pit.dat hold
	 * energy and pitch, read in sentence order. Returns what was loaded; any IOException,
	 * including running out of pitch or energy data, ends loading early.
	 */
	public static ArrayList<PowerSTTResult> LoadRef(String path)
	{
		ArrayList<PowerSTTResult> refList = new ArrayList<>();
		refList.clear();
		ALOG.d("-- ");
		try {
			byte[] header = new byte[3];
			byte[] bomBytes = new BigInteger("EFBBBF", 16).toByteArray();
			ALOG.e("" + bomBytes.length);
			// toByteArray() puts a sign byte first; the rest is the UTF-8 BOM
			byte[] utf8Bom = Arrays.copyOfRange(bomBytes, 1, bomBytes.length);
			File headerFile = new File(path + "ListA.dat");
			FileInputStream headerStream = new FileInputStream(headerFile);
			// A file shorter than three bytes leaves trailing zeros in header, so the BOM
			// comparison then fails.
			headerStream.read(header);
			for (int i = 0; i < utf8Bom.length; i++) {
				ALOG.e(String.format("%02x", utf8Bom[i]));
			}
			for (int i = 0; i < header.length; i++) {
				ALOG.e(String.format("%02x", header[i]));
			}
			boolean hasBom;
			// Only ListA is checked, but a BOM found there also causes one character to be skipped
			// from ListB below.
			if (Arrays.equals(header, utf8Bom)) {
				ALOG.e("UTF-8 detected!!");
				hasBom = true;
			} else {
				hasBom = false;
			}
			headerStream.close();

			// The readers open the files afresh at the start, so the BOM, if present, is decoded
			// as the first character.
			BufferedReader sentenceReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path + "ListA.dat"))));
			BufferedReader sentence2Reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path + "ListB.dat"))));
			BufferedReader locationReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path + "location.dat"))));
			DataInputStream energyStream = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(path + "ene.dat"))));
			DataInputStream pitchStream = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(path + "pit.dat"))));
			DataInputStream posStream = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(path + "pos.dat"))));

			// frame counts per sentence, little-endian, terminated by a value <= 0
			short[] frameCounts = new short[100];
			int lineCount = 0;
			// At most 100 counts are read; a count of zero or less stops reading and is not
			// counted.
			while (lineCount < frameCounts.length && posStream.available() > 0) {
				// DataInputStream reads big-endian, so reversing turns file bytes 10 00 into 16
				// instead of 4096.
				frameCounts[lineCount] = Short.reverseBytes(posStream.readShort());
				ALOG.d("lca[" + lineCount + "] : " + frameCounts[lineCount]);
				if (frameCounts[lineCount] <= 0) {
					break;
				}
				lineCount++;
			}
			ALOG.d("-- lc : " + lineCount);

			ArrayList<String[]> locationList = new ArrayList<>();
			// One location line is taken per counted sentence; a missing line leaves null, which
			// later prevents WordPos from being built.
			for (int n = 0; n < lineCount; n++) {
				String line = locationReader.readLine();
				String[] tokens;
				if (line != null) {
					ALOG.d("nnStr " + n + " " + line);
					tokens = line.trim().split(" ");
					ALOG.d("nnspStr Len " + n + ": " + tokens.length);
				} else {
					tokens = null;
				}
				locationList.add(n, tokens);
			}

			for (int n = 0; n < lineCount; n++) {
				PowerSTTResult result = new PowerSTTResult();
				result.SentenceString = "";
				ALOG.d("-- " + result.SentenceString);
				result.SentenceString2 = "";
				// Skipping happens only before the first sentence is read, because the BOM can
				// only sit at the start of each file.
				if (n == 0 && hasBom) {
					// skip the BOM character at the start of both list files
					char[] skip = new char[1];
					sentenceReader.read(skip);
					sentence2Reader.read(skip);
				}
				// Words are split on single spaces, so two spaces in a row yield an empty word
				// that still counts toward wordcount.
				if ((result.SentenceString = sentenceReader.readLine()) != null) {
					result.WordString = result.SentenceString.split(" ");
				} else {
					// ListA has no line for this sentence or any later one
					break;
				}
				ALOG.d("-- " + n + " : " + result.SentenceString);
				result.wordcount = result.WordString.length;
				// If ListB has no line, SentenceString2 stays null and gets no semicolon.
				if ((result.SentenceString2 = sentence2Reader.readLine()) != null) {
					result.SentenceString2 = result.SentenceString2 + ";";
					Log.e("listnam", "(" + n + ")" + result.SentenceString2);
				}
				String[] tokens = locationList.get(n);
				// Needs at least wordcount+1 boundaries; otherwise WordPos stays null for this
				// sentence.
				if (tokens != null && tokens.length > result.wordcount) {
					result.WordPos = new int[result.wordcount * 2];
					int pos = 0;
					// Turns boundaries into start/end pairs; for 3 words and tokens 0 50 120 200,
					// WordPos becomes 0,50,50,120,120,200.
					for (int k = 0; k <= result.wordcount; k++) {
						Log.e("----", k + "=" + tokens[k]);
						result.WordPos[pos] = Integer.parseInt(tokens[k]);
						ALOG.d("WordPos[]" + pos + "=" + result.WordPos[pos]);
						pos++;
						// an inner boundary ends one word and starts the next
						if (k != 0 && k != result.wordcount) {
							result.WordPos[pos] = Integer.parseInt(tokens[k]);
							ALOG.d("WordPos[]" + pos + "=" + result.WordPos[pos]);
							pos++;
						}
					}
				}
				// The pitch and energy streams are shared across sentences, so each sentence
				// consumes exactly its frame count and the next sentence starts right after it.
				result.pitchBuf = new float[frameCounts[n]];
				result.energyBuf = new float[frameCounts[n]];
				for (int k = 0; k < frameCounts[n]; k++) {
					short pitch = Short.reverseBytes(pitchStream.readShort());
					short energy = Short.reverseBytes(energyStream.readShort());
					result.pitchBuf[k] = pitch;
					result.energyBuf[k] = energy;
				}
				refList.add(result);
			}
			energyStream.close();
			pitchStream.close();
			posStream.close();
			sentenceReader.close();
			sentence2Reader.close();
			locationReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.e("rf.size()", "rf.size()=" + refList.size());
		return refList;
	}


	/**
	 * Compares a reference result from LoadRef with a user result and fills the user's
	 * durationscore, energyscore and pitchscore arrays. Both results need WordPos with two entries
	 * per word, and pitch and energy buffers in which energy is at least as long as pitch. It
	 * returns false without marking the user result when word counts or sentence texts differ, a
	 * total word length is zero, or either pitch contour has no voiced frame.
	 */
	public static boolean getReferenceScore(PowerSTTResult prf, PowerSTTResult	recpbuf)
	{
		ALOG.d(prf.wordcount + "/" + recpbuf.wordcount);
		// Scoring pairs words by index, so counts must match.
		if (prf.wordcount != recpbuf.wordcount)
			return false;
		if (prf.SentenceString != null && prf.SentenceString.length() > 0) {
			ALOG.d(prf.SentenceString + "/" + recpbuf.SentenceString+"/");
			// Text is compared ignoring case only, so punctuation or spacing differences still
			// cause rejection.
			if (prf.SentenceString.equalsIgnoreCase(recpbuf.SentenceString) == false)
				return false;
		} else {
			return false;
		}
		int wordn = prf.wordcount;

		int[] nativeWholeLengthArr = new int[100];
		int[] nativeLengthArrPercent = new int[100];
		int[] userLengthArr = new int[100];
		int[] userLengthArrPercent = new int[100];

		int nativeWholeLength = 0;
		int userWholeLength = 0;

		float[] pitchXX = null;
		float[] pitchYY = null;

		float[] energy_XX = null;
		float[] energy_YY = null;

		// both rates come from the reference word span and pitch length (integer division)
		int refSpan = prf.WordPos[prf.WordPos.length - 1] - prf.WordPos[0] + 100;
		// refSpan is an int and so is the length, so the rate is a whole number; a span of 3100
		// over 300 pitch frames gives 10, not 10.33.
		float ref_pitchRate = refSpan / prf.pitchBuf.length;
		float userRes_pitchRate = refSpan / prf.pitchBuf.length;
		ALOG.d(  "ref_pitchRate" + "  " + ref_pitchRate);
		ALOG.d(  "userRes_pitchRate" + "  " + userRes_pitchRate);
		// These arrays are replaced on every call that gets this far, even if a later check
		// returns false.
		recpbuf.durationscore = new int[wordn];
		recpbuf.energyscore = new int[wordn];
		recpbuf.pitchscore = new int[wordn];
		ALOG.d("Recog_CalScore" + "  " + "step1");

		ALOG.i("Recog_CalScore " + String.format("wordn=%d,%d,%d"
				,wordn,prf.pitchBuf.length, recpbuf.pitchBuf.length));

		int i;
		int w, ch;

		pitchXX = prf.pitchBuf.clone();
		energy_XX = prf.energyBuf.clone();
		pitchYY = recpbuf.pitchBuf.clone();
		energy_YY = recpbuf.energyBuf.clone();



		for (w = 0; w < wordn; w++) {
			// Each word's length is its end position minus its start position, read from the
			// start/end pairs built in LoadRef.
			nativeWholeLengthArr[w] = prf.WordPos[w * 2 + 1] - prf.WordPos[w * 2];
			ALOG.d( "native_word_buflength " + prf.WordPos[w * 2 + 1] + "/" + prf.WordPos[w * 2]);
			nativeWholeLength += nativeWholeLengthArr[w];

		}
		for (w = 0; w < wordn; w++) {
			userLengthArr[w] = recpbuf.WordPos[w * 2 + 1] - recpbuf.WordPos[w * 2 ];
			ALOG.d(  "user_word_buflength " + recpbuf.WordPos[w * 2 + 1] + "/" + recpbuf.WordPos[w * 2 + 0]);
			userWholeLength += userLengthArr[w];
		}


		// Guards the percentage divisions below against dividing by zero.
		if (userWholeLength == 0 || nativeWholeLength == 0)
			return  false;


		for (i = 0; i < wordn; i++) {
			// Integer division truncates; three reference words of length 1 each give 33 percent
			// apiece, summing to 99.
			nativeLengthArrPercent[i] = 100 * nativeWholeLengthArr[i] / nativeWholeLength;
		}
		int sum = 0;

		for (i = 0; i < wordn; i++) {
			sum += nativeLengthArrPercent[i];
		}

		for (i = 0; i < wordn; i++) {
			// User shares are scaled to the same truncated sum so both sides compare on one scale;
			// user lengths 2, 1, 1 with sum 99 give 49, 24 and 24.
			userLengthArrPercent[i] = userLengthArr[i] * sum / userWholeLength;
		}

		// Example: reference shares 30/70 and user shares 50/50 give word 0 a diff of 20 and a
		// score of (30-20)*100/30 = 33; a diff as large as the reference share or larger, as for
		// a word under 1% of the reference, scores 0.
		for (i = 0; i < wordn; i++) {
			int diff = userLengthArrPercent[i] - nativeLengthArrPercent[i];

			if (Math.abs(diff) >= nativeLengthArrPercent[i]) {
				recpbuf.durationscore[i] = 0;
			} else {
				ALOG.d(  "cert  native_len_percent=" + i + "=" + nativeLengthArrPercent[i] + "/diff=" + Math.abs(diff));
				recpbuf.durationscore[i] = (nativeLengthArrPercent[i] - Math.abs(diff)) * 100 / nativeLengthArrPercent[i];
			}
		}

		ArrayList<Float> input_energy_XA = new ArrayList<>();
		ArrayList<Float> energy_YA = new ArrayList<>();
		for (w = 0; w < wordn; w++) {
			input_energy_XA.clear();
			ALOG.d(  (int) (prf.WordPos[2*w ]/ref_pitchRate)   +" /  "+(int) (prf.WordPos[2*w+1]/ref_pitchRate) +" / "+energy_XX.length);
			// Word positions are divided by the rate to get frame indices; frames past the end of
			// the energy buffer are skipped rather than raising an error.
			for (ch = (int) (prf.WordPos[2 * w] / ref_pitchRate); ch < (int) (prf.WordPos[2 * w + 1] / ref_pitchRate); ch++) {
				if (ch < energy_XX.length) {
					input_energy_XA.add(energy_XX[ch]);
				}
			}

			// The maximum starts at the smallest positive double, not a negative value, so
			// all-negative energies keep that start value as the maximum.
			double ymaxa = Double.MIN_VALUE;
			double ymina = Double.MAX_VALUE;


			for (ch = 0; ch < input_energy_XA.size(); ch++) {
				if (ymaxa < input_energy_XA.get(ch)) {
					ymaxa = input_energy_XA.get(ch);
				}
				if (ymina > input_energy_XA.get(ch)) {
					ymina = input_energy_XA.get(ch);
				}
			}

			ALOG.d(  "max01 " + ymaxa);
			ALOG.d(  "min01 " + ymina);

			ALOG.d(  "input_energy_XA.size " + input_energy_XA.size());
			float[] input_energy_X1a= new  float[input_energy_XA.size() ];

			ALOG.d(  "input_energy_X[i].size " + input_energy_X1a.length);

			for (ch = 0; ch < input_energy_XA.size( ) ; ch++) {
				// Min-max scaling maps each word's energies onto 0 to 1, so only the shape is
				// compared, not the loudness.
				input_energy_X1a[ch] = (float) ((input_energy_XA.get(ch) - ymina) / (ymaxa - ymina));
			}


			ALOG.d(  (int) (recpbuf.WordPos[2*w ]/userRes_pitchRate)   +" /  "+(int) (recpbuf.WordPos[2*w+1]/userRes_pitchRate) +" / "+energy_YY.length);
			energy_YA.clear();
			for(ch=(int)(recpbuf.WordPos[2*w ]/userRes_pitchRate) ;ch< (int) (recpbuf.WordPos[2*w+1]/userRes_pitchRate);ch++)
			{
				if(ch < energy_YY.length)
				{
					energy_YA.add(energy_YY[ch]);
				}

			}



			ymaxa=Float.MIN_VALUE;
			ymina=Float.MAX_VALUE;
			for(ch=0;ch< energy_YA.size();ch++)
			{
				if( ymaxa < energy_YA.get(ch))
				{
					ymaxa = energy_YA.get(ch);
				}
				if( ymina > energy_YA.get(ch))
				{
					ymina = energy_YA.get(ch);
				}
			}


			float[] input_energy_Y1a = new float[energy_YA.size()];
			for (i = 0; i < input_energy_Y1a.length; i++) {
				input_energy_Y1a[i] = (float) ( (energy_YA.get(i) -ymina) / (ymaxa - ymina));
			}

			ALOG.d(  "cal score  energy viewwordn=" +  w);
			ALOG.d(  "cal score  energy viewx len= "+input_energy_X1a.length + " / "  + "y len= "+input_energy_Y1a.length );
			// The longer slice is averaged down to the shorter one's length, because OnCompare
			// walks only the first array's length.
			if(input_energy_X1a.length < input_energy_Y1a.length) {
				input_energy_Y1a  = Def_downsample(input_energy_Y1a, input_energy_Y1a.length, input_energy_X1a.length);
				recpbuf.energyscore[w] =(int)( 100* OnCompare(input_energy_X1a, input_energy_Y1a));
			}
			else if(input_energy_X1a.length > input_energy_Y1a.length) {
				input_energy_X1a = Def_downsample(input_energy_X1a, input_energy_X1a.length, input_energy_Y1a.length);
				recpbuf.energyscore[w] =(int) ( 100*OnCompare(input_energy_X1a, input_energy_Y1a));
			}else{
				recpbuf.energyscore[w] = (int) (100*OnCompare(input_energy_X1a, input_energy_Y1a));
			}
			// The mean difference is turned into a percentage, clamped, then inverted so higher
			// means closer; a mean difference of 0.25 gives 25 and then a score of 75.
			if (recpbuf.energyscore[w] <= 0)
				recpbuf.energyscore[w] = 0;
			if (recpbuf.energyscore[w] >= 100)
				recpbuf.energyscore[w] = 100;
			recpbuf.energyscore[w] = 100 - recpbuf.energyscore[w];

		}
		float pScore = 0;

		// Both full contours are normalized before being cut into words; if either has no voiced
		// frame the method returns false, leaving the scores computed so far in place.
		float[] pitchXNorm = pitch_contour_normalization(pitchXX, energy_XX);
		if (pitchXNorm == null)
			return false;
		float[] pitchYNorm = pitch_contour_normalization(pitchYY, energy_YY);
		if (pitchYNorm == null)
		{
			return false;
		}


		for (w = 0; w < wordn; w++) {

			// The slice is sized at the word span plus 10, so slots not filled below stay 0 and
			// are part of the comparison.
			pitchXX = new float[ (prf.WordPos[2*w+1] / 10 )- (prf.WordPos[2*w] / 10) + 10];
			ALOG.d(   "pitchX" + "  " + "length=" + ((prf.WordPos[2*w+1] / 10 )-(prf.WordPos[2*w ]/ 10)));
			i = 0;
			// Word positions divided by 10 index the normalized contour. Here i advances only for
			// frames inside the contour.
			for (ch = prf.WordPos[2*w] / 10; ch < prf.WordPos[2*w + 1] / 10; ch++) {

				if (ch < pitchXNorm.length) {
					pitchXX[i] = pitchXNorm[ch];
					i++;
				}

			}

			pitchYY = new float[(recpbuf.WordPos[2*w+1] / 10)-  (recpbuf.WordPos[2*w] / 10) + 10];
			ALOG.d(   "pitchX" + "  " + "length=" + ((recpbuf.WordPos[2*w+1] / 10 )-(recpbuf.WordPos[2*w ]/ 10)));
			i = 0;
			// Unlike the reference loop, i advances even for frames past the contour, which leaves
			// zeros in those slots.
			for (ch = recpbuf.WordPos[2*w] / 10; ch <  recpbuf.WordPos[2*(w) + 1] / 10; ch++) {
				if (ch < pitchYNorm.length) {
					pitchYY[i] = pitchYNorm[ch];
				}
				i++;
			}

			// The longer slice is downsampled to the shorter length so that OnCompare reads
			// equal-length arrays.
			pScore = (pitchXX.length < pitchYY.length) ? OnCompare(pitchXX, Def_downsample(pitchYY, pitchYY.length, pitchXX.length)) :
					(pitchXX.length == pitchYY.length) ? OnCompare(pitchXX, pitchYY) : OnCompare(Def_downsample(pitchXX, pitchXX.length, pitchYY.length), pitchYY);
			ALOG.d(  "pscore" + "  " + "*************pscore=" +pScore);

			ALOG.d(  "pitchScore1" + "  " + "pitchScore" + "[" + w + "]=" + pScore);
			recpbuf.pitchscore[w] = (int) (pScore*100);

			ALOG.d(  "pitchScore" + "  " + "pitchScore" + "[" + w + "]=" + recpbuf.pitchscore[w]);
			if (recpbuf.pitchscore[w] <= 0)
				recpbuf.pitchscore[w] = 0;
			if (recpbuf.pitchscore[w] >= 100)
				recpbuf.pitchscore[w] = 100;
			ALOG.d(  "pitchScore" + "  " + "pitchScore" + "[" + w + "]=" + recpbuf.pitchscore[w]);

			// Same clamp-and-invert as energy: a mean difference of 0.4 becomes 40 and then 60.
			recpbuf.pitchscore[w] = 100 - recpbuf.pitchscore[w];
			ALOG.d(  "pitchScore" + "  " + "pitchScore" + "[" + w + "]=" + recpbuf.pitchscore[w]);

		}
		ALOG.d(      "score  ------------------------------------------------------------------------------------------");

		for (w=0; w < wordn; w++){


			ALOG.d( "words core  word score = "+recpbuf.WordScore[w]);
			ALOG.d( "duration score  duration score = "+recpbuf.durationscore[w]);
			ALOG.d( "energy score  energy score = "+recpbuf.energyscore[w]);
			ALOG.d( "pitch score  pitch score = "+recpbuf.pitchscore[w]);

		}

		ALOG.d( "score  ------------------------------------------------------------------------------------------");

		ALOG.d(  "Recog_CalScore" + "  " + "step10");
		// Set only after all three score arrays are filled for every word.
		recpbuf.hasReferenceScore = true;
		return true;



	}

	/**
	 * Returns the mean absolute difference over x's length, so y must be at least as long. An
	 * empty x makes the mean NaN, and the int casts at the call sites turn that into 0.
	 */
	private static float  OnCompare(float[] x,float[] y)
	{
		int i;
		float sum = 0;

		for(i=0;i<x.length;i++)
		{
			sum += Math.abs(x[i]-y[i]);

		}

		sum = sum/x.length;

		return sum;
	}
	/**
	 * Finds the first and last frames with energy above 450 and pitch above 50. Zero-pitch gaps
	 * between them are filled by straight lines, then min-max normalized over that range. Frames
	 * outside the range, and the last voiced frame itself, stay 0 in the returned array. Returns
	 * null when no frame passes both thresholds. Energy must be at least as long as pitch.
	 */
	private static float[] pitch_contour_normalization(float[] pitch, float[] energy) {
		int i, j;
		int PRsize = pitch.length;
		int idx_non_zero_st = -1;
		int idx_non_zero_ed = -1;
		int ps_flag = 0;
		int ps_flag2 = 0;
		int st_non_zero_idx = -1;
		int st_zero_idx  = -1;

		float[] px = new float[PRsize];
		float[] pn = new float[PRsize];

		for(i=0;i<PRsize;i++)
		{
			// The first test skips frames that fail either threshold, so the else branch is
			// reached only for a frame that passes both.
			if( !(energy[i] > 450.0f && pitch[i] > 50.0f))
			{
				continue;
			}
			else if( energy[i] > 450.0f && pitch[i] > 50.0f)
			{
				idx_non_zero_st = i;
				break;
			}
		}
		for(i=PRsize-1;i>=0;i--)
		{
			if( !(energy[i] > 450.0f && pitch[i] > 50.0f))
			{

				continue;
			}
			else if( energy[i] > 450.0f && pitch[i] > 50.0f)
			{
				idx_non_zero_ed = i;
				break;

			}
		}
		if (idx_non_zero_st != -1 && idx_non_zero_ed != -1) {
			// fill unvoiced (zero) gaps by linear interpolation between neighbouring voiced frames
			for (i = idx_non_zero_st; i < idx_non_zero_ed; i++) {
				// ps_flag marks that a zero run has started after the last nonzero frame, and
				// ps_flag2 marks that the next nonzero frame has been found. A gap is filled only
				// when both are set.
				if (ps_flag == 0 && ps_flag2 == 0 && pitch[i] > 0) {
					px[i] = pitch[i];
					continue;
				} else if (ps_flag == 0 && ps_flag2 == 0 && pitch[i] == 0.0f) {
					st_non_zero_idx = i - 1;
					ps_flag = 1;
					continue;
				}

				if( ps_flag == 1 && ps_flag2 == 0 && pitch[i] > 0) {
					px[i] = pitch[i];
					st_zero_idx = i;
					ps_flag2 = 1;
				}
				if (ps_flag == 1 && ps_flag2 == 1)
				{
						float begin_val_x = st_non_zero_idx;
						float begin_val_y = pitch[st_non_zero_idx];
						float end_val_x = st_zero_idx;
						float end_val_y = pitch[st_zero_idx];
						// For pitch 100 at frame 4, zeros at 5 and 6, and 130 at 7, the slope is
						// 30/3 = 10 and the intercept is 130 - 70 = 60, so frames 5 and 6 get 110
						// and 120.
						float slope = (end_val_y - begin_val_y) / (end_val_x - begin_val_x);
						float x_intercept = end_val_y - end_val_x * slope;
						for (j = st_non_zero_idx + 1; j < st_zero_idx; j++)
						{
							px[j] =  j * slope + x_intercept;
					}

					ps_flag = 0;
					ps_flag2 = 0;
				}
			}

			// The start values bound the search so any real pitch replaces them; if all values in
			// the range are equal, the division below is 0/0.
			float max = -65535.0f;
			float min = 65535.0f;
			for (i = idx_non_zero_st; i < idx_non_zero_ed; i++) {
				if( max < px[i])
					max = px[i];
				if(	min > px[i])
					min = px[i];
			}



			i = idx_non_zero_st;
			while(i < idx_non_zero_ed)
			{
				pn[i] = (px[i] - min) / (max - min);
				i++;
			}

			return pn;
		}else
			return null;
	}


	/**
	 * Shrinks x from ny samples to nz by averaging consecutive runs whose lengths carry a
	 * fractional remainder forward. The sum of the run lengths equals ny, so each input sample is
	 * used once. Returns null unless nz is smaller than ny.
	 */
	private static float[] Def_downsample(float[]x,int ny,int nz){
		int i, j, k;
		int ni, nc;

		float sum, q;
		float[] y=null;
		// an empty slice on one side leaves nothing of the other to compare
		if(nz == 0)
			return new float[0];
		ni = (ny*10000)/nz;
		q = 0;
		i = 0;
		j = 0;
		y = new float[nz];
		// Works out to nz, the number of output samples to produce.
		nc = (ny * nz) / ny;

		if(nz >= ny)
			return null;


		float bt = 0;

		// step ratio kept as fixed point (x10000); each output averages k input samples
		while(j < nc) {
			// For ny=10 and nz=4, ni is 25000. The runs then come out as 2, 3, 2 and 3 samples, as
			// q alternates between 5000 and 0, and they consume all 10 inputs.
			bt = q+ni;
			k = (int) (bt / 10000);
			q = bt -(k * 10000);
			sum = 0;
			for(int l=0;l<k ;l++){
				sum = sum+ x[i+l];
			}
			y[j]= sum / ((float)(k));
			i = i + k;
			j++;
		}
		ALOG.d("Def_downsample step5");
		return	y;
	}


}
