package com.cylazo.stt.SDK;

/**
 * 엔진에 필요한 sdk 인터페이스.
 */
public interface IEngineAPI extends IDioAPI {

}
