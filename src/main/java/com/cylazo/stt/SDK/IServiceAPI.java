package com.cylazo.stt.SDK;

/**
 * 서비스에 필요한 sdk 인터페이스.
 */
public interface IServiceAPI<I extends IDioAPI> extends IDioAPI {

}
