package com.cylazo.stt.widget.Interface;

/**
 * Marks information that a wave view shows.
 */
public interface WaveViewInfo {
}
