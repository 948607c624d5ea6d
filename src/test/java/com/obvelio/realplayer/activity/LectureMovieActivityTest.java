/*
 * Tests the lecture list of a class: its level and title, the lecture grid with scores, the
 * preselected row, and how a picked lecture starts WatchModeActivity with the class and lecture
 * extras. Other tests check that lesson results with action 2002 and 2001 reload the lists further
 * up the stack. They also cover a rejected token and a coupon-only user being sent to sign-in, an
 * empty class, a list that fails to load after the earlier checks pass, and the background music's
 * pause on a ringing phone and its switch of tracks.
 */
package com.obvelio.realplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppPrefs;
import app.ui.WirelessDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.util.Arrays;

public class LectureMovieActivityTest extends ListScreenTest {

    /**
     * Reads a text view of the current screen; this differs from LessonTest's shown, which returns
     * a fragment.
     */
    private String shown(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void theLastLectureIsPreselectedAndThePickedOneStartsInItsKoreanCommentary() {
        openClass("student3", "plum789", 0, 0);

        assertEquals(LectureMovieActivity.class, device.current().getClass());
        assertEquals("[초급]", shown(R.id.text_lecture_level));
        assertEquals("At Home", shown(R.id.text_lecture_title));
        GridView grid = view(R.id.gridview_lecture);
        // Four lectures. Row 2 carries the selection mark and the detail shows its title, "Say
        // It".
        assertEquals(4, grid.getCount());
        assertEquals(Arrays.asList("Family Talk", "Lecture", " 0 / 100"), rowTexts(R.id.gridview_lecture, 3));
        assertEquals("Say It", shown(R.id.movie_detail_title));
        assertEquals(View.VISIBLE, row(R.id.gridview_lecture, 2).findViewById(R.id.image_video_list_item_select).getVisibility());

        grid.performItemClick(row(R.id.gridview_lecture, 3), 3, 3);
        device.settle();
        assertEquals("Family Talk", shown(R.id.movie_detail_title));
        // The type is looked up inside the detail title's parent, so it is the detail's type and
        // not a grid row's.
        TextView type = ((View) view(R.id.movie_detail_title).getParent()).findViewById(R.id.text_lecture_type);
        assertEquals("Lecture", type.getText().toString());
        assertTrue(((ImageView) view(R.id.movie_detail_thumb)).getDrawable() instanceof BitmapDrawable);
        // Picking row 3 hides row 2's mark, so only one row is marked at a time.
        assertEquals(View.GONE, row(R.id.gridview_lecture, 2).findViewById(R.id.image_video_list_item_select).getVisibility());

        click(R.id.video_detail_start);
        assertEquals(WatchModeActivity.class, device.current().getClass());
        Bundle extras = device.current().getIntent().getExtras();
        assertEquals("1", extras.getString("cateno"));
        assertEquals("101", extras.getString("classno"));
        assertEquals("1004", extras.getString("lecno"));
        assertEquals("Family Talk", extras.getString("titleVideo"));
        assertEquals(4, extras.getInt("lecnoTotal"));
        assertEquals(3, extras.getInt("lecnoPosition"));
        // kormov is "Y" here, unlike "N" from the free list, and the Korean subtitle view shows
        // the commentary.
        assertEquals("Y", extras.getString("kormov"));
        assertEquals("오늘은 가족을 소개하는 표현을 한국어 해설과 함께 배워요.", shown(R.id.text_subtitle_kor));
    }

    @Test
    public void lessonResultsReloadTheListsUpTheStack() throws Exception {
        openClass("student1", "apple123", 0, 0);
        click(R.id.video_detail_start);
        storeScore("1001", 80);
        // With a stored score of 80, a lesson ending in 2002 returns to this list, whose row 0
        // then shows " 80 / 100".
        lessonEnds(2002);

        assertEquals(LectureMovieActivity.class, device.current().getClass());
        assertEquals(" 80 / 100", rowTexts(R.id.gridview_lecture, 0).get(2));

        click(R.id.video_detail_start);
        // Ending with 2001 goes back past the lecture list to SubLevelActivity. Its row shows
        // "1/4" with the list_prog_20 image, and the main list above it shows "20%".
        lessonEnds(2001);
        assertEquals(SubLevelActivity.class, device.current().getClass());
        assertEquals("1/4", rowTexts(R.id.sub_listview, 0).get(4));
        ImageView progress = row(R.id.sub_listview, 0).findViewById(R.id.image_main_progress);
        assertEquals(R.drawable.list_prog_20, resOf(progress.getDrawable()));

        click(R.id.main_title_exit);
        assertEquals(MainLevelActivity.class, device.current().getClass());
        assertEquals("20%", rowTexts(R.id.main_listview, 0).get(3));
    }

    @Test
    public void rejectedTokenGoesToSignIn() {
        signIn("student1", "apple123", true);
        tap(R.id.main_listview, 0, R.id.button_main_read);
        // A token the server rejects, saved before the class is opened, sends the user to
        // LoginActivity instead of the lecture list.
        AppPrefs.saveToken("forged");
        tap(R.id.sub_listview, 0, R.id.button_sub_read);

        assertEquals(LoginActivity.class, device.current().getClass());
    }

    @Test
    public void unpaidUserLetInByACouponIsSentToSignInAtTheLectures() {
        device.server.registerCoupon("SPRING");
        signIn("student1", "apple123", false);
        click(R.id.main_title_sound);
        type(R.id.edit_coupon, "SPRING");
        // The coupon gets the unpaid user onto the main list, yet opening a class's lectures still
        // leads to LoginActivity.
        click(R.id.button_coupon_submit);
        assertEquals(MainLevelActivity.class, device.current().getClass());

        tap(R.id.main_listview, 0, R.id.button_main_read);
        tap(R.id.sub_listview, 0, R.id.button_sub_read);
        assertEquals(LoginActivity.class, device.current().getClass());
    }

    @Test
    public void emptyClassShowsNoLecturesAndStartsNothing() {
        openClass("student1", "apple123", 0, 2);

        // A class with no lectures shows an empty grid and an empty title, and start stays on this
        // screen.
        assertEquals(0, ((GridView) view(R.id.gridview_lecture)).getCount());
        assertEquals("", shown(R.id.movie_detail_title));
        click(R.id.video_detail_start);
        assertEquals(LectureMovieActivity.class, device.current().getClass());
    }

    @Test
    public void listThatCannotLoadShowsTheNetworkDialog() throws Exception {
        signIn("student1", "apple123", true);
        tap(R.id.main_listview, 0, R.id.button_main_read);
        // The server goes down after the token and pay checks have passed, before the list is
        // asked for. The test holds the server while the app's main thread runs, so each answer
        // arrives as a message that waits for the next step.
        LectureMovieActivity screen;
        synchronized (device.server) {
            row(R.id.sub_listview, 0).findViewById(R.id.button_sub_read).performClick();
            // pass(1) runs the click's work one step, which leaves the lecture screen current.
            screen = (LectureMovieActivity) device.pass(1);
        }
        // Polls every 10 ms, with no time limit, until the first reply waits on loginHandler as
        // message 1. The main looper is not running, so the message stays queued.
        while (!screen.loginHandler.hasMessages(1)) {
            Thread.sleep(10);
        }
        synchronized (device.server) {
            // Idling the main looper, with the server held again, handles that message and sends
            // the next request.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Waits until the next reply waits on checkHandler as message 10. The server is stopped
        // only then, so only the list request that follows fails.
        while (!screen.checkHandler.hasMessages(10)) {
            Thread.sleep(10);
        }
        device.server.stop();
        device.settle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WirelessDialog && dialog.isShowing());
        assertEquals(0, ((GridView) view(R.id.gridview_lecture)).getCount());
    }

    @Test
    public void musicPausesWhileThePhoneRingsAndAlternatesItsTracks() throws Exception {
        openClass("student1", "apple123", 0, 0);
        Activity screen = device.current();
        Field field = LectureMovieActivity.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        // The private mediaPlayer field is read by reflection, and read again later, because the
        // next track is played by a new MediaPlayer put into that field.
        MediaPlayer music = (MediaPlayer) field.get(screen);
        int track = shadowOf(music).getSourceResId();
        assertTrue(track == R.raw.thejazzpiano || track == R.raw.jazzcomedy);
        assertTrue(music.isPlaying());

        ShadowTelephonyManager phone = shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE));
        // Ringing pauses the music and idle resumes it, which the screen learns through the
        // telephony service's call state.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(music.isPlaying());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(music.isPlaying());

        // Completion of one track starts the other of the two tracks on a new player, already
        // playing.
        shadowOf(music).invokeCompletionListener();
        MediaPlayer next = (MediaPlayer) field.get(screen);
        assertNotEquals(track, shadowOf(next).getSourceResId());
        assertTrue(next.isPlaying());
    }
}
