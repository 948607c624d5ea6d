/*
 * Wraps a native spoken-English assessment engine behind one shared instance. Construction checks
 * a license and creates the engine from a resource path; Destroy releases it. Nearly every method
 * forwards to nativeDioSttEduENG, so the native side holds the state the calls share. Result
 * getters allocate an empty object, let native code fill it, and return it. Four audio parameter
 * names are routed to AudioIn instead of the engine.
 */
package com.cylazo.stt.EduEng;

import android.os.Handler;

import com.cylazo.stt.Exception.APIISNotAvailableException;
import com.cylazo.stt.Exception.LicenseCheckFailException;
import com.cylazo.stt.SDK.DioVersion;
import com.cylazo.stt.SDK.IEngineAPI;
import com.cylazo.stt.common.ALOG;
import com.cylazo.stt.common.AudioIn;
import com.cylazo.stt.common.DioConfigLoader;
import com.cylazo.stt.common.IParamSetter;

import java.util.Date;

/**
 * <b>DIOSTT EDU APIS</b>
 */

public class DIOSTT_EDU_ENG_API implements IEngineAPI, IDIOSTT_EDU_ENG_API, IParamSetter{

	public static final DioVersion version = new DioVersion(2, 0, 0, 6604, new Date(2016 - 1900, 7 - 1, 17), "DIOSTT_EDU_ENG_API");
	
	public static final String LicenseStringFieldName = "DIOSTT_EDU_ENG_API_ConfirmString";
	public static final String RESOURCE_PATH_FieldName = "DIOSTT_EDU_ENG_API_RESOURCE_PATH";
	
	/**
	 * Created on the first getInstance call. Later calls, until Destroy, return this same object
	 * and ignore any license string or dbPath passed to them.
	 */
	private static DIOSTT_EDU_ENG_API instance = null;

	/**
	 * Both steps must succeed before the object exists; failure surfaces as an exception, never as
	 * a half-built instance.
	 */
	protected DIOSTT_EDU_ENG_API( String licenseString, String dbPath) throws LicenseCheckFailException {

		// CHECK LICENSE
		int result = nativeDioSttEduENG.CheckLicenseInfo();
		// Only when the native side does not already report a valid license (1) is the supplied
		// string checked.
		if( result != 1 )
		{
			result = CheckLicense(licenseString);
		}
		if(	result != 1){
			ALOG.e("CheckLicense1 : " + result);
			throw new LicenseCheckFailException(-7);
		}
		// CREATE ENGINE
		result = Create(dbPath);
		// A Create result of -1 is reported as a license failure. Any other value besides 1 is
		// treated as a bad resource path.
		if( result != 1)
		{
			if(result == -1){
				ALOG.e("CreateA : " + result);
				throw new LicenseCheckFailException(-7);
			}else{
				ALOG.e("CreateB : " + result);
				throw new IllegalArgumentException("Check DB_Path!");
			}
		}
	}
	@Deprecated
	private int CHECK_STATE() {
		return -1;
	}
	
	private int CheckLicense(final String licenseString) {
		return nativeDioSttEduENG.CheckLicense(licenseString, "", 0, 0);
	}
	
	private int Create(final String dbPath) {
		return nativeDioSttEduENG.Create(dbPath);
	}
	
	/**
	 * Lazily builds the shared instance from values found through the config loader, using the
	 * same field names DioSDKcfg declares.
	 */
	public static IDIOSTT_EDU_ENG_API getInstance() throws APIISNotAvailableException, LicenseCheckFailException {
		if (instance== null) {
			instance = new DIOSTT_EDU_ENG_API( getLicenseString(), getRESOURCE_PATH());
		}
		if( instance == null ){
			throw new APIISNotAvailableException(-1000);
		}
		return instance;
	}
	
	/**
	 * Package-private variant for callers that supply the license and path directly. It has no
	 * effect once an instance exists.
	 */
	static IDIOSTT_EDU_ENG_API getInstance(final String licenseString, final String dbPath) throws APIISNotAvailableException, LicenseCheckFailException {
		if (instance== null) {
			instance = new DIOSTT_EDU_ENG_API( licenseString, dbPath);
		}
		if( instance == null ){
			throw new APIISNotAvailableException(-1000);
		}
		return instance;
	}

	@Override
	@Deprecated
	public void Batchlist(String list_file, String bc_path){
	}

	/**
	 * A null default means a missing entry reaches the constructor as null.
	 */
	private static String getLicenseString(){
		return DioConfigLoader.getCFGString(LicenseStringFieldName, null);
	}
	public static String getRESOURCE_PATH(){
		return DioConfigLoader.getCFGString(RESOURCE_PATH_FieldName, null);
	}
	// ========================================
	// OVERRIDE
	// ======================================== 
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * The native engine is released only here, not in finalize. instance is cleared, so
	 * getInstance afterwards creates the engine again.
	 */
	public void Destroy() {
		nativeDioSttEduENG.Destroy();	
		instance = null;
	}
	@Override
	@Deprecated
	public int CheckLicenseString(String license) {
		return -1;
	}

	@Override
	public int SetParameter(String name, int value) {
		// Prefixing with "" turns a null name into the text "null", so the comparisons cannot
		// throw and a null name just returns -1.
		String key = "" + name;
		if (key.equals("dBMultiplier")
				|| key.equals("dBShifter")
				|| key.equals("frontSampleLengthToSkip")
				|| key.equals("skipFirstZeros") ) {
			// These four parameters belong to audio input handling, not the native engine. Any
			// other name is rejected with -1.
			return AudioIn.SetParameter(name, value);
		}
		return -1;		

	}

	@Override
	public int GetParameter(String name) {
		String key = "" + name;
		if (key.equals("dBMultiplier")
				|| key.equals("dBShifter")
				|| key.equals("frontSampleLengthToSkip")
				|| key.equals("skipFirstZeros") ) {
			return AudioIn.GetParameter(name);
		}
		return -1;		

	}
	
	@Override
	public int ReSetParameterDefault(String name) {
		String key = "" + name;
		if (key.equals("dBMultiplier")
				|| key.equals("dBShifter")
				|| key.equals("frontSampleLengthToSkip")
				|| key.equals("skipFirstZeros") ) {
			return AudioIn.ReSetParameterDefault(name);
		}
		return -1;		
	}
	
	@Override
	public int RT_Init() {
		return nativeDioSttEduENG.RT_Init();	
	}
	
	@Override
	public int RT_Destroy() {
		return nativeDioSttEduENG.RT_Destroy();	
	}

	@Override
	public float[] RT_ExtractFrame(short[] _data, int _frame_size) {
		return nativeDioSttEduENG.RT_ExtractFrame(_data, _frame_size);
	}

	@Override
	public float[] RT_GetEnergy() {
		return nativeDioSttEduENG.RT_GetEnergy();
	}

	@Override
	public float[] RT_Extract(short[] _data, int _frame_size) {
		return nativeDioSttEduENG.RT_Extract(_data, _frame_size);
	}

	@Override
	public float[] RT_NormalizeFrames(float[] _features, int _frame_size) {
		return nativeDioSttEduENG.RT_NormalizeFrames(_features, _frame_size);
	}
	
	@Override
	public int SetText(int _form, String _refText) {
		ALOG.e("SetText" + " (" + _form + "): " + _refText);
		return nativeDioSttEduENG.SetText(_form, _refText);
	}

	@Override
	public int GetTimeLimit() {
		return nativeDioSttEduENG.GetTimeLimit();
	}

	@Override
	public int SetTimeLimit(int limit_sec) {
		return nativeDioSttEduENG.SetTimeLimit(limit_sec);
	}

	@Override
	public int GetPauseThreshold() {
		return nativeDioSttEduENG.GetPauseThreshold();
	}

	@Override
	public int SetPauseThreshold(int threshold) {
		return nativeDioSttEduENG.SetPauseThreshold(threshold);
	}
	
	@Override
	@Deprecated
	public int GetTextForm() {
		return -1;
	}
	
	@Override
	public int DumpReferenceTable() {
		return nativeDioSttEduENG.DumpReferenceTable();
	}	
	
	
	
	
	
	@Override
	public int SetLevel(int nLevel) {
		return nativeDioSttEduENG.SetLevel(nLevel);
	}
	@Override
	public int GetLevel() {
		return nativeDioSttEduENG.GetLevel();
	}

	@Override
	public int SetVTLN(float vtln) {
		return nativeDioSttEduENG.SetVTLN(vtln);
	}


	@Override
	public int SetVoiceProfile(int nVoice) {
		return nativeDioSttEduENG.SetVoiceProfile(nVoice);
	}

	@Override
	public int GetVoiceProfile() {
		return nativeDioSttEduENG.GetVoiceProfile();
	}

	@Override
	public boolean IsSetText() {
		// Native code reports 1 for true; every other value maps to false.
		if (nativeDioSttEduENG.IsSetText() == 1){
			return true;
		}else{
			return false;
		}
	}


	

	@Override
	public int GetImportanceWord(String word) {
		return nativeDioSttEduENG.GetImportanceWord(word);
	}

	@Override
	public String GetG2PResult(String nWord) {
		return nativeDioSttEduENG.GetG2PResult(nWord);
	}
	
	@Override
	public String GetMinimalPairList(String nWord)
	{
		return nativeDioSttEduENG.GetMinimalPairList(nWord);
	}

//////////////////////////// Callback 
	@Override
	public void SetCallbackHandler(Handler handler){
		nativeDioSttEduENG.SetCallbackHandler(handler);
	}
/////////////////////////// Engine

	@Override
	public int RecognitionBatch(short[] input){
		return nativeDioSttEduENG.RecognitionBatch(input);
	}
	@Override
	@Deprecated
	public int RecognitionBatch(boolean doFilling, short[] input){
		// doFilling is ignored; this behaves exactly like the one-argument overload.
		return nativeDioSttEduENG.RecognitionBatch(input);
	}
	@Override
	public int RecognitionStart(){
		return nativeDioSttEduENG.RecognitionStartNative();
	}
	@Override
	public int RecognitionStop(){
		return nativeDioSttEduENG.RecognitionStopNative();
	}
	@Override
	public int RecognitionFrame(short[] buffer, Boolean isEndSpeech){
		// The Boolean is unboxed, so a null isEndSpeech throws a NullPointerException. true is
		// passed as 1 and false as 0.
		return nativeDioSttEduENG.RecognitionFrame(buffer, isEndSpeech?1:0, 0);
	}

	@Override
	public RecognitionResult GetBatchResultScore() {
		// Selector 1 asks for the batch result and 0 for the frame result. A count of zero or less
		// returns null instead of an empty object.
		RecognitionResult temp_saved_result = new RecognitionResult();
		nativeDioSttEduENG.GetSavedScore(1, temp_saved_result);
		if( temp_saved_result.result_cnt <= 0 ){
			return null;
		}
		return temp_saved_result;
	}
	@Override
	public RecognitionResult GetFrameResultScore() {
		RecognitionResult temp_saved_result = new RecognitionResult();
		nativeDioSttEduENG.GetSavedScore(0, temp_saved_result);
		if( temp_saved_result.result_cnt <= 0 ){
			return null;
		}
		return temp_saved_result;
	}
	@Override
	public void WaittingThreadJob() throws InterruptedException {
		nativeDioSttEduENG.WaittingThreadJob();
	}
	@Override
	public AssessmentExtraResult GetExtraResult() {
		// Always returns an object; if native code fills nothing, every field stays zero.
		AssessmentExtraResult result = new AssessmentExtraResult();
		nativeDioSttEduENG.GetExtraResult(result);
		return result;
	}
	
	@Override
	@Deprecated
	public int Assessment(RecognitionResult reference, RecognitionResult frame){
		// Passes zero-filled buffers sized from each result's EPD_sample_cnt in place of real
		// audio. A negative count throws NegativeArraySizeException.
		short[] referencePcm = new short[reference.EPD_sample_cnt];
		short[] framePcm = new short[frame.EPD_sample_cnt];

		return nativeDioSttEduENG.Assessment(reference, referencePcm, frame, framePcm);
	}
	
	@Override
	public int Assessment(RecognitionResult reference, short[] referencePcm, RecognitionResult frame, short[] framePcm){
		return nativeDioSttEduENG.Assessment(reference, referencePcm, frame, framePcm);
	}
	
	@Override
	public short[] GetAssessmentEPDBuffer(int sampleCount){
		return nativeDioSttEduENG.GetAssessmentEPDBuffer(sampleCount);	
	}
	@Override
	public short[] GetScoreEPDBuffer(int sampleCount){
		return nativeDioSttEduENG.GetScoreEPDBuffer(sampleCount);
	}
	@Override
	public AssessmentResult GetAssessmentResult(){
		// word_cnt and pScore stay at 0 and null unless the native call sets them.
		AssessmentResult result = new AssessmentResult();
		nativeDioSttEduENG.GetAssessmentSavedResult(result);
		return result;
	}
	@Override
	public AssessmentExtraResult GetAssessmentExtraResult(){
		AssessmentExtraResult result = new AssessmentExtraResult();
		nativeDioSttEduENG.GetAssessmentExtraResult(result);
		return result;
	}

	 @Override
	public  DioVersion getVersionInfo() {
		return version;
	}
}
