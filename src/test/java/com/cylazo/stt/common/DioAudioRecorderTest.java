/*
 * Both tests give a host Device a clip to hear, record it with DioAudioRecorder, and shut the
 * device down in finally. The first test joins the delivered frames back into the clip and checks
 * the event codes. The second test checks that a disabled plug-in gets nothing and that a plug-in
 * added mid-recording still receives frames.
 */
package com.cylazo.stt.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DioAudioRecorderTest {

    @Test
    public void recordingOnTheMicrophoneDeliversItsFramesAndEnds() throws Exception {
        Device device = new Device();
        try {
            short[] clip = new short[8000];
            for (int i = 0; i < clip.length; i++) {
                // Each sample is its position plus one, so any lost, repeated or reordered sample
                // shows up in the comparison.
                clip[i] = (short) (i + 1);
            }
            device.hear(clip);
            DioAudioRecorder recorder = new DioAudioRecorder();
            List<Integer> events = new CopyOnWriteArrayList<>();
            // Copy-on-write lists, because the callback adds from the recording thread while the
            // test thread reads.
            List<short[]> frames = new CopyOnWriteArrayList<>();
            recorder.RecordStart((timeStamp, what, samples) -> {
                events.add(what);
                // The test treats event 3 as a new frame and takes the recorder's current buffer
                // at that moment.
                if (what == 3) {
                    frames.add(recorder.getCurrBuffer());
                }
            });
            // Polls for up to 300 × 10 ms = 3 s for the ten frames that the clip fills.
            for (int i = 0; i < 300 && frames.size() < 10; i++) {
                Thread.sleep(10);
            }
            recorder.RecordStop();

            assertTrue(frames.size() >= 10);
            short[] heard = new short[clip.length];
            // 8000 samples make ten 800-sample frames; frame i / 800 goes to offset i, so frame 3
            // lands at 2400.
            for (int i = 0; i < clip.length; i += 800) {
                System.arraycopy(frames.get(i / 800), 0, heard, i, 800);
            }
            assertArrayEquals(clip, heard);
            // Codes 1 to 6 must all occur, and events.toString() puts the codes seen into the
            // failure message.
            assertTrue(events.toString(), events.containsAll(Arrays.asList(1, 2, 3, 4, 5, 6)));
        } finally {
            device.shutdown();
        }
    }

    @Test
    public void pluginsOffAtTheStartOrAddedWhileRecordingLeaveItRunning() throws Exception {
        Device device = new Device();
        try {
            device.hear(new short[8000]);
            DioAudioRecorder recorder = new DioAudioRecorder();
            Counter off = new Counter();
            // Disabled before the recording starts; the last check expects it to get no frame at
            // all.
            off.setEnable(false);
            CountDownLatch inFrame = new CountDownLatch(1);
            CountDownLatch added = new CountDownLatch(1);
            Counter first = new Counter() {
                @Override
                protected void onRecordingFrame(short[] audioFrame) {
                    super.onRecordingFrame(audioFrame);
                    inFrame.countDown();
                    // Holds the recording thread inside this frame until the test has added the
                    // third plug-in, for at most 5 s.
                    try {
                        added.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // goes on with the recording
                    }
                }
            };
            Counter later = new Counter();
            recorder.addPlugIn(off);
            recorder.addPlugIn(first);
            recorder.RecordStart(null);
            // the recording thread waits for the first plug-in when the third is added
            assertTrue(inFrame.await(5, TimeUnit.SECONDS));
            // 2 is expected for the third plug-in, with the disabled one counted.
            assertEquals(2, recorder.addPlugIn(later));
            // Releases the recording thread, and its following frames must now reach later.
            added.countDown();
            // Waits up to 1000 × 10 ms = 10 s for five frames.
            for (int i = 0; i < 1000 && later.frames.get() < 5; i++) {
                Thread.sleep(10);
            }
            recorder.RecordStop();

            assertTrue(later.frames.get() >= 5);
            assertEquals(0, off.frames.get());
        } finally {
            device.shutdown();
        }
    }

    /** A plug-in that counts the frames it is given. */
    private static class Counter extends DioAudioRecorder.DioAudioRecorderPlugInBASE<Counter> {
        /**
         * Atomic because the recording thread increments it while the test thread reads it.
         */
        final AtomicInteger frames = new AtomicInteger();

        @Override
        protected int onChangeConfigure(DioAudioRecorder.DioAudioRecorderConfigure cfg) {
            return 0;
        }

        @Override
        protected void onRecordingStart(long timeStamp) {
        }

        @Override
        protected void onRecordingStop() {
        }

        @Override
        protected void onRecordingFrame(short[] audioFrame) {
            frames.incrementAndGet();
        }
    }
}
