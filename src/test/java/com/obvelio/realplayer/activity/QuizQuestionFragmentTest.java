package com.obvelio.realplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dictation.learn.PlayReadyFragment;
import app.dictation.learn.QuizQuestionFragment;
import app.dictation.learn.QuizResultFragment;

import org.junit.Test;

import java.util.List;

public class QuizQuestionFragmentTest extends LessonTest {

    private static final int[] ANSWERS = {R.id.quiz_answer1, R.id.quiz_answer2, R.id.quiz_answer3, R.id.quiz_answer4};
    private static final int[] MARKS = {R.id.image_answer1, R.id.image_answer2, R.id.image_answer3, R.id.image_answer4};

    /** Taps the shown answer with the text; returns the mark beside it. */
    private View answer(String text) {
        for (int i = 0; i < ANSWERS.length; i++) {
            TextView answer = view(ANSWERS[i]);
            if (answer.getText().toString().equals(text)) {
                click(ANSWERS[i]);
                return view(MARKS[i]);
            }
        }
        throw new AssertionError(text + " not shown");
    }

    @Test
    public void rightThenWrongAnswerGiveAResultWhoseNextEndsTheList() {
        open("1002", "Breakfast", 1, 2);
        practise();
        await(R.id.fragment_place, QuizQuestionFragment.class);
        assertEquals("What does the speaker want?", textOf(R.id.quiz_problem_info));
        View mark = answer("Toast and milk");
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals(R.drawable.dictation_correct, image(mark));
        click(R.id.quiz_solution_button);
        assertEquals(View.VISIBLE, view(R.id.quiz_problem_solve).getVisibility());
        assertEquals("The speaker says \"I want some toast and milk.\"", textOf(R.id.text_quiz_problem_solve));
        click(R.id.image_quiz_solve_confirm);
        assertEquals(View.GONE, view(R.id.quiz_problem_solve).getVisibility());
        click(R.id.next_button);

        await(R.id.fragment_place, QuizQuestionFragment.class);
        assertEquals("Where is the milk?", textOf(R.id.quiz_problem_info));
        mark = answer("On the table");
        assertEquals(R.drawable.dictation_wrong, image(mark));
        click(R.id.next_button);

        await(R.id.fragment_result_place, QuizResultFragment.class);
        assertEquals("Breakfast", textOf(R.id.quiz_result_title));
        assertEquals("50", textOf(R.id.quiz_result_title1));
        assertEquals(R.drawable.result_number_1, image(view(R.id.image_result_success)));
        assertEquals(R.drawable.result_number_1, image(view(R.id.image_result_fail)));
        click(R.id.repeat_next_button);

        assertEquals(Integer.valueOf(50), device.server.scoreOf("student1", "1002"));
        assertEquals("1002", device.server.lastLectureOf("student1"));
        assertEquals(2001, action());
    }

    @Test
    public void aScoreTheServerCannotTakeKeepsTheResultOpen() {
        open("1002", "Breakfast", 1, 2);
        practise();
        timeOutEach(QuizQuestionFragment.class, 2);
        await(R.id.fragment_result_place, QuizResultFragment.class);
        device.server.stop();
        click(R.id.repeat_complete_button);
        assertTrue(dialogTexts().contains(text(R.string.no_network_connection)));
        assertFalse(lesson.isFinishing());
    }

    @Test
    public void aQuestionMadeAgainFromItsArgumentsKeepsItsRightAnswer() throws Exception {
        open("1002", "Breakfast", 1, 2);
        practise();
        Fragment question = await(R.id.fragment_place, QuizQuestionFragment.class);
        // each new fragment shuffles the answers anew
        for (int n = 0; n < 5; n++) {
            question = recreate(question);
            assertEquals(R.drawable.dictation_correct, image(answer("Toast and milk")));
        }
    }

    @Test
    public void timeRunsOutToTheSolutionAndRetryReplaysTheQuestion() {
        open("1002", "Breakfast", 1, 2);
        practise();
        await(R.id.fragment_place, QuizQuestionFragment.class);
        waitOut();
        assertEquals(List.of(R.raw.wrong), sounds);
        assertEquals(R.drawable.quiz_btn_solution_active, image(view(R.id.quiz_solution_button)));
        assertEquals(R.drawable.dictation_next_active, image(view(R.id.next_button)));

        click(R.id.retry_button);
        assertTrue(shown(R.id.fragment_place) instanceof PlayReadyFragment);
        assertTrue(player().getPlayWhenReady());
        assertTrue(player().getCurrentPosition() < 3750);
        await(R.id.fragment_place, QuizQuestionFragment.class);
        assertEquals("What does the speaker want?", textOf(R.id.quiz_problem_info));
    }
}
