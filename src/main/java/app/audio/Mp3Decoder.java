/*
 * Decodes the first track of a MediaExtractor into 16-bit PCM samples with a MediaCodec decoder,
 * then can reduce the result to 16000 samples per second in one channel. decode reads sample data
 * from the extractor into the codec's input buffers and collects the codec's output bytes into one
 * ByteBuffer. That buffer is sized from the track duration and grows when the codec reports a
 * different output format. At the end the bytes are read back as native-order shorts and, when
 * resampling is on, passed through resample. setResampleEnabled affects only later decode calls,
 * and decode releases both the extractor and the codec.
 */
package app.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import app.core.AppLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Mp3Decoder{

    /**
     * When true, decode resamples any output that is not already at 16000 Hz in one channel.
     */
    private Boolean resampleEnabled = true;

    // each output sample is the weighted average of the input samples it covers
    private short[] resample(short[] in, int in_length, int desiredSamples) {
        short[] res = new short[desiredSamples];

        // Each whole input sample inside an output span gets this weight. The weights for one span
        // add up to 1, so the output is an average and stays within short range.
        double ratio = (double) desiredSamples / in_length;

        for(int i = 0; i < desiredSamples; i++) {
            // The products are kept in long because, for example, 50000 * 50000 already exceeds
            // the int range. Dividing by desiredSamples gives the input index where the span
            // starts or ends, and the remainder gives the fraction past that index. Example with 4
            // inputs and 2 outputs at i = 0: frac1 = 0, frac2 = 4, res1 = 0, res2 = 2, remainders
            // 0, so the output is in[0]*0.5 + in[1]*0.5.
            long frac1 = (long) i * in_length;
            long frac2 = (long) (i + 1) * in_length;

            int res1 = (int)(frac1 / desiredSamples);
            int res2 = (int)(frac2 / desiredSamples);

            int rem1 = (int)(frac1 % desiredSamples);
            int rem2 = (int)(frac2 % desiredSamples);

            // Part of the first input sample that falls inside this output span, scaled by
            // desiredSamples; a span that ends inside that same sample (upsampling) covers only
            // rem2 - rem1 of it.
            int first = (res1 == res2 ? rem2 : desiredSamples) - rem1;
            double second = 0;

            second += in[res1] * (double)first / in_length;

            for(int r = res1 + 1; r < res2; r++) {
                second += in[r] * ratio;
            }

            // A zero remainder means the span ends exactly on a sample boundary, so in[res2]
            // belongs to the next output; a span within one sample was counted above.
            if(rem2 > 0 && res2 > res1){
                second += in[res2] * (double)rem2 / in_length;
            }

            // The cast truncates toward zero.
            res[i] = (short)second;
        }

        return res;
    }

    /**
     * Takes effect on the next call to decode.
     */
    public void setResampleEnabled(Boolean resampleEnabled) {
        this.resampleEnabled = resampleEnabled;
    }

    public short[] decode(MediaExtractor extractor){

        short[] result = null;
        MediaFormat format = extractor.getTrackFormat(0);
        String mime = format.getString(MediaFormat.KEY_MIME);
        long dur = format.getLong(MediaFormat.KEY_DURATION);
        // Whole seconds, truncated; for example 3.7 s becomes 3. The buffer below adds one second
        // to cover the lost fraction.
        int duration =  (int)(dur/1000/1000);
        AppLog.debug("Mp3util","Time = " + ((duration / 60)) + " : " + duration % 60);
        AppLog.debug("Mp3util","Duration = " + dur);
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();

            // Legacy buffer arrays, indexed by the values returned from dequeueInputBuffer and
            // dequeueOutputBuffer.
            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            AppLog.debug("Mp3util","mime " + mime);
            AppLog.debug("Mp3util","sampleRate " + sampleRate);
            AppLog.debug("Mp3util","KEY_CHANNEL_COUNT " + channelCount);

            // The track must be selected before readSampleData returns its samples.
            extractor.selectTrack(0);

            // start decoding
            final long kTimeOutUs = 10000;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean sawInputEOS = false;
            boolean sawOutputEOS = false;
            int noOutputCounter = 0;
            int noOutputCounterLimit = 50;

            // Two bytes per 16-bit sample; 44100 Hz stereo lasting 3 s gives 44100*4*2*2 = 705600
            // bytes.
            ByteBuffer decodedbuffer = ByteBuffer.allocate(sampleRate*(duration+1)*channelCount*2);

            // Gives up after 50 loop passes in a row without non-empty output, each pass waiting
            // up to 10 ms per dequeue.
            // After the input's end is queued, output is still drained until the codec passes the
            // end on, so the frames it holds are not lost.
            while (!sawOutputEOS && noOutputCounter < noOutputCounterLimit) {

                noOutputCounter++;
                // read a buffer before feeding it to the decoder
                if (!sawInputEOS) {
                    int inputBufIndex = codec.dequeueInputBuffer(kTimeOutUs);

                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                        // A negative size means the extractor has no more samples. An empty buffer
                        // is then queued carrying the end-of-stream flag.
                        int sampleSize = extractor.readSampleData(dstBuf, 0);
                        long presentationTimeUs = 0;

                        if (sampleSize < 0) {
                            AppLog.debug("Mp3util","saw input EOS.");
                            sawInputEOS = true;
                            sampleSize = 0;
                        } else {
                            presentationTimeUs = extractor.getSampleTime();
                            int millis = (int)(presentationTimeUs/1000/1000);

                            AppLog.debug("Mp3util","presentaionTime = " + millis);
                        }

                        codec.queueInputBuffer(
                                inputBufIndex,
                                0,
                                sampleSize,
                                presentationTimeUs,
                                sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                        // Advancing only after a real sample keeps the extractor on the next
                        // unread sample.
                        if (!sawInputEOS) {
                            extractor.advance();
                        }

                    } else {
                        AppLog.debug("Mp3util","inputBufIndex " +inputBufIndex);
                    }
                } // !sawInputEOS

                // collect the decoded PCM data
                int res = codec.dequeueOutputBuffer(info, kTimeOutUs);

                if (res >= 0) {
                    // Only non-empty output resets the idle count; empty buffers and status codes
                    // do not.
                    if (info.size > 0)  {
                        noOutputCounter = 0;
                    }

                    ByteBuffer buf = codecOutputBuffers[res];

                    // The bytes are copied out before releaseOutputBuffer hands the buffer back to
                    // the codec.
                    final byte[] chunk = new byte[info.size];
                    buf.get(chunk);
                    buf.clear();
                    if(chunk.length > 0){
                        decodedbuffer.put(chunk);
                    }

                    codec.releaseOutputBuffer(res, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        sawOutputEOS = true;
                    }
                } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // After this change the old array's indexes no longer match, so it is fetched
                    // again.
                    codecOutputBuffers = codec.getOutputBuffers();
                    AppLog.debug("Mp3util","output buffers have changed.");
                } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat oformat = codec.getOutputFormat();

                    // The decoder's actual rate and channel count replace the container's values.
                    // They decide both the buffer size and whether to resample.
                    sampleRate = oformat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channelCount = oformat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

                    int capacity = decodedbuffer.capacity();
                    int bufferSize = sampleRate*(duration+1)*channelCount*2;

                    // The buffer only ever grows. The bytes already written are copied over and
                    // the position is restored so that later chunks append after them.
                    if(capacity < bufferSize) {
                        ByteBuffer newBuffer = ByteBuffer.allocate(bufferSize);
                        int pos = decodedbuffer.position();
                        decodedbuffer.position(0);
                        newBuffer.put(decodedbuffer);
                        newBuffer.position(pos);
                        decodedbuffer = newBuffer;
                    }

                    AppLog.debug("Mp3util","output format has changed to " + oformat);


                } else {
                    AppLog.debug("Mp3util","dequeueOutputBuffer returned " + res);
                }
            }

            AppLog.debug("Mp3util","stopping...");

            // The position counts the bytes written, at two bytes per sample, with channels
            // interleaved.
            result = new short[decodedbuffer.position()/2];
            decodedbuffer.order(ByteOrder.nativeOrder());

            decodedbuffer.position(0);
            decodedbuffer.asShortBuffer().get(result);

            if(resampleEnabled && (sampleRate != 16000 || channelCount != 1)) {
                // Example: 1 s of 44100 Hz stereo gives 88200 shorts, and 88200*16000/44100/2 =
                // 16000. Because the samples are interleaved, neighbouring channel values are
                // averaged together. At 16000 Hz stereo each output is exactly the mean of one
                // left/right pair.
                int desiredSamples = (int)(result.length*(long)16000/sampleRate/channelCount);
                result = resample(result, result.length, desiredSamples);
            }
        } catch (IOException e) {
            // Any IOException makes decode return null.
            e.printStackTrace();
            result = null;
        } finally {
            // The extractor is released here, so callers must not reuse it after a decode.
            if (extractor != null) {
                extractor.release();
            }
            if (codec != null) {
                // The codec is stopped before it is released.
                codec.stop();
                codec.release();
            }
        }

        return result;
    }
}
