/*
 * Reads static fields of a configuration class found by name through reflection, returning the
 * caller's default when the class, field or value can't be read.
 */
package com.cylazo.stt.common;

import java.lang.reflect.Field;

/**
 * 유저를 위한 설정변수들을 동적으로 로드하기 위해 만든 Loader Class.
 * 
 *
 */
public final class DioConfigLoader {
	
	public static final String cfgClassName		= "com.cylazo.stt.DioSDKcfg";
	
	/**
	 * Get DioSDKcfg value type of String 
	 * @param valuename
	 */
	public static String getCFGString(String valuename, String defValue){
		
		try {
			Class<?> commonClass = Class.forName(cfgClassName);
			Field commCfg =  commonClass.getDeclaredField(valuename);
			commCfg.setAccessible(true);
			// A field that is not a String throws ClassCastException here, and the catch returns
			// defValue instead.
			String cfg  = (String)commCfg.get(null);
			ALOG.d(valuename +": " +cfg);
			return cfg;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return defValue;
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T getCFGType(String valuename, T defValue){
		
		try {
			Class<?> commonClass = Class.forName(cfgClassName);
			Field commCfg =  commonClass.getDeclaredField(valuename);
			commCfg.setAccessible(true);
			Object cfg  = commCfg.get(null);
			ALOG.d(valuename +": " +cfg);
			// After erasure this cast is unchecked, so a wrong type fails only where the caller
			// uses the result.
			return (T) cfg;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return defValue;
	}
	
	
}
