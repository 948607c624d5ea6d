/*
 * Lets a caller feed a wave view sample buffers, start and stop its drawing, play from a time in
 * seconds and place a progress line.
 */
package com.cylazo.stt.widget.Interface;

import com.cylazo.stt.common.AudioOut;

/**
 * A view that draws PCM as it arrives and plays it back.
 */
public interface PcmViewController {

	void StartDrawing(boolean refreshWave);

	void StopDrawing();

	void appendPCM(short[] pcm);

	int getMaxFrameCount();

	void playBuffer(AudioOut out, float second, AudioOut.PlayBackCallback callback);

	void setProgressLine(float second);
}
