/*
 * One long test walks the speech API with a synthetic 2.5 s voice used as both teacher and
 * student: batch recognition, recognition in 800-sample frames, assessment, extra results, energy
 * and teardown, then PowerSTTEng on the same sound. The smaller tests cover a wait that must not
 * miss an early job end, reference files read from a folder, and logging when the log folder
 * cannot be made. Engine state sits in static fields, which the tests reach by reflection.
 */
package com.cylazo.stt.EduEng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cylazo.stt.Exception.LicenseCheckFailException;
import com.cylazo.stt.PowerSTTEng.PowerSTTResult;
import com.cylazo.stt.common.ALOG;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The speech SDK's own calls, as a caller of DIOSTT_EDU_ENG_API and of PowerSTTEng makes them, on
 * the engine's stand-in. Both checks stay in force (the licence is refused, PowerSTTEng's key is
 * not known): the test reaches the engine objects itself, as passed checks would give them.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest {

    /**
     * A fresh folder for each test. It serves as Create's data path, holds the REF folder, and
     * holds the file that blocks the log folder.
     */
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
        // allocateInstance makes the API object without running any constructor, so its fields
        // start at default values. Unsafe is reached by reflection because it is not public API.
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        DIOSTT_EDU_ENG_API api = (DIOSTT_EDU_ENG_API) unsafe.getClass()
                .getMethod("allocateInstance", Class.class).invoke(unsafe, DIOSTT_EDU_ENG_API.class);
        // Putting the object in the private static instance field makes getInstance hand it back
        // instead of throwing, as assertSame checks.
        Field cached = DIOSTT_EDU_ENG_API.class.getDeclaredField("instance");
        cached.setAccessible(true);
        cached.set(null, api);
        assertSame(api, DIOSTT_EDU_ENG_API.getInstance());
        List<Integer> messages = new ArrayList<>();
        // Messages posted to this handler run only when the test idles the main looper.
        api.SetCallbackHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        });

        // Four semicolon-ended words; the four word scores and the cnt_words of 4 further down
        // follow this text.
        api.SetText(1, "nice;to;meet;you;");
        assertEquals(1, api.RecognitionBatch(pcm));
        RecognitionResult teacher = api.GetBatchResultScore();
        short[] teacherSpeech = api.GetScoreEPDBuffer(teacher.EPD_sample_cnt);
        api.RecognitionStart();
        int recognised = 0;
        // There are 50 steps of 800 samples. The last flag is true only at at = 39200, where 39200
        // + 800 reaches 40000, and only that call's return value is kept.
        for (int at = 0; at < pcm.length; at += 800) {
            recognised = api.RecognitionFrame(frame(pcm, at), at + 800 >= pcm.length);
        }
        assertEquals(1, recognised);
        RecognitionResult student = api.GetFrameResultScore();
        short[] studentSpeech = api.GetAssessmentEPDBuffer(0);
        // The buffer is longer than 16000 samples (1 s) yet shorter than the input, so some of the
        // surrounding noise was cut.
        assertTrue(studentSpeech.length > 16000 && studentSpeech.length < pcm.length);
        assertArrayEquals(studentSpeech, api.GetScoreEPDBuffer(student.EPD_sample_cnt));
        api.Assessment(teacher, teacherSpeech, student, studentSpeech);
        // the caller lets its handler go before the scores' message is handled
        api.SetCallbackHandler(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The scores' message still arrives because it was queued with the old Handler before
        // SetCallbackHandler(null), and clearing the reference does not take it off the queue. It
        // is the only message.
        assertEquals(Arrays.asList(1006), messages);
        AssessmentResult scores = api.GetAssessmentResult();
        assertEquals(4, scores.pScore.length);
        assertEquals(100, scores.overall);
        AssessmentExtraResult extra = api.GetAssessmentExtraResult();
        assertEquals(4, extra.cnt_words);
        // 4 words / 1.5 s × 60 = 160 words per minute, give or take 10.
        assertEquals(160, extra.wpm, 10); // 4 words in about 1.5 s
        assertEquals(extra.wpm, api.GetExtraResult().wpm, 0);
        float[] energy = api.RT_Extract(studentSpeech, studentSpeech.length);
        // One value per 160-sample frame, with any partial frame dropped, so 24000 samples would
        // give 150.
        assertEquals(studentSpeech.length / 160, energy.length);
        float[] scaled = api.RT_NormalizeFrames(energy, energy.length);
        Arrays.sort(scaled);
        assertEquals(1, scaled[scaled.length - 1], 0);
        // A null would become "null" in this concatenation, so the check holds only if both calls
        // return empty strings.
        assertEquals("", api.GetG2PResult("meet") + api.GetMinimalPairList("meet"));
        assertEquals(0, api.GetImportanceWord("meet"));
        api.RT_Destroy();
        api.Destroy();
        assertFalse(api.IsSetText());
        try {
            DIOSTT_EDU_ENG_API.getInstance();
            fail("the destroyed engine was handed out again");
        } catch (LicenseCheckFailException refused) {
            // a new engine is created, and its licence check stays in force
        }

        // PowerSTTEng: the object getNewInstance hands out for its key; its Create refuses a licence key
        Field instance = PowerSTTEng.class.getDeclaredField("instance");
        instance.setAccessible(true);
        PowerSTTEng stt = (PowerSTTEng) instance.get(null);
        // Create refuses the key with -1, yet the calls below still work on the same object.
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
        // Equal to the teacher buffer from the batch run on the same sound.
        assertArrayEquals(teacherSpeech, speech);
        // The length is rounded down to a multiple of 2048, so 24000 samples would pass 22528.
        float[] pitch = stt.GetPitch(speech, 16000, speech.length - speech.length % 2048);
        assertEquals(0, pitch[0], 0);
        Arrays.sort(pitch);
        // pitch[0] is checked before the sort reorders the array. The top value is near the
        // voice's final 250 Hz.
        assertEquals(250, pitch[pitch.length - 1], 5);
        assertEquals(energy.length, stt.GetEnergy().length);
        stt.Destroy();
        assertEquals(0, stt.GetRecordedPCM().length);
    }

    @Test
    public void waitingForAnEngineJobEndsWhenItsEndCameFirst() throws Exception {
        Field listenerField = nativeDioSttEduENG.class.getDeclaredField("mInativeMessageListener");
        Field lockField = nativeDioSttEduENG.class.getDeclaredField("WAITLock");
        listenerField.setAccessible(true);
        lockField.setAccessible(true);
        InativeMessageListener engine = (InativeMessageListener) listenerField.get(null);
        Object lock = lockField.get(null);
        engine.processEntry(IDIOSTT_EDU_ENG_API.M_ENG_THREAD_JOB_START, 0, 0, 0, null);
        Thread waiter = new Thread(() -> {
            try {
                nativeDioSttEduENG.WaittingThreadJob();
            } catch (InterruptedException e) {
                // ends the thread
            }
        });
        waiter.setDaemon(true);
        // While this thread holds the lock, the waiter stays BLOCKED before it can wait. The end
        // is sent during that time, so any notify comes before the waiter waits, and the waiter
        // must see the ended job by itself. Monitors are reentrant, so processEntry may lock the
        // same object from here.
        synchronized (lock) {
            waiter.start();
            // the waiter has seen the job running and stands at the lock when the job's end comes
            while (waiter.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
            engine.processEntry(IDIOSTT_EDU_ENG_API.M_ENG_THREAD_JOB_END, 0, 0, 0, null);
        }
        waiter.join(5000);
        assertFalse(waiter.isAlive());
    }

    @Test
    public void referenceFilesLoadAndScoreAUsersSentence() throws Exception {
        File ref = engineData.newFolder("REF");
        String sentences = "nice to meet you\na cat sat\n";
        Files.write(new File(ref, "ListA.dat").toPath(), sentences.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(ref, "ListB.dat").toPath(), sentences.getBytes(StandardCharsets.UTF_8));
        // the first line has one boundary too few: its sentence gets no word positions
        Files.write(new File(ref, "location.dat").toPath(), "0 40 60 100\n0 15 1000 2000\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(ref, "pos.dat").toPath(), littleEndian(new float[]{20, 210, 0}));
        float[] pitch = new float[230];
        float[] energy = new float[230];
        for (int i = 0; i < pitch.length; i++) {
            // Pitch cycles through 120 to 139 and energy through 1000 to 1360, with 230 frames of
            // each.
            pitch[i] = 120 + i % 20;
            energy[i] = 1000 + 40 * (i % 10);
        }
        Files.write(new File(ref, "pit.dat").toPath(), littleEndian(pitch));
        Files.write(new File(ref, "ene.dat").toPath(), littleEndian(energy));

        ArrayList<PowerSTTResult> loaded = PowerSTTEng.LoadRef(ref.getPath() + "/");
        assertEquals(2, loaded.size());
        assertNull(loaded.get(0).WordPos);
        // Four boundaries give three words, each a start and end pair: 0–15, 15–1000 and
        // 1000–2000.
        assertArrayEquals(new int[]{0, 15, 15, 1000, 1000, 2000}, loaded.get(1).WordPos);
        ArrayList<RecognitionResult> records = RecognitionResult.loadingRefFromDB(ref.getPath() + "/");
        assertEquals(2, records.size());
        assertNull(records.get(0).word_position);
        assertArrayEquals(new int[]{1000, 2000}, records.get(1).word_position[2]);

        // the user says "a" in under 1% of the sentence, as the teacher does, and leaves out "sat"
        PowerSTTResult user = new PowerSTTResult();
        user.SentenceString = "a cat sat";
        user.wordcount = 3;
        user.WordPos = new int[]{0, 10, 10, 1000, 1000, 1000};
        user.WordScore = new int[]{90, 90, 0};
        // These are the first 110 frames of the reference curves, so the user's contours match the
        // reference where the two overlap.
        user.pitchBuf = Arrays.copyOf(pitch, 110);
        user.energyBuf = Arrays.copyOf(energy, 110);
        assertTrue(PowerSTTEng.getReferenceScore(loaded.get(1), user));
    }

    @Test
    public void aLogFolderThatCannotBeMadeIsSkipped() throws Exception {
        File notAFolder = engineData.newFile("log");
        // log is a file, so log/stt cannot become a folder. The call must still log the message
        // without throwing.
        ALOG.df(new File(notAFolder, "stt").getPath(), "stt", "recognition started");
        assertTrue(ShadowLog.getLogs().stream().anyMatch(line -> line.msg.equals("recognition started")));
    }

    private static byte[] littleEndian(float[] values) {
        // Two bytes per value: each float is cut to a short, so 210 becomes the bytes 0xD2, 0x00
        // and fractions are dropped.
        ByteBuffer bytes = ByteBuffer.allocate(values.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (float v : values) {
            bytes.putShort((short) v);
        }
        return bytes.array();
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
            // Half a sine over samples 8000 to 32000, so loudness rises from 0 to 1 at sample
            // 20000 and falls back.
            double loud = i >= 8000 && i < 32000 ? Math.sin(Math.PI * (i - 8000) / 24000) : 0;
            // Each step adds the sample's frequency divided by 16000, so the pitch sweeps from 150
            // to 250 Hz without jumps.
            phase += 2 * Math.PI * (150 + 100 * Math.min(Math.max(i - 8000, 0), 24000) / 24000.0) / 16000;
            // A tone plus a half-strength second harmonic, at most 8000 × 1.5 = 12000 plus noise,
            // which stays inside the short range.
            pcm[i] = (short) (30 * noise.nextGaussian() + 8000 * loud * (Math.sin(phase) + 0.5 * Math.sin(2 * phase)));
        }
        return pcm;
    }

    private static short[] frame(short[] pcm, int at) {
        // The last frame is shorter when the length is not a multiple of 800. 40000 is a multiple,
        // so all 50 frames are full.
        return Arrays.copyOfRange(pcm, at, Math.min(at + 800, pcm.length));
    }
}
