package com.cylazo.stt.common;

/**
 * 오디오 처리 관련 인터페이스
 * This interface manage audio data.
 */
public interface IAudioIn {
	/**
	 * 기존 Buffer (Audio_Recorder 방식)<br>
	 * 
	 * 현재버전은 Audio buff를 넘긴다
	 */
	public short[] getBuffer();
	
	
	/**
	 * my buffer control<br>
	 * 
	 * 현재버전은 Audio buff를 넘긴다<br>
	 * getBuf(); : Audio_Recorder 방식
	 */
	public int getBuf();
	
	
	/** audio stop()<br>
	 */
	public int Stop();

	/** audio start()<br>
	 */
	public int Start();

	
}
