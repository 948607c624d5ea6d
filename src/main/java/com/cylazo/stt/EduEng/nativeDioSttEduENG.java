/*
 * Wraps the native DioSttEduENG library as static methods for engine setup, licensing,
 * configuration, recognition, pronunciation assessment and feature extraction, together with a
 * channel for messages from native code back to Java. The Java-side Create passes one shared
 * listener object to the native Create. Each message that reaches that listener is logged, handed
 * synchronously to the service set by SetService, and posted as an Android Message to the handler
 * set by SetCallbackHandler. Job start and end messages set and clear hasThreadJob under WAITLock,
 * which lets WaittingThreadJob block a caller until the native job reports that it has finished.
 * The nested PowerSttEng class exposes a second group of native entry points over the same
 * library.
 */
package com.cylazo.stt.EduEng;

import android.os.Handler;
import android.os.Message;

import com.cylazo.stt.common.ALOG;

final class nativeDioSttEduENG {
	
	
    static {
        // Runs once when the class is initialized, before any native method here can be called; if
        // the library cannot be loaded, the error propagates out of class initialization and the
        // class cannot be used.
        System.loadLibrary("DioSttEduENG");
    }
    
    private static final int L_ENG_MAX_WORD_CNT = 128;
    private static final int L_ENG_MAX_WORD_LEN = 32;
    private static final int L_ENG_MAX_LIST_LEN = 128;
    private static final int L_ENG_MAX_LIST_CNT = 4095;
    private static final int L_ENG_MAX_RESULT_CNT = 10;

    /**
     * Native return codes: 1 means success, 0 a plain failure, and each negative value names the
     * stage that failed.
     */
    private static final int R_ENG_FAIL = 0;
    private static final int R_ENG_SUCCESS = 1;
    private static final int R_ENG_ERROR_LICENSE = -1;	// License error
    private static final int R_ENG_ERROR_INIT = -2;		// Init error
    private static final int R_ENG_ERROR_SETTEXT = -3;	// SetText error
    private static final int R_ENG_ERROR_LIMITS = -4;	// Limits error
    private static final int R_ENG_ERROR_TEXT = -5;		// Text error
    private static final int R_ENG_FAIL_ASSESSMENT = -6;
    
    /**
     * Private so the class is never instantiated; all of its members are static.
     */
    private nativeDioSttEduENG() {}
    
    /* Creates the native engine with the given configuration path,
     * routing native messages through the shared listener.
     */
    protected static int Create(String strConfigPath)
    {
    		// Always passes mInativeMessageListener, so callbacks from this engine reach the
    		// single static listener rather than one supplied by the caller.
    		return Create(mInativeMessageListener, strConfigPath);
    }
    
    /**
     * Kept private, so callers of this class cannot hand the native engine a different listener.
     */
    private static native int Create(InativeMessageListener listener, String strConfigPath);

    protected static native int Destroy();

    protected static native int RecognitionStartNative();
    
    protected static native int RecognitionStopNative();

    
    /* Application name and license check
     */
    protected static native int CheckLicense(String pAppName, String pLicense, int nLength, int nId);
    
    protected static native int CheckLicenseInfo();
    
    protected static native int IsSetText();
    
    protected static native int GetVoiceProfile();
    
    protected static native int SetVoiceProfile(int nProfile);
    
    protected static native int GetPauseThreshold();
    protected static native int GetTimeLimit();
    
    /**
     * Set the reference word list.
     */
    protected static native int SetText(int nForm, String pList);
    
    protected static native int SetPauseThreshold(int nThreshold);
    protected static native int SetTimeLimit(int nTime);
    
    protected static native int SetLevel(int nLevel);
    protected static native int GetLevel();
    
    protected static native int SetVTLN(float fWarp);
    
    
    // Recording PCM Buffer  
    protected static native short[] GetRecordingBuffer();
    
    // Get EPD Buffer
    protected static native short[] GetScoreEPDBuffer(int nSampleCount);
    protected static native short[] GetAssessmentEPDBuffer(int nSampleCount);
    
    
    protected static native int GetAssessmentResult(AssessmentResult objAssessmentResult);
    
    // Get Word Information
    protected static native int GetImportanceWord(String lpszWord);
    // Get Word Pronunciation
    protected static native String GetG2PResult(String lpszWord);
    // Get Word Similar Minimal Pair List
    protected static native String GetMinimalPairList(String lpszWord);
    
    // Get Assessment Extra Information
    protected static native int GetExtraResult(AssessmentExtraResult objAssessmentExtraResult);
    protected static native int GetAssessmentExtraResult(AssessmentExtraResult objAssessmentExtraResult);
   
    
    // Recognition
    protected static native int RecognitionBatch(short[] shortAudioSignal);
    protected static native int RecognitionFrame(short[] shortAudioSignal, int bEnd, int inSize);
    
    protected static native int Assessment(RecognitionResult objReference, short[] referencePCM, RecognitionResult objResultInfo, short[] shortAudioSignal);
    
    private static native int GetScore(RecognitionResult objResultInfo);
    private static native int GetAssessmentResultSize();
    private static native int GetAssessmentWordResultSize();
    private static native int GetAssessmentExtraResultSize();
    private static native int GetRecognitionResultSize();
    
    protected static native int DumpReferenceTable();
    // Get SDK maximum sizes of constants
    private static native int GetMAXWORDCNT();
    private static native int GetMAXWORDLEN();
    private static native int GetMAXLISTLEN();
    private static native int GetMAXLISTCNT();
    private static native int GetMAXRESULTCNT();
    private static native int sizeOfshortPt();
    private static native int sizeOfbool();
 
    
    protected static native float[] RT_Extract(short[] shortAudioSignal, int nSize);
    protected static native float[] RT_ExtractFrame(short[] shortAudioSignal, int nSize);
    protected static native float[] RT_GetEnergy();
    protected static native float[] RT_NormalizeFrames(float[] score, int CONST_FEATURE_DIM);
    protected static native int RT_Init();
    protected static native int RT_Destroy();
    // Blocks until the pending native job signals completion
    protected static void WaittingThreadJob() throws InterruptedException
    {
    	// Fast path that skips the lock; hasThreadJob is volatile, so this read sees the
    	// listener's latest write.
    	if(false == hasThreadJob)
    	{
    		return;
    	}
    	synchronized (WAITLock) {
    		// wait() releases WAITLock until the listener calls notifyAll on message 1102; the flag
    		// is checked again under the lock, so a 1102 that came first or a spurious wakeup
    		// does not leave the caller waiting or let it return early.
    		while(hasThreadJob)
    			WAITLock.wait();
		}
    }
    
    protected static native void GetSavedScore(int nType, RecognitionResult objResultInfo);
    protected static native void GetAssessmentSavedResult(AssessmentResult objAssessmentResult);
    /**
     * Affects only messages that arrive afterwards; passing null stops Message posting but not
     * logging or forwarding to the service.
     */
    protected static void SetCallbackHandler( Handler handler)
    {
    		mCallbackHandler = handler;
    }
    
    /**
     * Receives every native message synchronously on the calling thread, before anything is posted
     * to the handler; null turns forwarding off.
     */
    private static InativeMessageListener mService = null;
    protected static void SetService( InativeMessageListener service)
    {
    		mService = service;
    }
    
    /**
     * processEntry is synchronized on the single listener instance, so callbacks that arrive on
     * several threads are handled one at a time.
     */
    private static class nativeMessageListener implements InativeMessageListener
    {
		@Override
		public synchronized int processEntry(int nMsg, long nParam1, long nParam2, int nParam3, Object objParam) {
			ALOG.e("MSG From native : " + nMsg + "," + nParam1 + ", " + nParam2 + ", " + nParam3 + "," + (null == objParam ? "null" : objParam.toString()));
			if(null != mService)
			{
				// Runs on the native callback thread while the listener's lock is held; its return
				// value is ignored.
				mService.processEntry(nMsg, nParam1, nParam2, nParam3, objParam);
			}
			// a native job has started
			if(IDIOSTT_EDU_ENG_API.M_ENG_THREAD_JOB_START == nMsg)
			{
				synchronized (WAITLock) {
					// Set while holding WAITLock, so it cannot interleave with the end-of-job
					// block that clears the flag.
					hasThreadJob = true;
				}
			}
			
			final Message msg = Message.obtain();
			msg.what = nMsg;
			// nParam1 and nParam2 are narrowed to int, which keeps only the low 32 bits: for
			// example, 4294967301L (0x100000005) becomes 5. nParam3 is not copied into the
			// Message.
			msg.arg1 = (int) nParam1;
			msg.arg2 = (int) nParam2;
			msg.obj = objParam;
			// Read into a local once, so a concurrent SetCallbackHandler(null) between the null
			// check and the post cannot cause a NullPointerException.
			final Handler handler = mCallbackHandler;
			if(null != handler)
			{
				
				// The message and the handler set when it arrived are captured as final, and the
				// message is sent from inside a posted Runnable. It therefore reaches that handler
				// only after the Runnable runs on the handler's thread.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						handler.sendMessage(msg);
						
					}
				});
			}
			// the native job has finished; release waiting threads
			if(IDIOSTT_EDU_ENG_API.M_ENG_THREAD_JOB_END == nMsg)
			{
				// Calling notifyAll before clearing the flag is harmless: woken waiters must
				// reacquire WAITLock, which stays held until hasThreadJob is false, so their loop
				// then exits.
				synchronized (WAITLock) {
					WAITLock.notifyAll();
					hasThreadJob = false;
				}
			}
			// Always reports 1 to the native side, whatever the service or the handler did.
			return 1;
		}
    }
    /**
     * The single listener instance, created during class initialization after the library load
     * above.
     */
    private final static nativeMessageListener mInativeMessageListener = new nativeMessageListener();
    /**
     * Null until SetCallbackHandler is called; while it is null, messages are only logged and
     * forwarded to mService.
     */
    private static Handler mCallbackHandler = null;
    private static Object WAITLock = new Object();
    /**
     * Volatile because WaittingThreadJob reads it once without holding WAITLock.
     */
    private static volatile boolean hasThreadJob = false;
    
    /**
     * Has its own static initializer, so using PowerSttEng alone also loads the library; a
     * repeated System.loadLibrary of the same name in the same class loader is ignored.
     */
    static final class PowerSttEng
    {
    	static 
    	{
    		System.loadLibrary("DioSttEduENG");
    	}
        protected static native int PostFrameProc(int control);
        protected static native int GetPostFrameProcFlag();
        protected static native int GetTimeoverInterval();
        protected static native int SetTimeoverInterval(int nTimeoverInterval);
        protected static native int SetAcceptThreshold(int nAcceptThreshold);
        protected static native int GetAcceptThreshold();
        protected static native int SetAcceptThresholdParameter(int fCoef1, int fCoef2, int fCoef3, int fCoef4);
        protected static native int SetWordList(int nRecogResultCount, String strList);
        protected static native float[] GetEnergy();
        protected static native short[] GetRecordedPCM();
        protected static native int GetGpauseLength();
        protected static native int SetGpauseLength(int nGpauseLength);
        protected static native int GetCMS();
        protected static native int SetCMS(int bCMSFlag);
        protected static native int GetGender();
        protected static native int ChangeGender(int nGender);
        protected static native void InitVoiceC(int nVoiceC);
        protected static native long GetDIRTimeStemp(int index);
        protected static native float[] GetPitch(short[] pPCM, int nSampleRate, int nLength);
        protected static native short[] GetEPDPCM();
        protected static native int GetResultCode(int index);
        protected static native int FrameProcC(short[] pPCM);
        protected static native int FrameProcBatch(short[] pPCM);
        protected static native int GetPartialResultCount(int nIndex);
        protected static native int[] GetPartialResultArray(int nIndex);
        protected static native float[] GetPartialResultArrayFloat(int nIndex);
        protected static native String GetPartialResultString(int nIndex, int i);
        protected static native int FrameProcTranscription(short[] pPCM);
        /**
         * A separate native creation call taking an int and a path; unlike the outer Create, it
         * passes no listener object.
         */
        protected static native int Create(int nVoiceC, String strDatabasePath);
        protected static native void Destroy();
        protected static native int GetSetSpeechLengthFrame();
        protected static native int SetSpeechLengthFrame(int nValue);
        protected static native int GetRecogMode();
        protected static native int DecodProc();
        protected static native int GetResult();
        
    }
}
