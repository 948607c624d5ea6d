package com.cylazo.stt.common;

import android.media.MediaRecorder.AudioSource;

import java.util.GregorianCalendar;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 오디오입력 관리 클래스.<br>
 * 
 * 녹음시작 => 모듈 시작
 * 버퍼링 =========================> 부가정보 추출, 측정정보 추출  :: Filter
 * 샘플값 전달 ===================> 음성인식 ASR :: PlugIn
 * 정지 => 모듈 정지
 *
 */
public final class DioAudioRecorder {
	/**
	 * 모듈 종류 필터
	 */
	static public final int MODULE_TYPE_FILTER = 0;
	/**
	 * 모듈 종류 PlugIn
	 */
	static public final int MODULE_TYPE_PLUGIN = 1;
	
	/**
	 * 녹음관련 이벤트
	 * <pre>
	 * 아규먼트 3개
	 * _____timeStamp_____eventWhat_____eventObject
	 * method call  #1 onEvent(long ,int ,long)
	 * </pre>
	 * timeStamp = 녹음시작 시간. 이벤트관련 고유 구분인자<br>
	 * eventObject = 녹음에서 발생하는 경우 넘어오는 녹음된 총 데이터 길이값 (샘플 수)
	 */
	public	static interface	EventCallbackListener {
		/**
		 * 이벤트 발생시 전달되는 메소드
		 */
		public abstract void onEvent(long timeStamp,int EventWhat,long eventObject);
	}

	static public class DioAudioRecorderConfigure {
		public final int sampleRate;
		public final int channel;
		@SuppressWarnings("deprecation")
		public final int audioRecMode;
		
		@SuppressWarnings("deprecation")
		public DioAudioRecorderConfigure() {
			this.sampleRate = 16000;
			this.channel = 1;
			this.audioRecMode = AudioSource.VOICE_RECOGNITION;
		}
		
	}
	
	static abstract class DioAudioRecorderModuleBase<P extends DioAudioRecorderModuleBase<P>> {
		protected	DioAudioRecorder	mAudioRecorder;
		protected	boolean				started 	= false;
		protected	boolean				enable 		= true;
		protected	boolean				initOK 		= false;
		protected	boolean				configOK 	= false;
		protected	boolean				hasNoError 	= false;
		
		/**
		 * 모듈 등록 처리
		 */
		int onAttach(DioAudioRecorder recorder){
			this.mAudioRecorder = recorder;
			// onAdd runs before configuration; a nonzero result aborts with initOK still false.
			int ret = onAdd();
			if(ret != 0) return ret;
			
			initOK = true;
			
			if(mAudioRecorder.getAudioConfigure()!=null){
				ret = applyAudioConfigure(mAudioRecorder.getAudioConfigure());
				if(ret != 0) return ret;
				// A module attached during a recording starts at once with that recording's
				// timestamp.
				if(mAudioRecorder.isRec){
					Start(mAudioRecorder.recStartTimeStemp);	// Sound 처리를 하길 시작한다 알림
				}
			}
			
			return 0;
		}
		
		/**
		 * 모듈 해제 처리
		 */
		void onDettach(){
			// Stop runs before the flags are cleared, so onRecordingStop is still called.
			if(started) Stop();
			
			started 	= false;
			initOK 		= false;
			configOK 	= false;
			hasNoError 	= false;
			onRemove();
		}
		
		int applyAudioConfigure(DioAudioRecorderConfigure cfg){
			this.configOK = false;
			
			int res = onChangeConfigure(mAudioRecorder.getAudioConfigure());
			if( res != 0 ) return res;
			
			this.configOK = true;
			
			return 0;
		}
		
		void Start(long timeStamp){
			// Without init and configuration, onRecordingStart is never called.
			if( enable == false || initOK == false || configOK == false){
				started = false;
				
			}else{
				started = true;
				onRecordingStart(timeStamp);
			}
		}
		
		void Stop(){
			if(started){
				onRecordingStop();
			}
			started 	= false;
		}
		
		
		////////////////////////////////////////

		/**
		 * Module Configure Apply 처리.<p>
		 * 녹음이 시작 처리 되지 않은 상태에서는 상관 없지만, 녹음진행 중에는 적용이 되서는 곤란하다
		 */
		protected abstract int onChangeConfigure(DioAudioRecorderConfigure cfg);
		
		/**
		 * onAttach() 에서 onChangeConfigure() 전에 불린다.<br>
		 * return 0 : 정상적인 추가 처리불가시 0 이외의 값을 리턴해야하는데 값은 public static final int 정의를 리턴시키면된다.<br> 
		 */
		protected int onAdd() { return 0; }
		
		/**
		 * 모듈이 제거될때(onDettach()) 마지막으로 한번 호출<br>
		 * 원하면 사용하는 메소드 
		 */
		protected void onRemove() { }
		
		/**
		 * 이벤트처리
		 */
		protected abstract void onRecordingStart(long timeStamp);
		
		/**
		 * 이벤트처리
		 */
		protected abstract void onRecordingStop();
		
		/**
		 * 전달값 : Module에서 정의한 값(int)
		 */
		protected final void sendMessage(int msg){
			mAudioRecorder.onModuleMSG(this, msg);
		}
		
		public	boolean	isInitOK()		{ return initOK;	}
		public	boolean	isConfigOK()	{ return configOK;	}
		public	boolean	isEnable()		{ return enable;	}
		public final	void	setEnable(boolean state){ enable = state;	}
		/**
		 * All five flags must hold; a filter or plug-in is processed only while this is true.
		 */
		public	boolean	statOK()		{ return started && enable && initOK && configOK && hasNoError; }
	}
	
	/* ==================================================================================== */
	/* ==================================================================================== */
	/**
	 * {@link DioAudioRecorderFilterBASE}<br>
	 * 모듈 추가용 비어있는 프로세스 상속용 클래스.<br>
	 * (오디오입력 Buffer 처리용 {@link #onFrameBuffer(short[])} )
	 */
	static public abstract class DioAudioRecorderFilterBASE<P extends DioAudioRecorderFilterBASE<P>> extends DioAudioRecorderModuleBase<P> {
		/**
		 * 핵심처리 메소드<br>
		 * 오디오 프레임처리 메소드<br>
		 * @return 변형한 입력값또는 처리하지 않을 때 입력값 그대로
		 */
		abstract protected short[] onFrameBuffer(short[] audioFrame);
		
		protected final short[] ProcessBuff(short[] inBuff) {
			short[] outBuff = inBuff;
			if(statOK()){
				outBuff = onFrameBuffer(inBuff);
				
				// Clearing hasNoError makes statOK() false, so this filter is skipped on every
				// later frame, and the unchanged input goes on.
				if(outBuff == null ||  outBuff.length !=  inBuff.length) {
					/*statOK()의 마지막 조건때문에 이렇게 처리한다.*/
					hasNoError = false;
					outBuff = inBuff;
				}
			}
			
			return outBuff;
		}
	}

	/**
	 * {@link DioAudioRecorderPlugInBASE}<br>
	 * 모듈 추가용 비어있는 프로세스 상속용 클래스.<br>
	 * (오디오입력 Buffer 처리용 {@link #SendBuff(short[])} )
	 */
	static public abstract class DioAudioRecorderPlugInBASE<P extends DioAudioRecorderPlugInBASE<P>> extends DioAudioRecorderModuleBase<P> {
		// 전용쓰래드
		private final ExecutorService executor = Executors.newSingleThreadExecutor();
		Future<?> future 		= null;
		volatile short[] currFrame	= null;
		Object	waitLock		= new Object();
		Object	onRecordingFrameLock= new Object();
		volatile boolean threadRunFlag	= false;
		
		/**
		 * 전용 쓰레드에서 전달된 프레임을 처리하는 루프.
		 */
		Callable<Integer> runCycle = new Callable<Integer>() {
			@Override
			public Integer call() {

				// The loop also ends when statOK() turns false, for example when super.Start left
				// started false.
				while( threadRunFlag && statOK()){
					
					synchronized (waitLock) {
						if(currFrame == null){
							onWaitFrame();
						}else{
							// The frame is processed while waitLock is held, so a SendBuff for the
							// next frame blocks until this one has finished.
							onRecordingFrame(currFrame);
							currFrame = null;
							/*onRecordingFrame 처리가 끝났음을 알려줌*/
							synchronized (onRecordingFrameLock) {
								onRecordingFrameLock.notifyAll();
							}
						}
					}
				}
				// Wakes a waitProcess still waiting for a frame this loop will not process.
				synchronized (onRecordingFrameLock) {
					onRecordingFrameLock.notifyAll();
				}
				return 0;
			}
		};
		
		/**
		 * 처리할 버퍼가 없을 때 호출.
		 *  * 처리해야할 속도 주의
		 */
		protected void onWaitFrame() {
		}
		
		/**
		 * 전달된 오디오 프레임 처리.
		 */
		abstract protected void onRecordingFrame(short[] audioFrame);
		
		@Override
		void Start(long timeStamp){
			// Stopping first keeps a repeated Start from leaving an earlier loop running.
			// hasNoError and threadRunFlag must be set before submit, or the loop's first
			// condition check exits at once.
			Stop();
			super.Start(timeStamp);
			threadRunFlag = true;
			hasNoError = true;
			future = executor.submit(runCycle);
		}
		
		@Override
		void Stop() {
			synchronized (waitLock) {
				threadRunFlag = false;
				// Waits at most 100 ms for the loop to return, then cancels it with an interrupt.
				if(future != null && ! future.isCancelled() && ! future.isDone()){
					try {
						future.get(100, TimeUnit.MILLISECONDS);
					} catch (InterruptedException | ExecutionException e) {
						e.printStackTrace();
					} catch (TimeoutException e) {
						if( future != null && ! future.isCancelled() && ! future.isDone()){
							future.cancel(true);
						}
					}
				}
				future = null;
				
				super.Stop();
			}
		}
		
		protected 	void 	SendBuff(short[] buff){
			synchronized (waitLock) {
				// A copy is stored so the plug-in's frame stays unchanged when the recorder reuses
				// its buffer. A null buff throws NullPointerException.
				currFrame = buff.clone();
			}
		}
		
		protected 	void 	waitProcess(){
			/*
			 * currFrame Null 값 처리 
			 * */
			if(currFrame == null) return;
			// Waits while a frame is pending and the loop still runs to take it, checked under the
			// lock the loop notifies on, so a frame finished before the wait or a plug-in whose
			// loop has ended (disabled at the start, for example) does not leave it waiting.
			synchronized (onRecordingFrameLock) {
				while(currFrame != null && threadRunFlag && statOK())
					try {	onRecordingFrameLock.wait();	} catch (InterruptedException e) { return; }
			}
		}
		
	}
	
	/**
	 * Filter the received message from the current Module.
	 * @param module current Module
	 * @param msg message sent from Module.
	 */
	protected void onModuleMSG(DioAudioRecorderModuleBase<?> module, int msg){
		// A module sending -1 ends the recording.
		if(msg == -1){
			RecordStop();
		}
	}
	
	/* ==================================================================================== */
	/* ==================================================================================== */
	/* XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX */

	/**
	 * Compute timestamp.
	 */
	static public final int[] calcTimeFromSample(long currentSample,int sampleCycle){
		int[] time = new int[4];
		// The divisor is samples per millisecond, so the result is milliseconds: 48000 samples at
		// 16000 Hz gives 48000/16 = 3000 ms, returned as {0,0,3,0}. A sampleCycle below 1000 makes
		// the divisor zero and throws ArithmeticException; 44100 is truncated to 44.
		long ms = currentSample/(sampleCycle/1000);
		
		// Index 0 holds hours, 1 minutes, 2 seconds and 3 the remaining milliseconds.
		time[0] = (int)( ms/(60*60*1000));
		time[1] = (int)((ms%(60*60*1000))/(60*1000));
		time[2] = (int)(((ms%(60*60*1000))%(60*1000))/(1000));
		time[3] = (int)(((ms%(60*60*1000))%(60*1000))%(1000));
		return time;
		
	}
	/**
	 * Object DioAudioRecorderConfigure
	 */
	private final static DioAudioRecorderConfigure defaultAudioRecorderConfigure = new DioAudioRecorderConfigure();
	/**
	 * Every recorder shares the same default configuration object.
	 */
	private DioAudioRecorderConfigure mAudioRecorderConfigure = defaultAudioRecorderConfigure;
	public DioAudioRecorderConfigure getAudioConfigure(){return mAudioRecorderConfigure;}
	
	// Each loop over it walks a snapshot, so plug-ins can be added or removed while recording.
	private CopyOnWriteArrayList<DioAudioRecorderPlugInBASE<?>> pluginList = new CopyOnWriteArrayList<DioAudioRecorderPlugInBASE<?>>();
	private Vector<DioAudioRecorderFilterBASE<?>> filterList = new Vector<DioAudioRecorderFilterBASE<?>>();
	/**
	 * 녹음 전용 쓰레드
	 */
	private ExecutorService 	recExecutor = Executors.newSingleThreadExecutor();
	private Future<?> 			recExecutorFuture = null;
	
	/**
	 * recording thread
	 */
	private Callable<Integer> doBackgroundThreadProcessing = new Callable<Integer>() {
		@Override
		public Integer call() {
			rec_raw();
			return 1;
		}
	};
	
	private EventCallbackListener mEventCallbackListener = null;
	
	/**
	 * 현재 버퍼가 몇샘플째 인지 확인 ( 전송하는 매 sample buf 마다 카운팅 값 갱신처리 )
	 */
	private long elapsedSamples	= 0;
	
	private 	volatile boolean 	isRec = false;	
	/**
	 * rec thread에 들어오면 변경시판처리
	 * - 한번더 진입 방어 처리
	 */	
	private	volatile boolean 	isRecCheck = false;	
	/**
	 * 녹음시작 시 시간정보 저장.<p>
	 * 현재 {@link EventCallbackListener} 콜백 매개값을 위해 활용하고 있다.
	 */
	private	long	recStartTimeStemp = 0;
	/**
	 * 모든 Audio Buffer
	 */
	private short[] 				curBuffer 		= null;
	private short[] 				curBuff_processed = null;	// 필터 처리 끝난것
		  public short[] getCurrBuffer(){
			  return curBuffer;
		  }
	/**
	 * 녹음 프레임당 샘플 수
	 */
	protected int FrameSampleLen = 0;
	/**
	 * 녹음 쓰레드 본체
	 */
	private void rec_raw(){
		// isRecCheck blocks a second entry while a recording runs; it is cleared only after the
		// finally block, so RecordStart returns -2 until teardown ends.
		elapsedSamples = 0;
		if(isRecCheck) return;
		// The timestamp is stored before isRecCheck is set and RecordStart is woken under the
		// same lock, so RecordStart's wait loop returns the value for this recording.
		synchronized (this) {
			recStartTimeStemp = new GregorianCalendar().getTime().getTime();
			isRecCheck = true;
			notifyAll();
		}
		isRec = true;
		if(mEventCallbackListener!=null) mEventCallbackListener.onEvent(recStartTimeStemp, 1 , 0);
		AudioIn audio_in = null;
		try {
			audio_in = new AudioIn(defaultAudioRecorderConfigure.sampleRate,defaultAudioRecorderConfigure.audioRecMode);
			FrameSampleLen = audio_in.FrameSampleLen;
			
			if(mEventCallbackListener!=null) mEventCallbackListener.onEvent(recStartTimeStemp, 2 , FrameSampleLen);
			// Plug-ins are started before audio capture begins, so their loops are running when
			// the first frame arrives.
			callbackToPlugIn_START(recStartTimeStemp);
			
			if(audio_in.Start() != 0) throw new IllegalStateException("AudioIn Start failed");
			while (isRec) { ////////////////////////////////////////////////////////////////////////////	

				/** audio_in.getbuffer 부분에서 버퍼를 
				 * 바꿔가면서 버퍼를 채우고 
				 * 메모리에 담습니다. 
				 * */
				//audio_recorder 받아들인 buffer
				do { curBuffer = audio_in.getBuffer(); } while(curBuffer == null);//수신될때까지기다린다
				
				// elapsedSamples is the running total of samples: with 160-sample frames it is 480 after
				// three frames, 30 ms at 16000 Hz.
				elapsedSamples 	+= audio_in.FrameSampleLen;
				if(mEventCallbackListener!=null) mEventCallbackListener.onEvent(recStartTimeStemp, 3 , elapsedSamples);
				
				// 버퍼링처리 
				// 소음처리/Peak 처리 등... 
				curBuff_processed 		=  callbackToPlugIn_ProcessBuff(curBuffer);
				
                /*ARS의 버퍼로 데이터를 전달합니다. 여기에서 백그라운드 쓰레드를 이용해서 버퍼의 대기시간을 줄입니다. 
                 *   
                 * */
				callbackToPlugIn_SendBuff(curBuff_processed);
				
				if(mEventCallbackListener!=null) mEventCallbackListener.onEvent(recStartTimeStemp, 4 , elapsedSamples);
					
			}
		} catch (Throwable e) {
			ALOG.e("AudioRecord Recording Failed " + e.toString());
		}finally {		
			// Event 5, plug-in stop and release happen only if AudioIn was constructed; event 6 is
			// always sent.
			if(audio_in!=null)
			{
				if(mEventCallbackListener!=null) mEventCallbackListener.onEvent(recStartTimeStemp, 5, elapsedSamples);
				
				/*녹음이 종료됨을 알리는 플러그인 콜백*/
				callbackToPlugIn_STOP();
				
				audio_in.Stop();
			}
		
			if(mEventCallbackListener == null){
				
			}else{
				mEventCallbackListener.onEvent(recStartTimeStemp, 6, 0);
			}
		}
		isRecCheck = false;
	}
	
	/**
	 * 녹음시작 (비동기식)<p>
	 * 
	 * 성공시 녹음시작시간을 리턴, 녹음을 시작을 시도할 수 없을때에는 -2를 리턴한다.<br>
	 * (도중에 모듈이 추가되어도 새로운 플러그인리스트 정보로 녹음진행이 된다.)
	 * @return 성공시 녹음시작시간, 실패시 -2:이미 녹음중일 경우
	 */
	public long RecordStart(EventCallbackListener listener) {
		// The listener is kept for the whole recording, because the end events are sent through
		// it.
		if(isRecCheck) return -2;
		mEventCallbackListener	= listener;// 녹음이 끝났을때 참조해야하기 때문에 저장시켜놓는다
		recStartTimeStemp		= 0;
		recExecutorFuture		= recExecutor.submit(doBackgroundThreadProcessing);
		// Waits until the recording thread has entered rec_raw and stored its timestamp, which
		// stays set even when that recording fails and ends at once.
		synchronized (this) {
			while(recStartTimeStemp == 0){
				try { wait(); } catch (InterruptedException e) { }
			}
		}
		return recStartTimeStemp;
	}
	
	/**
	 * 녹음중지 (Thread/비동기식)
	 */
	@SuppressWarnings("deprecation")
	public void RecordStop() {
		// The loop exits after the current frame; after 500 ms the thread is interrupted.
		isRec = false;
		if(recExecutorFuture != null && ! recExecutorFuture.isCancelled() && ! recExecutorFuture.isDone()){
			try {
				recExecutorFuture.get(500, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			} catch (TimeoutException e) {
				if(recExecutorFuture != null && ! recExecutorFuture.isCancelled() && ! recExecutorFuture.isDone()){
					recExecutorFuture.cancel(true);
				}
			}
		}
		recExecutorFuture = null;
	}
	
	public void removePlugIn(DioAudioRecorderPlugInBASE<?> plugIn) {
		// onDettach runs only for a module that was in the list.
		if(pluginList.remove(plugIn))plugIn.onDettach();
	}
	
	/**
	 * 모듈을 추가한다.<p>
	 * 0이상 : 현재 Index 위치<br>
	 * -100 : 등록 실패 - 이미 등록된 개체<br>
	 * -101 : 등록 실패 - 리스트 등록 에러<br>
	 * 그 외 : 등록 실패 - 모듈의 초기화/설정 에러값<p>
	 */
	public int addPlugIn(DioAudioRecorderPlugInBASE<?> plugin){

		for(DioAudioRecorderPlugInBASE<?> registered : pluginList){
			if(plugin.equals(registered)) return -100;
		}
		/*객체등록*/
		int res = plugin.onAttach(this);
		if(res != 0) return res;
		
		if(pluginList.add(plugin) == false) return -101;
		return pluginList.indexOf(plugin);
		
	}
	
	private void callbackToPlugIn_ChangeConfigure(){
		for(DioAudioRecorderPlugInBASE<?> temp : pluginList){
			temp.applyAudioConfigure(mAudioRecorderConfigure);
		}
	}
	
	/**
	 * 받은 버퍼 값을 필터 개체에서 차례로 버퍼링 처리한다.
	 */
	private short[] callbackToPlugIn_ProcessBuff(short[] inBuff){
		// A null buffer passes through without any filter.
		if(inBuff == null) return inBuff;
		
		short[] outBuff = inBuff;
		for(DioAudioRecorderFilterBASE<?> filter : filterList){
			// Filters run in list order, each one taking the previous output.
			if(filter.statOK() == false) continue;
			outBuff = filter.ProcessBuff(outBuff);
		}
		
		return outBuff;
	}
	
	private void callbackToPlugIn_START(long timeStamp){
		for(DioAudioRecorderPlugInBASE<?> temp : pluginList){
			temp.Start(timeStamp); 
		}
	}
	private void callbackToPlugIn_STOP(){
		for(DioAudioRecorderPlugInBASE<?> temp : pluginList){
			temp.Stop(); 
		}
	}
	
	
	/**
	 * 플러그인개체에서 따로 버퍼를 받아들여서 처리해야 한다.
	 */
	private void callbackToPlugIn_SendBuff(short[] inBuff){
		// All plug-ins receive the frame before any is waited on, so they work on it in parallel
		// and the recording loop only reads the next frame after every plug-in is done.
		for(DioAudioRecorderPlugInBASE<?> temp : pluginList){
			temp.SendBuff(inBuff);
		}
		/*SendBuff는 요청값만 받아두고 닫음, 처리 대기를 위해 waitProcess 이용*/
		for(DioAudioRecorderPlugInBASE<?> temp : pluginList){
			temp.waitProcess();
		}
	}
	
}
