/*
 * Declares the engine contract on top of IDioAPI. It defines integer constants for engine results,
 * text forms, recording states, license checks and message identifiers. It declares methods to
 * start, feed, stop and batch-run recognition, get and set tuning parameters, and set the
 * reference text. Further methods score and assess results, return EPD sample buffers and run a
 * group of RT_ feature routines. Many methods report through an int code. Results come back as
 * RecognitionResult, AssessmentResult or AssessmentExtraResult objects, and a Handler is supplied
 * through SetCallbackHandler.
 */
package com.cylazo.stt.EduEng;

import android.os.Handler;

import com.cylazo.stt.SDK.IDioAPI;

public interface IDIOSTT_EDU_ENG_API extends IDioAPI{
	public final static String PRODUCT_NAME = "DIOSTT_EDU_ENG_API";
	public final static int WM_USER						=				0;				/**< System Default Message. */
////////////////////////////////////////////////////////////////////////////
// define constant value
////////////////////////////////////////////////////////////////////////////
	public final static int PRODUCT_CODE = 4;

	/**
	 * Engine return codes: R_ENG_SUCCESS is 1 and R_ENG_FAIL is 0, and each specific error is a
	 * distinct negative value from -1 to -6, so a test for a result greater than zero separates
	 * success from every failure.
	 */
	public static final int R_ENG_ERROR_LICENSE = -1;	//License Key error
	public static final int R_ENG_ERROR_INIT = -2;	//Set engine Parameter error
	public static final int R_ENG_ERROR_SETTEXT = -3;	//Set Text function error
	public static final int R_ENG_ERROR_LIMITS = -4;	//Out of limits (Text Size Excess) error
	public static final int R_ENG_ERROR_TEXT = -5;	//Empty String error
	public static final int R_ENG_FAIL_ASSESSMENT = -6;	//Assessment error
	public static final int R_ENG_FAIL = 0;
	public static final int R_ENG_SUCCESS = 1;


	/**
	 * Text-form codes run from 0 to 4 and share their numbers with the S_ENG_ and R_ENG_ families,
	 * so a bare int has to be read in the context of the call that produced it.
	 */
	public static final int F_ENG_LIST = 0;
	public static final int F_ENG_CHUNK = 1;
	public static final int F_ENG_CHUNK_SKIP = 2;
	public static final int F_ENG_CHUNK_MP = 3;
	public static final int F_ENG_CHUNK_SERIAL = 4;

	/**
	 * Six state codes, numbered 0 to 5 in declaration order.
	 */
	public static final int S_ENG_FRAME_RECORDING = 0;
	public static final int S_ENG_RECOG_SUCCESS = 1;
	public static final int S_ENG_RECOG_REJECT = 2;
	public static final int S_ENG_EPD_FAIL = 3;
	public static final int S_ENG_TIME_OVER = 4;
	public static final int S_ENG_FRAME_ERROR = 5;

	
////////////////////////////////////////////////////////////////////////////
// define function
////////////////////////////////////////////////////////////////////////////

	public int RecognitionStart();
	/**
	 * The end flag is a boxed Boolean rather than a primitive, so callers can pass null as well as
	 * true or false.
	 */
	public int RecognitionFrame(short[] snd, Boolean end);

	public int RecognitionStop();
	public int GetTimeLimit();
	
	public int GetVoiceProfile();
	
	public int GetLevel();
	
	public int GetPauseThreshold();
	
	public int GetParameter(String Parameter_Name);			// Get Parameter
	
	public int SetParameter(String Parameter_Name, int Parameter_Value);

	public int ReSetParameterDefault(String Parameter_Name);
	public int SetTimeLimit(int ms);
	
	public int SetVoiceProfile(int VoiceProfile);
	
	public int SetLevel(int level);
	
	public int SetPauseThreshold(int ptime);
	
	public RecognitionResult GetFrameResultScore();
	public RecognitionResult GetBatchResultScore();
	public AssessmentResult GetAssessmentResult();
	public AssessmentExtraResult GetAssessmentExtraResult();
	public AssessmentExtraResult GetExtraResult();

	boolean IsSetText();
	public int SetText(int Formular, String text);
	public int SetVTLN(float ratio);
	public String GetG2PResult(String InString);
	public int GetImportanceWord(String InString);
	public String GetMinimalPairList(String EngStr);
	public short[] GetScoreEPDBuffer(int SampleCount);
	public short[] GetAssessmentEPDBuffer(int SampleCount);	
	
	public int DumpReferenceTable();
	
	public void WaittingThreadJob() throws InterruptedException;
	public float[] RT_Extract(short[] pcm, int nLength);
	public float[] RT_ExtractFrame(short[] pcm, int nLength);
	public float[] RT_GetEnergy();
	public float[] RT_NormalizeFrames(float[] pcm, int nLength);
	public int RT_Init();
	public int RT_Destroy();


	/**
	 * The deprecated overload also takes a UseInternalBuffer flag; the current overload that
	 * follows takes only the input samples.
	 */
	@Deprecated
	public int RecognitionBatch(boolean UseInternalBuffer, short[] Input);
	
	public int RecognitionBatch(short[] Input);

	/**
	 *  Get App Set text Formula.
	 *  @return Text Formula
	 *  @deprecated
	 */
	@Deprecated
	public int GetTextForm();

	@Deprecated
	public void Batchlist(String Path, String FileNameList);

	/**
	 * The deprecated form compares two results without audio; the overload that follows also
	 * passes the reference and frame sample buffers.
	 */
	@Deprecated
	public int Assessment(RecognitionResult Reference, RecognitionResult Frame);

	public int Assessment(RecognitionResult Reference, short[] RefSnd, RecognitionResult Frame, short[] FrmSnd);

	/**
	 * License check codes: 1 is the only success value, 0 covers an invalid key not matched by a
	 * more specific case, and -1 through -6 name specific causes.
	 */
	public static final int R_LICENSE_OK = 1;	//Key normal
	public static final int R_LICENSE_INVALID_KEY = 0;	//Erroneous Key except follows.
	public static final int R_LICENSE_INVALID_SYSTEM = -1;	//Different system
	public static final int R_LICENSE_INVALID_PRODUCT = -2;	//Module not exist.
	public static final int R_LICENSE_INVALID_CHANNEL = -3;	//Channel not exist.
	public static final int R_LICENSE_DATE_EXPIRED = -4;	//Expired key.
	public static final int R_LICENSE_NOT_EXIST = -5;	//Key not exist.
	public static final int R_LICENSE_FAIL_UNKNOWN = -6;	//Key check failed.

	
	/**
	 * Message identifiers are offsets from 1000: 1000, 1001, 1002, 1005, 1006 and 1007 for the
	 * engine events, 1101 and 1102 for thread jobs, and 1110 for the test function. A new code
	 * must avoid these values.
	 */
	public final static int M_ENG_RECOGNITION_END = 1000;
	public final static int M_ENG_RECORD_TIMELIMIT = M_ENG_RECOGNITION_END + 1;
	public final static int M_ENG_RECORDING_BUFFER = M_ENG_RECOGNITION_END + 2;
	public final static int M_ENG_BATCH_END = M_ENG_RECOGNITION_END + 5;
	public final static int M_ENG_ASSESSMENT_END = M_ENG_RECOGNITION_END + 6;
	public final static int M_ENG_RECORD_STATE = M_ENG_RECOGNITION_END + 7;
	
	public final static int M_ENG_THREAD_JOB_START = M_ENG_RECOGNITION_END + 101;
	public final static int M_ENG_THREAD_JOB_END = M_ENG_RECOGNITION_END + 102;
	
	public final static int M_ENG_MSG_TEST_FUNCTION = M_ENG_RECOGNITION_END + 110;

	@Override
	void SetCallbackHandler(Handler h);
}
