package com.cylazo.stt.SDK;

/**
 * API 를 사용하기 위한 라이센스 정보에 필요한 product 정보를 담고 있는 클래스
 * 
 * <pre>
 * 사용자는 직접 이것을 수정할 수 없으며, Project 에서 제공하는 값을 사용해야 한다.
 * </pre>
 * 
 */
final public class DioSDKInfo {
    /**
     * Cylazo STT For Education Android SDK
     */
    public static final String Name = "Cylazo STT For Education Android SDK";

    /**
     * Cylazo STT For Education Android SDK package
     */
    public static final String Description = "Cylazo STT For Education Android SDK package";

    /**
     * packacge명.cfg class명 String.
     */
    public static final String cfgClassName = "com.cylazo.stt.DioSDKcfg";

    /**
     * Cylazo STT For Education Android SDK Engine
     */
    public static final int DIOSTT_EDU_ENG_API_PRODUCT_CODE = 1;

    /**
     * Cylazo STT For Education Android SDK Service
     */
    public static final int DIOSTT_EDU_ENG_API_SERVICE_PRODUCT_CODE = 2;
}
