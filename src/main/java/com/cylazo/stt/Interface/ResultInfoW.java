package com.cylazo.stt.Interface;

import com.cylazo.stt.widget.Interface.WaveViewInfo;

/**
 * Result information combined with wave view information.
 */
public interface ResultInfoW extends ResultInfo, WaveViewInfo 
{
	

}
