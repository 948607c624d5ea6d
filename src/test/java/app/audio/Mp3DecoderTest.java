/*
 * Both tests feed a WAV file through MediaExtractor into Mp3Decoder and check the samples it
 * returns. The first checks only the length. The second installs its own raw-audio codec so that
 * every output sample can be compared with the file.
 */
package app.audio;

import static org.junit.Assert.assertEquals;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The decoder of devices before Android 5 gives the engine 16 kHz mono, whatever the sound's format. */
@RunWith(RobolectricTestRunner.class)
public class Mp3DecoderTest {

    @Test
    public void decodesA22kHzStereoSoundTo16kHzMono() throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(new File("src/test/resources/sound/nice_to_meet_you_22k_stereo.wav").getAbsolutePath());

        // For the assertion below, 2.08 s × 16000 = 33280 samples, and the 0.02 s tolerance allows
        // 320 samples either way.
        short[] pcm = new Mp3Decoder().decode(extractor);

        // 2.08 s of sound
        assertEquals(2.08 * 16000, pcm.length, 0.02 * 16000);
    }

    @Test
    public void upsamplesAn8kHzMonoSoundToItsEndKeepingEachSample() throws Exception {
        // As a device's decoder does, it gives out each buffer's sound with the next one, the last with the end.
        ByteBuffer held = ByteBuffer.allocate(512);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, new ShadowMediaCodec.CodecConfig(512, 512, (in, out) -> {
            // On the first call held is empty, so flip sets its limit to 0 and nothing is written.
            out.put(held.flip());
            held.clear().put(in);
        }));
        String path = new File("src/test/resources/sound/nice_to_meet_you_8k_mono.wav").getAbsolutePath();
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        // The file is read as 16-bit little-endian samples that follow a 44-byte header.
        short[] sound = new short[(int) (new File(path).length() - 44) / 2];
        ByteBuffer.wrap(Files.readAllBytes(Paths.get(path)), 44, sound.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sound);

        short[] pcm = new Mp3Decoder().decode(extractor);

        // each 8 kHz sample becomes two 16 kHz samples of the same value
        assertEquals(sound.length * 2, pcm.length);
        for (int i = 0; i < pcm.length; i++) {
            // Sample i comes from sound[i / 2], so pcm[0] and pcm[1] both equal sound[0].
            assertEquals("sample " + i, sound[i / 2], pcm[i]);
        }
    }
}
