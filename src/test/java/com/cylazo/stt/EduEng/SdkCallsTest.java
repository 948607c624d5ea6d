package com.cylazo.stt.EduEng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cylazo.stt.Exception.LicenseCheckFailException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

/**
 * The speech SDK's own calls, as a caller of DIOSTT_EDU_ENG_API and of PowerSTTEng makes them, on
 * the engine's stand-in. Both checks stay in force (the licence is refused, PowerSTTEng's key is
 * not known): the test reaches the engine objects itself, as passed checks would give them.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {

    @Rule
    public TemporaryFolder engineData = new TemporaryFolder();

    @Test
    public void aCallersSequenceRunsToItsResults() throws Exception {
        short[] pcm = voice();
        try {
            DIOSTT_EDU_ENG_API.getInstance();
            fail("the engine accepted a licence");
        } catch (LicenseCheckFailException refused) {
            // the check stays in force
        }
        // the engine a passed check creates: the stand-in's Create, then the API object
        assertEquals(1, nativeDioSttEduENG.Create(engineData.getRoot().getPath()));
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        DIOSTT_EDU_ENG_API api = (DIOSTT_EDU_ENG_API) unsafe.getClass()
                .getMethod("allocateInstance", Class.class).invoke(unsafe, DIOSTT_EDU_ENG_API.class);

        api.SetText(1, "nice;to;meet;you;");
        assertEquals(1, api.RecognitionBatch(pcm));
        RecognitionResult teacher = api.GetBatchResultScore();
        short[] teacherSpeech = api.GetScoreEPDBuffer(teacher.EPD_sample_cnt);
        api.RecognitionStart();
        int recognised = 0;
        for (int at = 0; at < pcm.length; at += 800) {
            recognised = api.RecognitionFrame(frame(pcm, at), at + 800 >= pcm.length);
        }
        assertEquals(1, recognised);
        RecognitionResult student = api.GetFrameResultScore();
        short[] studentSpeech = api.GetAssessmentEPDBuffer(0);
        assertTrue(studentSpeech.length > 16000 && studentSpeech.length < pcm.length);
        assertArrayEquals(studentSpeech, api.GetScoreEPDBuffer(student.EPD_sample_cnt));
        api.Assessment(teacher, teacherSpeech, student, studentSpeech);
        AssessmentResult scores = api.GetAssessmentResult();
        assertEquals(4, scores.pScore.length);
        assertEquals(100, scores.overall);
        AssessmentExtraResult extra = api.GetAssessmentExtraResult();
        assertEquals(4, extra.cnt_words);
        assertEquals(160, extra.wpm, 10); // 4 words in about 1.5 s
        assertEquals(extra.wpm, api.GetExtraResult().wpm, 0);
        float[] energy = api.RT_Extract(studentSpeech, studentSpeech.length);
        assertEquals(studentSpeech.length / 160, energy.length);
        float[] scaled = api.RT_NormalizeFrames(energy, energy.length);
        Arrays.sort(scaled);
        assertEquals(1, scaled[scaled.length - 1], 0);
        assertEquals("", api.GetG2PResult("meet") + api.GetMinimalPairList("meet"));
        assertEquals(0, api.GetImportanceWord("meet"));
        api.RT_Destroy();
        api.Destroy();
        assertFalse(api.IsSetText());

        // PowerSTTEng: the object getNewInstance hands out for its key; its Create refuses a licence key
        Field instance = PowerSTTEng.class.getDeclaredField("instance");
        instance.setAccessible(true);
        PowerSTTEng stt = (PowerSTTEng) instance.get(null);
        assertEquals(-1, stt.Create("no key"));
        stt.InitVoice(7);
        stt.SetGpauseLength(300);
        assertEquals(300, stt.GetGpauseLength());
        for (int at = 0; at < pcm.length; at += 800) {
            stt.FrameProc(frame(pcm, at));
        }
        assertEquals(0, stt.DecodProc());
        assertNull(stt.STT_ResultProc());
        assertNull(stt.STT_GetResult());
        assertArrayEquals(pcm, stt.GetRecordedPCM());
        short[] speech = stt.GetEPDPCM();
        assertArrayEquals(teacherSpeech, speech);
        float[] pitch = stt.GetPitch(speech, 16000, speech.length - speech.length % 2048);
        assertEquals(0, pitch[0], 0);
        Arrays.sort(pitch);
        assertEquals(250, pitch[pitch.length - 1], 5);
        assertEquals(energy.length, stt.GetEnergy().length);
        stt.Destroy();
        assertEquals(0, stt.GetRecordedPCM().length);
    }

    /**
     * A voice the test makes: 0.5 s of room noise, 1.5 s of a voice that swells and fades while its
     * pitch rises from 150 to 250 Hz, 0.5 s of noise.
     */
    private static short[] voice() {
        Random noise = new Random(1);
        short[] pcm = new short[40000];
        double phase = 0;
        for (int i = 0; i < pcm.length; i++) {
            double loud = i >= 8000 && i < 32000 ? Math.sin(Math.PI * (i - 8000) / 24000) : 0;
            phase += 2 * Math.PI * (150 + 100 * Math.min(Math.max(i - 8000, 0), 24000) / 24000.0) / 16000;
            pcm[i] = (short) (30 * noise.nextGaussian() + 8000 * loud * (Math.sin(phase) + 0.5 * Math.sin(2 * phase)));
        }
        return pcm;
    }

    private static short[] frame(short[] pcm, int at) {
        return Arrays.copyOfRange(pcm, at, Math.min(at + 800, pcm.length));
    }
}
