package com.cylazo.stt.PowerSTTEng;

import com.cylazo.stt.SDK.IEngineAPI;

/**
 * Engine contract for the speech recogniser. License checking, the callback handler and version
 * info are inherited through IEngineAPI from IDioAPI, so every implementation must provide those
 * as well.
 */
public interface IPowerSTTEng extends IEngineAPI {
    public static final  int PRODUCT_CODE = 99; 
    public static final  String PRODUCT_NAME = "PowerSTTEng"; 	

    int Create(int product_code, String defaultLanguagestring );		// STT 엔진 생성
    	
    int DecodProc(); 												// 인식 프로세스 함수이다 이것을 계속 부르면 인식이 된다
    void Destroy(); 
    					
    int FrameProc(short[] value); 							// 프레임 프로세스 함수이다. 내부에 인식 카운트가 있다 20 프레임 마다 DecodProc을 호출 해야한다.
    
    int FrameProcBatch(short[] value); 						// 프레임 프로세스 함수이다. 내부에 인식 카운트가 있다 DecodProc을 호출 하지 않는다.
    int FrameProcTranscription(short[] value); 				// test function.
    int GetAcceptThreshold(); 								// 인식 결과에서 거절될 Threshold 값을 얻어옴
    short[] GetEPDPCM();									// Get end point pcm (Debug). Call this function after DecodProc
    float[] GetEnergy();									// Get Energy (Debug)
    int GetSetSpeechLengthFrame();							// 할당 Speech Length Get.
    int GetTimeoverInterval();								// 인식 제한 시간 얻기
    short[] GetRecordedPCM();								// STT에 들어간 PCM 데이터를 Fetch해간다  
    PowerSTTResult STT_GetResult(); 				// 결과 값을 얻어온다. 반드시 리절트 펌프 함수를 먼저 부르고 불러야한다 
    PowerSTTResult STT_ResultProc();						// 결과를 태운다. 이거 먼저 부르고 GetResult를 불러서 결과 얻어와야함  
    int SetAcceptThreshold(int threshold);
    int SetSpeechLengthFrame(int seconds); 					// 음성 인식에서 한 프레임당 최대 길이 설정    (단위 초) 
    int SetTimeoverInterval(int timeoverinterval);			// 인식 제한 시간 설정
    int SetWordList(int mode, String value); 				// WORDLIST를 설정하게 된다 
    int GetRecogMode();										// 설정된 인식 모드 얻기
    void InitVoice(int waitFrameSize); 				// waitFrameSize만큼 음성을 넣고 계산을 시작하여 첫단어에서 인식이 바로 되도록 한다
    long[] getDebugTimeString(StringBuilder strBuf, long start, long now);		//DEBUG Time String

    int ChangeGender(int iGender);
    int GetGender();
    float[] GetPitch(short[] value, int iTSize, int iVSize); // pitch value 값 얻기    
    int GetCMS();
    int SetCMS(int i);
    int SetGpauseLength(int value); // gpause 길이 수정값
    int GetGpauseLength(); // gpause 길이 값 얻어옴

    int GetPartialResultCount(int i);
    int[] GetPartialResultArray(int i);
    String GetPartialResultString(int i, int j);

    int pcmBufferCallback(short[] value); // set pcm buffer callback
}
