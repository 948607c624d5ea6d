/*
 * Tests the word-order dictation questions of lecture 1001, which has two sentences. The user taps
 * the shown word tiles in order and submits, and gets a correct or wrong mark with a matching
 * sound. Once both questions are answered, a LearnResultFragment shows the score: 100 for two
 * right and 50 for one. Its next or complete button posts that score to the server. Other tests
 * cover retries, undo, re-picks, timeouts, a question rebuilt from its arguments, and completing
 * while offline or with the server down.
 */
package com.obvelio.realplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dictation.learn.LearnQuestionFragment;
import app.dictation.learn.LearnResultFragment;
import app.dictation.learn.PlayReadyFragment;
import app.dictation.learn.QuizQuestionFragment;
import app.dictation.learn.QuizResultFragment;

import host.Device;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class LearnQuestionFragmentTest extends LessonTest {

    private static final String SHORT = "I like green apples.";
    private static final String LONG = "We eat breakfast together at the big table in the kitchen every morning.";
    /**
     * Sixteen tiles in two rows of eight. pick searches all of them, so a word may sit in any
     * tile.
     */
    private static final int[] WORDS = {R.id.textProblem11, R.id.textProblem12, R.id.textProblem13,
        R.id.textProblem14, R.id.textProblem15, R.id.textProblem16, R.id.textProblem17, R.id.textProblem18,
        R.id.textProblem21, R.id.textProblem22, R.id.textProblem23, R.id.textProblem24, R.id.textProblem25,
        R.id.textProblem26, R.id.textProblem27, R.id.textProblem28};

    /** Taps the words in the sentence's order, each on a shown word not tapped yet. */
    private void pick(String sentence) {
        List<View> tapped = new ArrayList<>();
        for (String word : sentence.split(" ")) {
            View hit = null;
            for (int id : WORDS) {
                TextView view = view(id);
                // A tile qualifies only if it is visible, its text equals the word including
                // punctuation ("apples.", not "apples"), and this call has not tapped it yet. The
                // first match in WORDS order wins, so each copy of a repeated word is used once. A
                // later call may tap the same tile again.
                if (hit == null && view.getVisibility() == View.VISIBLE && view.getText().toString().equals(word) && !tapped.contains(view)) {
                    hit = view;
                }
            }
            // A word with no qualifying tile fails the test with that word in the message.
            assertNotNull(word + " not shown", hit);
            hit.performClick();
            tapped.add(hit);
        }
    }

    @Test
    public void bothSentencesRightGiveAResultWhoseNextPostsTheScoreAndLoadsTheNextLectureUnderItsTitle() {
        open("1001", "Good Morning", 0, 2);
        practise();
        await(R.id.fragment_place, LearnQuestionFragment.class);
        pick(SHORT);
        click(R.id.submit_button);
        assertEquals(R.drawable.dictation_correct, image(view(R.id.dictation_correct)));
        // sounds holds only the right sound, recorded by LessonTest's media provider.
        assertEquals(List.of(R.raw.right), sounds);
        click(R.id.next_button);

        await(R.id.fragment_place, LearnQuestionFragment.class);
        pick("We eat breakfast together at");
        // The arrow drops the last pick, "at", so the line shows "We eat breakfast together "; the
        // next pick starts again from "at". Each picked word shows followed by a space.
        click(R.id.learn_arrow);
        assertEquals("We eat breakfast together ", textOf(R.id.dictation_problem_info));
        pick("at the big table in the kitchen every morning.");
        assertEquals(LONG + " ", textOf(R.id.dictation_problem_info));
        click(R.id.submit_button);
        assertEquals(R.drawable.dictation_correct, image(view(R.id.dictation_correct)));
        click(R.id.next_button);

        await(R.id.fragment_result_place, LearnResultFragment.class);
        assertEquals("100", textOf(R.id.quiz_result_title1));
        // The result shows two right and zero wrong as number images.
        assertEquals(R.drawable.result_number_2, image(view(R.id.image_result_success)));
        assertEquals(R.drawable.result_number_0, image(view(R.id.image_result_fail)));
        click(R.id.repeat_next_button);

        // Pressing next posted 100 for student1 and lecture 1001. The lesson did not finish; it
        // plays on into the next lecture, whose caption is awaited.
        assertEquals(Integer.valueOf(100), device.server.scoreOf("student1", "1001"));
        assertFalse(lesson.isFinishing());
        awaitCaption("What do you want for breakfast?");
        practise();
        // The next lecture's two quiz questions are left to time out, and its quiz result shows
        // the title "Breakfast".
        timeOutEach(QuizQuestionFragment.class, 2);
        await(R.id.fragment_result_place, QuizResultFragment.class);
        assertEquals("Breakfast", textOf(R.id.quiz_result_title));
    }

    @Test
    public void wrongOrderIsMarkedAndRetriedUntilTheThirdRetryShowsTheAnswer() {
        open("1001", "Good Morning", 0, 2);
        practise();
        // Four wrong submissions. After retries 0 to 2 the answer button is hidden and retry is
        // used; after the fourth, with retry 3, the answer button shows.
        for (int retry = 0; retry <= 3; retry++) {
            await(R.id.fragment_place, LearnQuestionFragment.class);
            pick("apples. green like I");
            click(R.id.submit_button);
            assertEquals(R.drawable.dictation_wrong, image(view(R.id.dictation_correct)));
            assertEquals(R.raw.wrong, (int) sounds.get(retry));
            if (retry < 3) {
                assertEquals(View.GONE, view(R.id.anwser_button).getVisibility());
                click(R.id.retry_button);
                // Retry goes back to PlayReadyFragment with the player playing at a position under
                // 3750 ms.
                assertTrue(shown(R.id.fragment_place) instanceof PlayReadyFragment);
                assertTrue(player().getPlayWhenReady());
                assertTrue(player().getCurrentPosition() < 3750);
            }
        }
        assertEquals(View.VISIBLE, view(R.id.anwser_button).getVisibility());
        assertEquals(View.GONE, view(R.id.learn_arrow).getVisibility());
        // After the last wrong try, the problem line shows the correct sentence with a trailing
        // space, and the undo arrow is hidden.
        assertEquals(SHORT + " ", textOf(R.id.dictation_problem_info));
    }

    @Test
    public void aQuestionMadeAgainFromItsArgumentsKeepsTheGivenOrder() throws Exception {
        open("1001", "Good Morning", 0, 2);
        practise();
        await(R.id.fragment_place, LearnQuestionFragment.class);
        pick(SHORT);
        click(R.id.submit_button);
        click(R.id.next_button);
        // The rebuilt question gets only the old one's arguments, yet the long sentence in its
        // right order still marks correct.
        recreate(await(R.id.fragment_place, LearnQuestionFragment.class));
        pick(LONG);
        click(R.id.submit_button);
        assertEquals(R.drawable.dictation_correct, image(view(R.id.dictation_correct)));
    }

    @Test
    public void aPickTappedAgainIsDroppedAndUndoDropsTheOtherPick() {
        open("1001", "Good Morning", 0, 2);
        practise();
        await(R.id.fragment_place, LearnQuestionFragment.class);
        pick("I like");
        // Tapping "I" a second time removes that pick and leaves "like "; the arrow then removes
        // "like" as well.
        pick("I");
        assertEquals("like ", textOf(R.id.dictation_problem_info));
        click(R.id.learn_arrow);
        assertEquals("", textOf(R.id.dictation_problem_info));
    }

    @Test
    public void timeRunsOutToAWrongAnswerAndNextPlaysOn() {
        open("1001", "Good Morning", 0, 2);
        practise();
        await(R.id.fragment_place, LearnQuestionFragment.class);
        pick("I like");
        // waitOut idles 42 seconds of main-looper time at once; here the question's timer runs out
        // and counts as wrong.
        waitOut();
        assertEquals(R.drawable.dictation_wrong, image(view(R.id.dictation_correct)));
        assertEquals(List.of(R.raw.wrong), sounds);
        assertEquals(R.drawable.dictation_next_active, image(view(R.id.next_button)));
        click(R.id.next_button);
        // After next, the container no longer holds a question and the player plays on.
        assertFalse(shown(R.id.fragment_place) instanceof LearnQuestionFragment);
        assertTrue(player().getPlayWhenReady());
    }

    @Test
    public void aWrongLastAnswerHalvesTheScoreWhichCompletePostsOnlyOnline() {
        open("1001", "Good Morning", 0, 2);
        practise();
        await(R.id.fragment_place, LearnQuestionFragment.class);
        pick(SHORT);
        click(R.id.submit_button);
        click(R.id.next_button);
        await(R.id.fragment_place, LearnQuestionFragment.class);
        // The second question runs out of time, so one of two is right: the score is 50, the first
        // row is marked correct, the second wrong, and the third row is hidden.
        waitOut();
        click(R.id.next_button);

        await(R.id.fragment_result_place, LearnResultFragment.class);
        assertEquals("50", textOf(R.id.quiz_result_title1));
        assertEquals(R.drawable.result_correct_small, image(view(R.id.image_result_1)));
        assertEquals(R.drawable.result_wrong_small, image(view(R.id.image_result_2)));
        assertEquals(View.GONE, view(R.id.linear_result_3).getVisibility());
        // The score bar's layout weight equals the score.
        assertEquals(50f, ((LinearLayout.LayoutParams) view(R.id.quiz_result_score_bar).getLayoutParams()).weight, 0f);

        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored after offline() clears it.
        NetworkInfo network = cm.getActiveNetworkInfo();
        offline();
        click(R.id.repeat_complete_button);
        // Offline, complete shows the no-network dialog and leaves the lesson open.
        assertTrue(dialogTexts().contains(text(R.string.no_network_connection)));
        assertFalse(lesson.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(network);
        click(R.id.repeat_complete_button);
        // With the network back, complete posts 50 and finishes the lesson with action 2002.
        assertEquals(Integer.valueOf(50), device.server.scoreOf("student1", "1001"));
        assertEquals(2002, action());
    }

    @Test
    public void aScoreTheServerCannotTakeKeepsTheResultOpen() {
        open("1001", "Good Morning", 0, 2);
        practise();
        timeOutEach(LearnQuestionFragment.class, 2);
        await(R.id.fragment_result_place, LearnResultFragment.class);
        // The server stops after the result shows, so complete's post fails; the same dialog shows
        // and the lesson stays open.
        device.server.stop();
        click(R.id.repeat_complete_button);
        assertTrue(dialogTexts().contains(text(R.string.no_network_connection)));
        assertFalse(lesson.isFinishing());
    }
}
