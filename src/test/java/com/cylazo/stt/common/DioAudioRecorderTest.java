package com.cylazo.stt.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import host.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DioAudioRecorderTest {

    @Test
    public void recordingOnTheMicrophoneDeliversItsFramesAndEnds() throws Exception {
        Device device = new Device();
        try {
            short[] clip = new short[8000];
            for (int i = 0; i < clip.length; i++) {
                clip[i] = (short) (i + 1);
            }
            device.hear(clip);
            DioAudioRecorder recorder = new DioAudioRecorder();
            List<Integer> events = new CopyOnWriteArrayList<>();
            List<short[]> frames = new CopyOnWriteArrayList<>();
            recorder.RecordStart((timeStamp, what, samples) -> {
                events.add(what);
                if (what == 3) {
                    frames.add(recorder.getCurrBuffer());
                }
            });
            for (int i = 0; i < 300 && frames.size() < 10; i++) {
                Thread.sleep(10);
            }
            recorder.RecordStop();

            assertTrue(frames.size() >= 10);
            short[] heard = new short[clip.length];
            for (int i = 0; i < clip.length; i += 800) {
                System.arraycopy(frames.get(i / 800), 0, heard, i, 800);
            }
            assertArrayEquals(clip, heard);
            assertTrue(events.toString(), events.containsAll(Arrays.asList(1, 2, 3, 4, 5, 6)));
        } finally {
            device.shutdown();
        }
    }
}
