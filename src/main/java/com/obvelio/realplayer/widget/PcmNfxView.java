/*
 * Shows a recorded 16-bit PCM clip as a curve and plays back either the whole clip or one word of
 * it. appendPcmWithResult resets state and fits the horizontal scale to the clip. It copies the
 * samples into pcmBuffer and, when eduEngine is set, per-frame peak and trough energies into the
 * raw buffers. updateWaveform then groups samples into buckets whose count fixes the curve's
 * width, and onDraw traces the stored frame peaks. All three buffers are accessed under the
 * pcmBuffer lock, and word playback uses the source given to setResult plus the wordRanges table.
 */
package com.obvelio.realplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.cylazo.stt.EduEng.DIOSTT_EDU_ENG_API;
import com.cylazo.stt.EduEng.IDIOSTT_EDU_ENG_API;
import com.cylazo.stt.Exception.APIISNotAvailableException;
import com.cylazo.stt.Exception.LicenseCheckFailException;
import com.cylazo.stt.common.AudioOut;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

public class PcmNfxView extends View
{

    /**
     * Adds the curve, highlight, marker and text slots; setWavePaintOption fills any slot left
     * null from defaultPaintOption.
     */
    public static class PcmPaintOption extends PaintOptionBase
    {
        public Paint curvePaint = null;
        public Paint curveHighlightPaint = null;
        public Paint markerPaint = null;
        public Paint textPaint = null;
    }

    public static int highlightColor = 0xFF55C3DC;

    /**
     * Pixels per bucket: updateWaveform divides maxFrameCount * sampleScale by the view width, and
     * drawWave multiplies the bucket count back by it.
     */
    static int sampleScale = 4;
    static int strokeWidth = 2;

    // Default Color
    public static int fillColor;
    public static int waveColor = 0xFF1B1B1B;
    public static int markerColor = 0xFFE7F3EF;
    public static int textColor = 0xFFFFFFFF;
    public static int curveColor = 0xFFFFFFFF;


    /**
     * Supplies word timing. playBufferAt multiplies getWordPosition results by 16 to get sample
     * indexes, and setResult reads element 0 of getEpdPos, so that array must not be empty.
     */
    public interface WordPositionSource
    {
        int getWordPosition(int wordIndex, int position);

        int[] getEpdPos();
    }

    /**
     * Built once during class initialization from the static colors above, so later changes to
     * those statics do not reach these paints. fillColor has no initializer and is still 0 here,
     * which Android treats as transparent.
     */
    public static final PcmPaintOption defaultPaintOption = new PcmPaintOption()
    {
        {
            backgroundPaint = new Paint();
            backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            backgroundPaint.setColor(fillColor);

            waveformPaint = new Paint();
            waveformPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            waveformPaint.setStrokeWidth(strokeWidth);
            waveformPaint.setColor(waveColor);

            baselinePaint = new Paint();
            baselinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            baselinePaint.setStrokeWidth(strokeWidth);
            baselinePaint.setColor(markerColor);

            curvePaint = new Paint();
            curvePaint.setStyle(Paint.Style.STROKE);
            curvePaint.setAntiAlias(true);
            curvePaint.setStrokeWidth((float) (strokeWidth * 1.5));
            curvePaint.setStrokeJoin(Paint.Join.ROUND);
            curvePaint.setStrokeCap(Paint.Cap.ROUND);
            curvePaint.setColor(curveColor);

            // The Paint copy constructor carries over the stroke, cap, join and anti-alias
            // settings, so only the color differs from curvePaint.
            curveHighlightPaint = new Paint(curvePaint);
            curveHighlightPaint.setColor(highlightColor);

            markerPaint = new Paint();
            markerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            markerPaint.setStrokeWidth(strokeWidth);
            markerPaint.setColor(waveColor);

            textPaint = new Paint();
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            textPaint.setTextSize(18);
            textPaint.setColor(textColor);
        }
    };

    /**
     * Both start at 1, so updateWaveform has a non-zero divisor before onSizeChanged or onDraw
     * supplies the real size.
     */
    private int viewWidth = 1;
    private int viewHeight = 1;

    float upperRatio = 0.9f;
    float lowerRatio = 0.8f;
    WordPositionSource wordPositions = null;

    /**
     * Acts as a gate: energy extraction in appendPcmWithResult runs only while this is non-null,
     * and resetState reassigns it on every call.
     */
    IDIOSTT_EDU_ENG_API eduEngine = null;
    /**
     * Number of samples that fill the full view width; setMaxFrameCount keeps it between 16000 and
     * 960000.
     */
    int maxFrameCount = 160000;

    /**
     * Holds up to 976000 samples. position() is the count recorded so far, which playback,
     * getPlayTotalTime and updateWaveform read, and put throws BufferOverflowException past
     * capacity.
     */
    ShortBuffer pcmBuffer = ShortBuffer.allocate(16000 * 61);
    /**
     * At 160 samples per frame this gives 6100 frame slots, matching the sample capacity.
     */
    FloatBuffer rawPeakBuffer = FloatBuffer.allocate(pcmBuffer.capacity() / 160); // 160 samples in 1frame, 10msec
    FloatBuffer rawTroughBuffer = FloatBuffer.allocate(pcmBuffer.capacity() / 160); // 160 samples in 1frame, 10msec


    float[] peaks;
    float[] troughs;
    /**
     * Copy of the filled part of rawPeakBuffer, one value per frame, which drawWave plots; it is
     * null only until the first updateWaveform.
     */
    float[] scaledSamples = null;
    /**
     * Public and read by findWordIndex, with each row holding a start and end bound compared
     * inclusively; resetState sets it back to null.
     */
    public int[][] wordRanges = null;
    float drawHeight = 0;
    Path wavePath = new Path();

    Point p = new Point();
    Point l = new Point();
    Point r = new Point();
    PcmPaintOption paintOption = defaultPaintOption;

    /**
     * Stays -1 until the first updateWaveform, and sizes peaks, troughs and the normalizeEnergy
     * result.
     */
    int bucketCount = -1;

    public PcmNfxView(Context context)
    {
        super(context);
        initView();
    }

    public PcmNfxView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public PcmNfxView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Traces scaledSamples left to right as connected segments, breaking the path wherever a value
     * is negative.
     */
    private void drawWave(Canvas canvas)
    {
        if (scaledSamples == null)
            return;

        // Despite its name, this is the curve's total pixel width: bucket count times sampleScale.
        // With maxFrameCount 160000 and a 1000 px view, a bucket is 640 samples, so 80000 samples
        // give 125 buckets and a 500 px curve, half the view.
        float bucketWidth = peaks.length * sampleScale;
        wavePath.reset();

        {
            // Horizontal step per frame value; 1000 frames over a 500 px curve place points 0.5 px
            // apart.
            float delta = bucketWidth / scaledSamples.length;

            float firstX = 0;
            float firstY = 0;
            float curX = 0;
            float curY = 0;
            float v;

            boolean newpath = true;
            for (int x = 0; x < scaledSamples.length; x++)
            {
                curX = x * delta;
                v = scaledSamples[x];
                // Maps 0..1 onto the top three quarters: v = 0 lands at 3/4 of drawHeight and v =
                // 1 at the top edge. For example, v = 0.5 with height 200 gives y = 200 - (75 +
                // 50) = 75.
                curY = drawHeight - ((v * (3 * drawHeight / 4)) + drawHeight / 4);
                // A negative value ends the current subpath, and the next non-negative value
                // starts a new one with moveTo instead of joining across the gap.
                if (scaledSamples[x] < 0)
                {
                    newpath = true;
                }
                else
                {
                    if (newpath)
                    {
                        firstX = curX;
                        firstY = curY;
                        wavePath.moveTo(curX, curY);
                        newpath = false;
                    }
                    else
                    {
                        // With the control point equal to the previous point, the quadratic lies
                        // on the straight line to the new point, so each step is drawn as a
                        // straight segment.
                        wavePath.quadTo(firstX, firstY, curX, curY);
                        firstX = curX;
                        firstY = curY;
                    }
                }
            }

            canvas.drawPath(wavePath, paintOption.curvePaint);

        }
    }

    /**
     * Linear scan that returns the first row whose bounds include the value, so overlapping rows
     * resolve to the lower index. It returns -1 when there is no table and -2 when no row matches;
     * playback plays everything in both cases.
     */
    int findWordIndex(float milliSecond){
        if( wordRanges == null )
            return -1;

        for(int i=0; i< wordRanges.length; i++) {
            if (wordRanges[i][0] <= milliSecond && milliSecond <= wordRanges[i][1])
                return i;
        }

        return -2;
    }

    /**
     * Rebuilds the bucket data under the buffer lock, so an append cannot change the position or
     * contents midway through the computation.
     */
    void updateWaveform()
    {
        synchronized (this.pcmBuffer)
        {
            short[] audioData = pcmBuffer.array();
            int sampleCount = pcmBuffer.position();

            // The multiplication and division are integer arithmetic before conversion to float,
            // so the result is truncated: 160000 * 4 / 1000 = 640, and 160000 * 4 / 1500 = 426
            // rather than 426.67.
            float bucketWidth = maxFrameCount * sampleScale / viewWidth;

            // Counts whole buckets only; a trailing partial bucket is dropped, which keeps every
            // index computePeaks reads below sampleCount.
            bucketCount = (int) (sampleCount / bucketWidth);
            computePeaks(audioData, sampleCount, bucketWidth);
            float[] raw_normalized_frame_peak = rawPeakBuffer.array();
            float[] bi_peak = new float[rawPeakBuffer.position()];

            System.arraycopy(raw_normalized_frame_peak, 0, bi_peak, 0, bi_peak.length);
            scaledSamples = bi_peak;

            float[] raw_normalized_frame_energy = rawTroughBuffer.array();
            // bucketWidth / 160 turns samples per bucket into frames per bucket, for example 640 /
            // 160 = 4.
            normalizeEnergy(raw_normalized_frame_energy, bucketWidth / 160);
        }
    }


    /**
     * Stops any current playback first, then plays either the matched word's samples or the whole
     * recording. findWordIndex compares the second argument directly against the wordRanges
     * bounds.
     */
    public void playBufferAt(AudioOut out, float second, AudioOut.PlayBackCallback callback){
        if (out != null) {
            out.PlayStop();

            if( wordPositions != null ){
                int wordIndex = findWordIndex(second);
                if( wordIndex >= 0){

                    try {
                        // Word positions are scaled by 16 samples per unit, so positions 250 and
                        // 500 become samples 4000 and 8000.
                        int from = wordPositions.getWordPosition(wordIndex, 0) * 16;
                        int to = wordPositions.getWordPosition(wordIndex, 1) * 16;

                        // Keeps the end inside the recorded data. copyOfRange excludes its end
                        // index, so the last recorded sample is not played in this case.
                        if (to > pcmBuffer.position() - 1)
                            to = pcmBuffer.position() - 1;

                        // Any exception here, including copyOfRange rejecting a start beyond the
                        // end, is caught and nothing is played.
                        out.PlayBuffer(Arrays.copyOfRange(pcmBuffer.array(), from, to));
                    }catch (Exception e){

                    }
                }
                else {
                    // No word matched, so every recorded sample is played.
                    out.PlayBuffer(Arrays.copyOfRange(pcmBuffer.array(), 0, pcmBuffer.position()));
                }
            } else {
                out.PlayBuffer(Arrays.copyOfRange(pcmBuffer.array(), 0, pcmBuffer.position()));
            }
        }
    }

    /**
     * Replaces the whole clip. resetState runs first so the buffers start empty and the put below
     * begins at position 0.
     */
    public void appendPcmWithResult(WordPositionSource seg, short[] data){
        resetState();
        // Fits the horizontal scale to this clip so its curve spans the view; null data falls back
        // to the 16000 minimum.
        setMaxFrameCount(data != null ? data.length : 0);

        if (data != null) {

            synchronized (this.pcmBuffer)
            {
                pcmBuffer.put(data);

                if (eduEngine != null)
                {
                    // extract peak
                    {
                        try
                        {
                            // Frame energies come from the whole clip in one call and are appended
                            // after the samples, so both buffers describe the same recording.
                            FrameEnergyExtractor energyExtractor = FrameEnergyExtractor.extract(data);
                            rawPeakBuffer.put(energyExtractor.peakEnergy);
                            rawTroughBuffer.put(energyExtractor.troughEnergy);

                        }
                        catch (APIISNotAvailableException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Recomputes the buckets with the new samples and scale before word timing is attached.
        refreshWave(true);
        setResult(seg);
    }

    public void refreshWave(boolean needUpdateWave){
        if (needUpdateWave) {
            updateWaveform();
        }
    }

    /**
     * For each bucket, records the largest positive sample and the most negative one, both scaled
     * to 0..1. Both start at 0, so an all-negative bucket gets peak 0 and an all-positive bucket
     * gets trough 0.
     */
    void computePeaks(short[] audioData, int sampleCount, float bucketWidth)
    {
        // Hold all peaks
        peaks = new float[bucketCount];
        troughs = new float[bucketCount];

        float bestPeak;
        float bestTrough;
        for (int bucketIndex = 0; bucketIndex < bucketCount; bucketIndex++)
        {
            bestTrough = 0;
            bestPeak = 0;

            for (int k = 0; k < bucketWidth; k++)
            {
                // The bucket start is truncated to an int; bucketWidth is whole-valued here, so
                // buckets tile the samples without gaps or overlap.
                int index = (int) ((bucketIndex * bucketWidth)) + k;
                {
                    bestPeak = Math.max(bestPeak, audioData[index]);
                    bestTrough = Math.min(bestTrough, audioData[index]);
                }
            }

            // A peak sample of 16384 gives about 0.5.
            peaks[bucketIndex] = bestPeak / 32767.0f;
            // Dividing by -32768 makes the trough positive: -8192 gives 0.25 and -32768 gives 1.
            troughs[bucketIndex] = Math.abs(bestTrough / -32768.0f);
        }
    }

    /**
     * Scales raw frame energies against the loudest frame and merges bucktWidth frames per bucket
     * by taking their maximum, returning bucketCount values.
     */
    float[] normalizeEnergy(float[] rawEnergy, float bucktWidth)
    {
        float[] newEnergy = new float[bucketCount];

        // Scans the whole backing array, not just its filled part, and truncates each new maximum
        // to an int.
        int maxEnergy = 0;
        for (int i = 0; i < rawEnergy.length; i++)
        {
            if (maxEnergy < rawEnergy[i])
            {
                maxEnergy = (int) rawEnergy[i];
            }


        }
        // headroom above the loudest frame, never below 1000
        float maxVal = (float) (maxEnergy * 1.2);
        if (maxVal < 1000)
            maxVal = 1000;
        for (int newIdx = 0; newIdx < newEnergy.length; newIdx++)
        {
            float bestval = 0;
            for (int oldIdx = 0; oldIdx < bucktWidth; oldIdx++)
            {
                // Frames for bucket newIdx start at newIdx * bucktWidth; with 4 frames per bucket,
                // bucket 3 reads frames 12 to 15.
                int index = (int) ((newIdx * bucktWidth)) + oldIdx;
                {
                    bestval = Math.max(bestval, rawEnergy[index]);
                }
            }

            // A loudest frame of 5000 gives maxVal 6000, so a bucket maximum of 3000 becomes 0.5.
            // A loudest frame of 500 gives 600, which is raised to 1000.
            newEnergy[newIdx] = bestval / maxVal;
        }

        return newEnergy;
    }


    protected void initView()
    {
    }

    /**
     * Clears all recorded data and word timing, then recomputes, leaving zero buckets and an empty
     * curve. If getInstance throws, the error is printed and eduEngine keeps its previous value.
     */
    public void resetState()
    {
        try
        {
            eduEngine = DIOSTT_EDU_ENG_API.getInstance();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (LicenseCheckFailException e)
        {
            e.printStackTrace();
        }
        catch (APIISNotAvailableException e)
        {
            e.printStackTrace();
        }

        // Resets positions only, under the same lock that the writers and updateWaveform use.
        synchronized (this.pcmBuffer)
        {
            pcmBuffer.clear();
            rawPeakBuffer.clear();
            rawTroughBuffer.clear();
        }

        wordPositions = null;
        wordRanges = null;

        refreshWave(true);
    }


    public int getMaxFrameCount()
    {
        return maxFrameCount;
    }

    /**
     * Recorded length at 16 samples per unit; 48000 samples give 3000.
     */
    public int getPlayTotalTime() {
        return pcmBuffer.position() / 16;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {

        // Fills the full measured area first so the previous curve is erased.
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paintOption.backgroundPaint);


        // The wave is scaled to these sizes in onSizeChanged.
        viewWidth = this.getMeasuredWidth();
        viewHeight = this.getMeasuredHeight();
        // drawWave maps the curve vertically over the full view height.
        drawHeight = viewHeight;


        drawWave(canvas);

    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only the width is stored here; the height is picked up in onDraw. The recompute is
        // needed because bucket width depends on the view width.
        viewWidth = w;
        refreshWave(true);
    }

    /**
     * Clamps to 16000..960000 samples, which is 1000..60000 at the 16 samples per unit that
     * getPlayTotalTime uses, then recomputes buckets for the new scale.
     */
    public void setMaxFrameCount(int samples)
    {
        if (samples < 16000)
            samples = 16000;
        else if (samples > 960000)
            samples = 960000;

        maxFrameCount = samples;
        refreshWave(true);
    }

    public void setProgressLine(float long_second)
    {
        // Passing false skips the recompute.
        refreshWave(false);
    }

    /**
     * Stores the source that playBufferAt uses; null turns word playback off.
     */
    public void setResult(WordPositionSource position) {
        wordPositions = position;

        if( wordPositions != null){
            int startPosition = wordPositions.getEpdPos()[0];
        }
    }

    /**
     * null selects defaultPaintOption. Otherwise the given object is filled in place: each null
     * slot receives the default Paint instance itself, so those Paints are shared with the
     * defaults.
     */
    public void setWavePaintOption(PcmPaintOption opt)
    {
        this.paintOption = opt;

        if (paintOption == null)
        {
            paintOption = defaultPaintOption;
            return;
        }

        if(paintOption.backgroundPaint == null)
            paintOption.backgroundPaint = defaultPaintOption.backgroundPaint;

        if(paintOption.baselinePaint == null)
            paintOption.baselinePaint = defaultPaintOption.baselinePaint;

        if(paintOption.waveformPaint == null)
            paintOption.waveformPaint = defaultPaintOption.waveformPaint;

        if(paintOption.curvePaint == null)
            paintOption.curvePaint = defaultPaintOption.curvePaint;

        if(paintOption.curveHighlightPaint == null)
            paintOption.curveHighlightPaint = defaultPaintOption.curveHighlightPaint;

        if(paintOption.markerPaint == null)
            paintOption.markerPaint = defaultPaintOption.markerPaint;

        if(paintOption.textPaint == null)
            paintOption.textPaint = defaultPaintOption.textPaint;
    }


}
