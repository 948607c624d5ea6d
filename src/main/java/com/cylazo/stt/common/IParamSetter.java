package com.cylazo.stt.common;

/**
 * 컨트롤러: 파라미터 관리
 * Param Setter Interface
 *
 */
public interface IParamSetter {
	
	/**
	 * 파라미터 키
	 */
	public final String	ParamNameDBShifter		= "dBShifter";
	/**
	 * Interface fields are implicitly public static final, so these key strings are constants
	 * shared by every IParamSetter.
	 */
	public final String	ParamNameDBMultiplier		= "dBMultiplier";
	public final String ParamNameFrontSampleLengthToSkip = "frontSampleLengthToSkip";
	public final String ParamNameSkipFirstZeros = "skipFirstZeros";
	
	/**
	 * 파라미터 설정
	 * @param name
	 * @param value
	 */
	public int SetParameter(String name, int value);
	/**
	 * 파라미터 설정값 획득
	 * @param name
	 */
	public int GetParameter(String name);
	/**
	 * 파라미터값 기본값으로 변경
	 * @param name
	 */
	public int ReSetParameterDefault(String name);

}
