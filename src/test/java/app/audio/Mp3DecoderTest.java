package app.audio;

import static org.junit.Assert.assertEquals;

import android.media.MediaExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The decoder of devices before Android 5 gives the engine 16 kHz mono, whatever the sound's format. */
@RunWith(RobolectricTestRunner.class)
public class Mp3DecoderTest {

    @Test
    public void decodesA22kHzStereoSoundTo16kHzMono() throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(new File("src/test/resources/sound/nice_to_meet_you_22k_stereo.wav").getAbsolutePath());

        short[] pcm = new Mp3Decoder().decode(extractor);

        // 2.08 s of sound, less what the decoder still held when the input ended
        assertEquals(2.08 * 16000, pcm.length, 0.02 * 16000);
    }
}
