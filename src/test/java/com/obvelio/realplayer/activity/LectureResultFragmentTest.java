/*
 * Tests the result that ends a lecture-only lesson: the last lecture, 1004 at position 3 of 4,
 * goes straight to a LectureResultFragment. Complete and next leave with action 2002 and post no
 * score. Review hides the result and replays the lecture until a new result shows. Skip pauses the
 * player and asks in a StudySkipDialog, and confirming leaves with no score.
 */
package com.obvelio.realplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import android.view.View;

import app.dictation.learn.EmptyFragment;
import app.dictation.learn.LectureResultFragment;
import app.ui.StudySkipDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LectureResultFragmentTest extends LessonTest {

    @Test
    public void lectureOnlyLessonEndsInItsResultAndCompleteReturnsToTheList() {
        open("1004", "Family Talk", 3, 4);
        await(R.id.fragment_result_place, LectureResultFragment.class);
        assertEquals(View.VISIBLE, view(R.id.linear_fragment_result).getVisibility());
        assertEquals("Family Talk", textOf(R.id.quiz_result_title));

        click(R.id.repeat_complete_button);
        assertEquals(2002, action());
        // No score is stored for a lecture-only lesson.
        assertNull(device.server.scoreOf("student1", "1004"));
    }

    @Test
    public void reviewReplaysTheLectureAndNextWithoutANextLectureReturns2002() {
        open("1004", "Family Talk", 3, 4);
        LectureResultFragment first = await(R.id.fragment_result_place, LectureResultFragment.class);
        click(R.id.repeat_review_button);
        assertEquals(View.GONE, view(R.id.linear_fragment_result).getVisibility());
        assertTrue(shown(R.id.fragment_place) instanceof EmptyFragment);
        // Review plays again from a position under 2000 ms, with an EmptyFragment in the question
        // container.
        assertTrue(player().getPlayWhenReady());
        assertTrue(player().getCurrentPosition() < 2000);

        // Waits at most 600 steps of 20 ms, 12 seconds of app time, for the result container to
        // hold a fragment other than the first one.
        for (int i = 0; i < 600 && shown(R.id.fragment_result_place) == first; i++) {
            device.pass(20);
        }
        assertTrue(shown(R.id.fragment_result_place) instanceof LectureResultFragment);
        assertEquals(View.VISIBLE, view(R.id.linear_fragment_result).getVisibility());
        click(R.id.repeat_next_button);
        // Position 3 of 4 has no lecture after it, so next also finishes with 2002.
        assertEquals(2002, action());
    }

    @Test
    public void skipInALectureAsksAndLeavesWithoutAScore() {
        open("1004", "Family Talk", 3, 4);
        click(R.id.watch_skip_image);
        // The player is paused while the dialog asks.
        assertFalse(player().getPlayWhenReady());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof StudySkipDialog && dialog.isShowing());
        dialog.findViewById(R.id.image_error_confrim).performClick();

        assertEquals(2002, action());
        assertNull(device.server.scoreOf("student1", "1004"));
    }
}
