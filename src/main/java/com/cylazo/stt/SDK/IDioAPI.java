package com.cylazo.stt.SDK;

import android.os.Handler;

/**
 * 엔진, 서비스에서 필요한 sdk 인터페이스를 제공하기 위해 사용하는 클래스. SDK를 제공하기 위해 서로 다른 구동 형태에서 필요한 인터페이스를 제공해야하기
 * 때문에 이 기본인터페이스를 제공하고, 각 구동 SDK들은 자신의 형태에 맞는 인터페이스들을 추가 제공한다.
 */
public interface IDioAPI {

    /** msg.arg1에 쓰이는 값, 에러없이 정상적으로 수행됨을 의미함 */
    public static final int LICENSE_OK = 1;

    /** msg.arg1에 쓰이는 값, 서비스를 사용하기 위한 라이센스 정보가 등록되지 않았음을 의미 */
    public static final int LICENSE_NOT_EXIST = 2;

    /** CheckLicenseString 함수 사용시 Return값 , 텍스트 파일의 형식이 잘못됨 */
    public static final int LICENSE_INVALIDE_KEY = 0;

    /** CheckLicenseString 함수 사용시 Return값 , 텍스트 파일 라이센스 키의 유효기간이 지났음 */
    public static final int LICENSE_DATE_EXPIRED = -1;

    /** CheckLicenseString 함수 사용시 Return값 , 라이센스 확인이 불가능한 엔진정보 */
    public static final int LICENSE_FAIL_UNKNOWN = -5;

    /** CheckLicenseString 함수 사용시 Return값 , 라이센스 확인이 불가능한 엔진정보 */
    public static final int LICENSE_FAIL_UNKNOWN2 = -7;

    /** CheckLicenseString 함수 사용시 Return값 , 라이센스 엔진정보와 텍스트 파일의 엔진정보가 같지 않음 */
    public static final int LICENSE_INVALID_PRODUCT = -6;

    /**
     * 발생하는 이벤트들을 처리받을 핸들러를 저장할 함수.
     * 
     * @param handler
     *            이벤트들을 처리받을 핸들러
     */
    public void SetCallbackHandler(Handler handler);

    /**
     * 해당 엔진의 버전 정보를 가져오는 함수
     * 
     * @return 버전 정보를 담은 DioVersion 객체를 가져온다
     */
    public DioVersion getVersionInfo();

    /**
     * 해당 엔진에 필요한 라이센스 키값을 받아오는 함수
     * 
     * @return 수행 결과 값
     *         <ul>
     *         <li><b>성공</b> <code>return 1 </code></li>
     *         <li><b>실패</b> <code>정의한 API에러값 (동일하게 Listener 의 onFailure에서 msg.arg1로도 받음)</code></li>
     *         </ul>
     */
    public int CheckLicenseString(String strLisence);
}
