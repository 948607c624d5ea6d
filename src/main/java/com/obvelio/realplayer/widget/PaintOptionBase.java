/*
 * Groups the background, waveform and baseline Paint slots that both views' paint options extend.
 */
package com.obvelio.realplayer.widget;

import android.graphics.Paint;

public class PaintOptionBase
{
    public Paint backgroundPaint = null;
    public Paint waveformPaint = null;
    public Paint baselinePaint = null;
}
