package com.obvelio.realplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.core.AppPrefs;
import app.dictation.learn.SpeakResultFragment;
import app.dictation.learn.SpeechPracticeFragment;

import com.cylazo.stt.DioSDKcfg;
import com.cylazo.stt.EduEng.DIOSTT_EDU_ENG_API;
import com.cylazo.stt.EduEng.InativeMessageListener;
import com.cylazo.stt.Exception.LicenseCheckFailException;

import host.Device;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Pronunciation practice (lesson 1003, "Say It") on the speech engine's stand-in, behind the
 * licence check: each test sees the licence refused, then puts in place the engine a passed check
 * would have created (one goes on without it, as a user would). The microphone hears recordings made for these tests
 * (src/test/resources/voice: speech synthesis in another voice than the teacher's, silence and a
 * little room noise around it; 16 kHz mono, 16-bit little-endian).
 */
public class SpeechPracticeTest extends LessonTest {

    @After
    public void engineGone() throws Exception {
        setEngine(null);
    }

    @Test
    public void recordingsAreScoredAndTheSpeakingResultShowsTheScores() throws Exception {
        SpeechPracticeFragment first = toSpeakingPoint();
        assertTrue(curveWidth(R.id.speak_teacher_pronunciation) > view(R.id.speak_teacher_pronunciation).getWidth() / 2);

        short[] recording = say("nice_to_meet_you");
        assertTrue(curveWidth(R.id.speak_student_pronunciation) > view(R.id.speak_student_pronunciation).getWidth() / 2);
        view(R.id.repeat_my_listen_button).performClick();
        long played = view(R.id.speak_student_line).getAnimation().getDuration();
        click(R.id.repeat_submit);
        int uploaded = device.server.recordingOf("student1", "1003");
        assertTrue(uploaded > 16000 && uploaded < recording.length);
        assertEquals(uploaded / 16, played);
        assertEquals("C", textOf(R.id.repeat_feedback_result));
        assertEquals("Good job.", textOf(R.id.resultText));
        assertEquals("34552", stars());

        click(R.id.speak_next_button);
        practice(first);
        say("how_are_you_today");
        click(R.id.repeat_submit);
        assertEquals("C+", textOf(R.id.repeat_feedback_result));
        assertEquals("45554", stars());
        click(R.id.speak_next_button);
        for (int n = 0; n < 100 && !(shown(R.id.fragment_result_place) instanceof SpeakResultFragment); n++) {
            device.pass(50);
        }
        device.settle();

        assertEquals(R.drawable.speak_result_c, image(view(R.id.image_result_score_1)));
        assertEquals(R.drawable.speak_result_c_plus, image(view(R.id.image_result_score_2)));
        assertEquals(View.GONE, view(R.id.image_result_score_3).getVisibility());
        assertEquals("74", textOf(R.id.quiz_result_title1));
        assertEquals(74, ((LinearLayout.LayoutParams) view(R.id.quiz_result_score_bar).getLayoutParams()).weight, 0);
        assertTrue(((ImageView) view(R.id.image_result_all)).getDrawable() instanceof ShapeDrawable);
        click(R.id.repeat_complete_button);
        assertEquals(Integer.valueOf(74), device.server.scoreOf("student1", "1003"));
        assertEquals(FreeLectureMovieActivity.class, device.current().getClass());
    }

    @Test
    public void aRetryIsComparedWithThePreviousScore() throws Exception {
        SpeechPracticeFragment first = toSpeakingPoint();
        say("nice_to_meet_you");
        click(R.id.repeat_submit);
        assertEquals("Good job.", textOf(R.id.resultText));

        click(R.id.retry_button);
        practice(first);
        say("nice_to_meet_you");
        click(R.id.repeat_submit);
        assertEquals("C", textOf(R.id.repeat_feedback_result));
        assertEquals("Good job. Same as your last try.", textOf(R.id.resultText));
    }

    @Test
    public void silenceIsNotRecognisedAndNothingIsUploaded() throws Exception {
        toSpeakingPoint();
        device.hear(new short[0]);
        click(R.id.repeat_record_button);
        device.pass(1500);
        click(R.id.repeat_record_button);
        assertEquals(text(R.string.text_reconition_record_fail), textOf(R.id.text_reconition_record));
        assertEquals(View.GONE, view(R.id.speak_student_pronunciation).getVisibility());

        click(R.id.repeat_submit);
        assertEquals("D", textOf(R.id.repeat_feedback_result));
        assertEquals("Listen again and try once more.", textOf(R.id.resultText));
        assertEquals("11111", stars());
        assertNull(device.server.recordingOf("student1", "1003"));
    }

    @Test
    public void offlineTheRecordingStaysUnsent() throws Exception {
        toSpeakingPoint();
        say("nice_to_meet_you");
        offline();
        click(R.id.repeat_submit);

        assertTrue(dialogTexts().contains(text(R.string.no_network_connection)));
        assertNull(shown(R.id.fragment_speak_feedback_window));
        assertNull(device.server.recordingOf("student1", "1003"));
    }

    @Test
    public void aScoreTheServerRejectsOrCannotTakeKeepsTheResultOpen() throws Exception {
        SpeechPracticeFragment first = toSpeakingPoint();
        click(R.id.repeat_submit);
        click(R.id.speak_next_button);
        practice(first);
        click(R.id.repeat_submit);
        click(R.id.speak_next_button);
        await(R.id.fragment_result_place, SpeakResultFragment.class);
        String token = AppPrefs.getToken();
        AppPrefs.saveToken("expired");
        click(R.id.repeat_complete_button);
        assertTrue(dialogTexts().contains(text(R.string.no_network_connection)));
        ShadowDialog.getLatestDialog().dismiss();
        AppPrefs.saveToken(token);
        device.server.stop();
        click(R.id.repeat_complete_button);
        assertTrue(dialogTexts().contains(text(R.string.no_network_connection)));
        assertFalse(lesson.isFinishing());
    }

    @Test
    public void theTeachersSoundIsDecodedToTheEnd() throws Exception {
        toSpeakingPoint();
        File sound = new File("stubs/server/data/sound/1003_0.wav");
        assertEquals(sound.length() - 44, Device.app().getFileStreamPath("server16khzPCM.pcm").length());
    }

    @Test
    public void leavingWhileRecordingStopsItBeforeItsTimeLimit() throws Exception {
        toSpeakingPoint();
        device.hear(voice("nice_to_meet_you"));
        click(R.id.repeat_record_button);
        lesson.onBackPressed();
        device.settle();
        waitOut();
        assertEquals(FreeLectureMovieActivity.class, device.current().getClass());
    }

    @Test
    public void withTheLicenceRefusedNothingIsRecordedAndSubmitGoesOnUnscored() throws Exception {
        open("1003", "Say It", 1, 2);
        practise();
        practice(null);
        click(R.id.repeat_record_button);
        assertEquals(View.GONE, view(R.id.reconition_record).getVisibility());
        click(R.id.repeat_submit);
        assertEquals("D", textOf(R.id.repeat_feedback_result));
    }

    // --- the user's part ---------------------------------------------------------------------

    /**
     * Signs in, opens lesson 1003 as the lecture list does, skips to speaking and waits for the
     * first speaking point, with the engine in place behind the licence check.
     */
    private SpeechPracticeFragment toSpeakingPoint() throws Exception {
        open("1003", "Say It", 1, 2);
        engineAsIfLicensed();
        practise();
        return practice(null);
    }

    /** Lets the lesson play until it stops at the next speaking point, with the teacher's sentence loaded. */
    private SpeechPracticeFragment practice(Fragment before) {
        for (int n = 0; n < 200; n++) {
            Fragment shown = shown(R.id.fragment_place);
            if (shown instanceof SpeechPracticeFragment && shown != before) {
                device.settle();
                return (SpeechPracticeFragment) shown;
            }
            device.pass(50);
        }
        throw new AssertionError("no speaking point: " + device.screen());
    }

    /** The user taps record, the microphone hears the recording, the user taps stop. */
    private short[] say(String recording) throws Exception {
        short[] pcm = voice(recording);
        device.hear(pcm);
        click(R.id.repeat_record_button);
        device.pass(pcm.length / 16);
        click(R.id.repeat_record_button);
        return pcm;
    }

    /** The number of stars each score of the feedback shows: pronunciation, accent, speed, accuracy, intonation. */
    private String stars() {
        int[] ids = {R.id.speak_feedback_pronunciation, R.id.speak_feedback_accent, R.id.speak_feedback_speed,
                R.id.speak_feedback_accuracy, R.id.speak_feedback_intonation};
        int[] stars = {R.drawable.feedback_star_1, R.drawable.feedback_star_2, R.drawable.feedback_star_3,
                R.drawable.feedback_star_4, R.drawable.feedback_star_5};
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            for (int n = 0; n < stars.length; n++) {
                shown.append(image(view(id)) == stars[n] ? String.valueOf(n + 1) : "");
            }
        }
        return shown.toString();
    }

    /** How far across the wave view its drawn curve reaches, in pixels. */
    private float curveWidth(int id) {
        View wave = view(id);
        Canvas canvas = new Canvas(Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888));
        wave.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        float[] points = drawn.getDrawnPath(0).approximate(0.5f);
        float right = 0;
        for (int i = 1; i < points.length; i += 3) {
            right = Math.max(right, points[i]);
        }
        return right;
    }

    private static short[] voice(String name) throws Exception {
        try (InputStream in = SpeechPracticeTest.class.getResourceAsStream("/voice/" + name + ".pcm")) {
            ByteBuffer bytes = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
            short[] pcm = new short[bytes.remaining() / 2];
            bytes.asShortBuffer().get(pcm);
            return pcm;
        }
    }

    // --- behind the licence check ------------------------------------------------------------

    /**
     * The stand-in refuses the licence, as it must. The test then puts in place the engine a
     * passed check would have created: the stand-in's Create, given the listener the API's
     * constructor gives it, then the API's instance.
     */
    private static void engineAsIfLicensed() throws Exception {
        try {
            DIOSTT_EDU_ENG_API.getInstance();
            fail("the engine accepted a licence");
        } catch (LicenseCheckFailException refused) {
            // the check stays in force
        }
        Class<?> bridge = Class.forName("com.cylazo.stt.EduEng.nativeDioSttEduENG");
        Field listener = bridge.getDeclaredField("mInativeMessageListener");
        Method create = bridge.getDeclaredMethod("Create", InativeMessageListener.class, String.class);
        listener.setAccessible(true);
        create.setAccessible(true);
        assertEquals(1, create.invoke(null, listener.get(null), DioSDKcfg.DIOSTT_EDU_ENG_API_RESOURCE_PATH));
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        setEngine(unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, DIOSTT_EDU_ENG_API.class));
    }

    private static void setEngine(Object engine) throws Exception {
        Field instance = DIOSTT_EDU_ENG_API.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, engine);
    }
}
