package com.obvelio.realplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import app.dictation.learn.EmptyPatternFragment;
import app.dictation.learn.PatternFragment;
import app.ui.WirelessDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class PatternFragmentTest extends LessonTest {

    @Test
    public void tappedCaptionOpensTheCardWhoseWordAndPatternGoToTheNotebook() {
        open("1001", "Good Morning", 0, 2);
        awaitCaption("I like green apples.");
        click(R.id.text_subtitle_eng);

        assertTrue(shown(R.id.fragment_pattern_windows) instanceof PatternFragment);
        assertEquals(View.VISIBLE, view(R.id.pattern_windows).getVisibility());
        assertFalse(player().getPlayWhenReady());
        assertEquals("apples 사과", textOf(R.id.pattern_voca_text));
        assertEquals("I like 나는 좋아해요", textOf(R.id.pattern_pattern_text));
        click(R.id.image_voca);
        click(R.id.image_pattern);
        assertEquals(Arrays.asList("voca:apples=사과", "pattern:I like=나는 좋아해요"), device.server.notebookOf("student1"));

        click(R.id.image_volume_exit);
        assertEquals(View.GONE, view(R.id.pattern_windows).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.watch_play_image).getVisibility());
        assertTrue(shown(R.id.fragment_pattern_windows) instanceof EmptyPatternFragment);
    }

    @Test
    public void offlineTapOnTheWordShowsTheNetworkDialogAndSavesNothing() {
        open("1001", "Good Morning", 0, 2);
        awaitCaption("I like green apples.");
        click(R.id.text_subtitle_eng);
        offline();
        click(R.id.image_voca);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WirelessDialog && dialog.isShowing());
        dialog.findViewById(R.id.image_error_confrim).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(device.server.notebookOf("student1").isEmpty());
        assertTrue(shown(R.id.fragment_pattern_windows) instanceof PatternFragment);
    }
}
