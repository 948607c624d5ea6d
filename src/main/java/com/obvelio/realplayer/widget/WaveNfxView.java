/*
 * Streams PCM into a SurfaceView whose redraws run on a separate polling thread. appendPCM appends
 * each chunk to pcmBuffer and, when eduEngine is set, the engine's frame and energy arrays to the
 * raw buffers. It then calls StartDrawing, which can recompute buckets and raises drawRequested.
 * SurfaceDrawLoop receives the surface lifecycle callbacks, which track size and start or stop
 * drawing, and also runs the loop that draws once per request. The drawing and drawRequested flags
 * are shared between the calling threads and the loop thread.
 */
package com.obvelio.realplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cylazo.stt.EduEng.IDIOSTT_EDU_ENG_API;
import com.cylazo.stt.common.AudioOut;
import com.cylazo.stt.widget.Interface.PcmViewController;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Arrays;

public class WaveNfxView extends SurfaceView implements PcmViewController
{
    /**
     * Same contract as in PcmNfxView: playBuffer multiplies positions by 16, and setResult reads
     * element 0 of getEpdPos.
     */
    public interface WaveWordPositionSource
    {
        int getWordPosition(int wordIndex, int position);

        int[] getEpdPos();
    }

    public static class WavePaintOption extends PaintOptionBase
    {
        public Paint curvePaint = null;
        public Paint curveHighlightPaint = null;
        public Paint markerPaint = null;
        public Paint textPaint = null;
    }

    public static int highlightColor = 0xFF55C3DC;

    static int sampleScale = 4;
    static int strokeWidth = 2;

    // Default Color
    public static int fillColor = 0xFF707070;
    public static int waveColor = 0xFF1B1B1B;
    public static int markerColor = 0xFFE7F3EF;
    public static int textColor = 0xFFFFFFFF;
    public static int curveColor = 0xFFE24B2C;


    /**
     * Initialized once from the static colors at class load. surfaceCreated fills with this
     * background, while the loop's own frames use fixed colors.
     */
    public static final WavePaintOption defaultPaintOption = new WavePaintOption()
    {
        {
            backgroundPaint = new Paint();
            backgroundPaint.setStyle(Paint.Style.FILL);
            backgroundPaint.setColor(fillColor);

            waveformPaint = new Paint();
            waveformPaint.setStyle(Paint.Style.FILL);
            waveformPaint.setStrokeWidth(strokeWidth);
            waveformPaint.setColor(waveColor);

            baselinePaint = new Paint();
            baselinePaint.setStyle(Paint.Style.FILL);
            baselinePaint.setStrokeWidth(strokeWidth);
            baselinePaint.setColor(markerColor);

            curvePaint = new Paint();
            curvePaint.setStyle(Paint.Style.STROKE);
            curvePaint.setAntiAlias(true);
            curvePaint.setStrokeWidth((float) (strokeWidth * 1.5));
            curvePaint.setStrokeJoin(Paint.Join.ROUND);
            curvePaint.setStrokeCap(Paint.Cap.ROUND);
            curvePaint.setColor(curveColor);

            curveHighlightPaint = new Paint(curvePaint);
            curveHighlightPaint.setColor(highlightColor);

            markerPaint = new Paint();
            markerPaint.setStyle(Paint.Style.FILL);
            markerPaint.setStrokeWidth(strokeWidth);
            markerPaint.setColor(waveColor);

            textPaint = new Paint();
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(18);
            textPaint.setColor(textColor);
        }
    };

    /**
     * Non-null while a loop thread exists. StartDrawing uses it to avoid starting a second thread,
     * and the loop clears it on exit.
     */
    private Thread drawThread = null;

    private int viewWidth = 1;
    private int viewHeight = 1;

    WaveWordPositionSource wordPositions = null;



    IDIOSTT_EDU_ENG_API eduEngine = null;
    private SurfaceHolder surfaceHolder;

    /**
     * A single object serves as both the surface callback registered in initView and the Runnable
     * of each draw thread.
     */
    SurfaceDrawLoop drawCallback = new SurfaceDrawLoop();
    int maxFrameCount = 160000;
    /**
     * Set by each StartDrawing and cleared by the loop when it draws, so several requests between
     * polls collapse into one frame.
     */
    boolean drawRequested = false;
    /**
     * Keeps the loop running; StopDrawing clears it, and the loop's finally block clears it as
     * well.
     */
    boolean drawing = false;

    /**
     * Holds up to 976000 samples; appends, recomputes and playback all read position() as the
     * recorded length.
     */
    ShortBuffer pcmBuffer = ShortBuffer.allocate(16000 * 61);
    FloatBuffer rawPeakBuffer = FloatBuffer.allocate(pcmBuffer.capacity() / 160); // 160 samples in 1frame, 10msec
    FloatBuffer rawTroughBuffer = FloatBuffer.allocate(pcmBuffer.capacity() / 160); // 160 samples in 1frame, 10msec
    float[] peaks;
    float[] troughs;
    public int[][] wordRanges = null;

    int bucketCount = -1;

    Point p = new Point();
    Point l = new Point();
    Point r = new Point();
    Path wavePath = new Path();
    WavePaintOption paintOption = defaultPaintOption;

    public WaveNfxView(Context context)
    {
        super(context);
        initView();
    }

    public WaveNfxView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public WaveNfxView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }


    /**
     * Optionally recomputes buckets, then requests a frame. A new thread starts only when none
     * exists, so repeated calls reuse the running loop.
     */
    @Override
    public void StartDrawing(boolean refreshWave)
    {
        if (refreshWave)
        {
            updateWaveform();
        }

        drawRequested = true;
        // A loop that is already running picks up drawRequested on its next poll.
        if (drawThread != null)
        {
            return;
        }

        drawing = true;
        drawThread = new Thread(drawCallback);
        drawThread.start();
    }

    @Override
    public void StopDrawing()
    {
        // Clearing the flag ends the loop after its current pass, and the 20 ms sleep spans about
        // two of the loop's 10 ms polls. An interrupt just cuts the wait short.
        drawing = false;
        try
        {
            Thread.sleep(20);
        }
        catch (InterruptedException e)
        {
        }
    }

    /**
     * The first row whose inclusive bounds contain the value wins. -1 means no table and -2 means
     * no match; playBuffer plays the full recording in both cases.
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
     * Recomputes bucket data under the buffer lock, using the viewWidth that surfaceChanged sets.
     */
    void updateWaveform()
    {
        synchronized (this.pcmBuffer)
        {
            short[] audioData = pcmBuffer.array();
            int sampleCount = pcmBuffer.position();

            // Integer arithmetic before float conversion: 160000 * 4 / 1080 = 592 samples per
            // bucket.
            float bucketWidth = maxFrameCount * sampleScale / viewWidth;

            // Drops any partial trailing bucket so computePeaks stays below the recorded count.
            bucketCount = (int) (sampleCount / bucketWidth);
            computePeaks(audioData, sampleCount, bucketWidth);
            float[] raw_normalized_frame_peak = rawPeakBuffer.array();
            float[] bi_peak = new float[rawPeakBuffer.position()];

            System.arraycopy(raw_normalized_frame_peak, 0, bi_peak, 0, bi_peak.length);

            float[] raw_normalized_frame_energy = rawTroughBuffer.array();

            // Converts samples per bucket to frames per bucket. 592 / 160 gives 3.7, so bucket
            // starts in normalizeEnergy are truncated and neighbouring buckets can share a frame:
            // bucket 0 reads frames 0 to 3 and bucket 1 reads frames 3 to 6.
            normalizeEnergy(raw_normalized_frame_energy, bucketWidth / 160);
        }
    }

    /**
     * For each bucket, divides the largest positive sample by 32767 and the most negative by
     * -32768, giving values in 0..1; starting from 0 means an all-negative bucket has peak 0. For
     * example, samples 100, -16384 and 8000 give a peak of about 0.24 and a trough of 0.5.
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
                // A whole-valued bucketWidth makes buckets contiguous: with 592, bucket 2 covers
                // samples 1184 to 1775.
                int index = (int) (bucketIndex * bucketWidth) + k;
                {
                    bestPeak = Math.max(bestPeak, audioData[index]);
                    bestTrough = Math.min(bestTrough, audioData[index]);
                }
            }

            peaks[bucketIndex] = bestPeak / 32767.0f;
            troughs[bucketIndex] = Math.abs(bestTrough / -32768.0f);
        }
    }
    /**
     * Finds the loudest raw frame over the whole backing array and sets the scale 20% above it,
     * with a floor of 1000. It returns one value per bucket: the largest frame in that bucket
     * divided by the scale.
     */
    float[] normalizeEnergy(float[] rawEnergy, float bucktWidth)
    {

        float[] newEnergy = new float[bucketCount];

        int maxEnergy = 0;
        // Each new maximum is truncated to an int when stored, so a loudest frame of 999.9 counts
        // as 999.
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
                int index = (int)(newIdx * bucktWidth) + oldIdx;
                {
                    bestval = Math.max(bestval, rawEnergy[index]);
                }
            }

            // A loudest frame of 2500 gives a scale of 3000, so a bucket maximum of 1500 becomes
            // 0.5.
            newEnergy[newIdx] = bestval / maxVal;
        }

        return newEnergy;
    }


    /**
     * Locks both the view and pcmBuffer, so concurrent appends apply one at a time, each chunk's
     * samples together with its frame data.
     */
    @Override
    public synchronized void appendPCM(short[] pcm)
    {
        if (pcm != null)
        {

            synchronized (this.pcmBuffer)
            {
                // Samples accumulate across calls. Nothing here clears the buffer, and a chunk
                // that overflows the 976000-sample capacity throws BufferOverflowException.
                pcmBuffer.put(pcm);

                // Frame data is appended only when eduEngine has been set, with RT_ExtractFrame
                // called on this chunk before RT_GetEnergy.
                if (eduEngine != null)
                {
                    float[] frame = eduEngine.RT_ExtractFrame(pcm, pcm.length);
                    float[] energy = eduEngine.RT_GetEnergy();
                    rawPeakBuffer.put(frame);
                    rawTroughBuffer.put(energy);
                }
            }

        }

        // Runs even for null input, recomputing buckets and requesting a frame.
        StartDrawing(true);
    }

    /**
     * Handles the surface lifecycle events and, as a Runnable, runs the polling draw loop that
     * StartDrawing starts.
     */
    private class SurfaceDrawLoop implements SurfaceHolder.Callback, Runnable
    {
        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {

            // Fills the new surface once with the background paint before any loop frame is
            // posted.
            Canvas canvas = holder.lockCanvas();
            canvas.drawRect(holder.getSurfaceFrame(), paintOption.backgroundPaint);
            holder.unlockCanvasAndPost(canvas);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            // Ends the draw loop when the surface goes away.
            StopDrawing();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
            // The surface size drives both the bucket scale and the rectangle that the loop fills.
            viewWidth = width;
            viewHeight = height;

            // Recomputes buckets for the new width and requests a frame, starting the loop if none
            // is running.
            StartDrawing(true);
        }

        @Override
        public void run()
        {
            try
            {
                Canvas c = null;
                // Polls every 10 ms, and each pass draws at most one frame.
                while (drawing)
                {
                    // drawing thread will run when needed
                    if (drawRequested)
                    {
                        // Cleared before drawing, so a request that arrives during this frame
                        // triggers another pass.
                        drawRequested = false;

                        try
                        {
                            c = surfaceHolder.lockCanvas();

                            Paint p = new Paint();
                            p.setColor(Color.BLUE);

                            // Each frame is cleared to white, then covered by a blue rectangle
                            // over the stored surface size.
                            c.drawColor(Color.WHITE);
                            c.drawRect(0, 0, viewWidth, viewHeight, p);


                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            // Unlocks and posts only when a canvas was obtained.
                            if (c != null)
                            {
                                surfaceHolder.unlockCanvasAndPost(c);
                            }
                        }
                    }

                    try
                    {
                        // An interrupt only shortens this sleep; the loop exits only through the
                        // drawing flag or an exception.
                        Thread.sleep(10);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
            finally
            {
                // Reset on every exit, including one caused by an exception, so the next
                // StartDrawing can create a fresh thread.
                drawThread = null;
                drawing = false;
                drawRequested = false;
            }
        }
    }


    /**
     * Called by every constructor; it registers drawCallback with the holder so surface creation,
     * size changes and destruction reach it.
     */
    protected void initView()
    {
        surfaceHolder = getHolder();
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        surfaceHolder.addCallback(drawCallback);
    }


    @Override
    public int getMaxFrameCount()
    {
        return maxFrameCount;
    }


    /**
     * Stops current playback, then plays the matched word's samples or, with no source or no
     * matching row, the whole recording.
     */
    @Override
    public void playBuffer(AudioOut out, float second, AudioOut.PlayBackCallback callback) {
        if (out != null) {
            out.PlayStop();

            if( wordPositions != null ){
                int wordIndex = findWordIndex(second);
                if( wordIndex >= 0){

                    try {
                        // Positions are scaled by 16 samples each, so 100 and 350 become samples
                        // 1600 and 5600.
                        int from = wordPositions.getWordPosition(wordIndex, 0) * 16;
                        int to = wordPositions.getWordPosition(wordIndex, 1) * 16;

                        // Clamps the end to the last recorded sample; copyOfRange excludes its end
                        // index.
                        if (to > pcmBuffer.position() - 1)
                            to = pcmBuffer.position() - 1;

                        // Exceptions from the source or from copyOfRange, such as a start beyond
                        // the end, are caught and nothing plays.
                        out.PlayBuffer(Arrays.copyOfRange(pcmBuffer.array(), from, to));
                    }catch (Exception e){

                    }
                }
                else {
                    out.PlayBuffer(Arrays.copyOfRange(pcmBuffer.array(), 0, pcmBuffer.position()));
                }
            } else {
                out.PlayBuffer(Arrays.copyOfRange(pcmBuffer.array(), 0, pcmBuffer.position()));
            }
        }
    }

    /**
     * Clamps to 16000..960000 samples before recomputing and requesting a redraw; the upper bound
     * stays below the 976000-sample buffer.
     */
    public void setMaxFrameCount(int samples)
    {
        if (samples < 16000)
            samples = 16000;
        else if (samples > 960000)
            samples = 960000;

        maxFrameCount = samples;
        StartDrawing(true);
    }

    @Override
    public void setProgressLine(float long_second)
    {
        // Requests a redraw without recomputing buckets.
        StartDrawing(false);
    }

    /**
     * Stores the source that playBuffer uses. When it is non-null, getEpdPos must return a
     * non-empty array or this method throws.
     */
    public void setResult(WaveWordPositionSource position) {
        wordPositions = position;

        if( wordPositions != null){
            int startPosition = wordPositions.getEpdPos()[0];
        }
    }

    /**
     * null selects the defaults. Otherwise the given option is completed in place, sharing the
     * default Paint objects for each null slot.
     */
    public void setWavePaintOption(WavePaintOption opt)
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
