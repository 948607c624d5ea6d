/*
 * Drives WatchModeActivity, the lesson player, on the host device, whose decoder plays video in
 * step with the app's clock, and checks what a learner sees and controls. Covered are English and
 * Korean captions, play time, slider and the caption strip with its active bar; play and pause by
 * button, video tap, headset key and a ringing call; caption stepping, replay and A-B repeat;
 * subtitle toggles and speed; the skip flow into practice with a zero score; and the network
 * dialog when offline or when the server is stopped. Positions are checked with slack because the
 * host's clock moves in bursts.
 */
package com.obvelio.realplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import app.dictation.learn.PatternFragment;
import app.dictation.learn.StartFragment;
import app.ui.StudySkipDialog;
import app.ui.WirelessDialog;

import com.google.android.exoplayer2.Player;

import host.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class WatchModeActivityTest extends LessonTest {

    /** A tap that lets only a moment pass. */
    private void tap(int id) {
        // Only 30 ms pass after the click, so positions and button images read next stay close to
        // the moment of the tap.
        view(id).performClick();
        device.pass(30);
    }

    /** The caption strip's bars, as the drawables they show. */
    private List<Integer> bars() {
        // Keeps only the ImageView children of the strip and records the drawable resource each
        // background was created from, so the list shows which bar is marked active.
        List<Integer> bars = new ArrayList<>();
        LinearLayout strip = view(R.id.ll_seekbar_background);
        for (int i = 0; i < strip.getChildCount(); i++) {
            if (strip.getChildAt(i) instanceof ImageView) {
                bars.add(shadowOf(strip.getChildAt(i).getBackground()).getCreatedFromResId());
            }
        }
        return bars;
    }

    @Test
    public void lessonStartedFromTheFreeListPlaysWithCaptionsTimeAndStrip() {
        launchSignedIn("student1", "apple123");
        click(R.id.video_detail_start);
        // Kept in lesson so the later checks and player() reach this activity.
        lesson = (WatchModeActivity) device.current();
        assertEquals("1001", lesson.getIntent().getStringExtra("lecno"));

        awaitCaption("I like green apples.");
        assertEquals("나는 초록 사과를 좋아해요.", textOf(R.id.text_subtitle_kor));
        // The clip's total reads 00:07, and while the first caption shows, the middle of the three
        // bars is the active one.
        assertEquals("00:07", textOf(R.id.text_control_totaltime));
        assertEquals(List.of(R.drawable.watch_timelab_bar, R.drawable.watch_watch_timelab_bar_active, R.drawable.watch_timelab_bar), bars());
        long before = player().getCurrentPosition();
        playFor(600);
        // 600 ms of play should move the player about 600 ms; 150 ms of slack covers the clock's
        // bursts.
        assertEquals(before + 600, player().getCurrentPosition(), 150);
        assertTrue(((SeekBar) view(R.id.slider_video)).getProgress() > 300);
        // Slider units are not milliseconds: progress 700 below seeks to 4550 ms or more.
        assertTrue(textOf(R.id.text_control_playtime).matches("00:0[2-5]"));

        SeekBar slider = view(R.id.slider_video);
        // The listener is called by hand in the order a drag calls it: start, a change from the
        // user, stop.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(slider);
        drag.onProgressChanged(slider, 700, true);
        drag.onStopTrackingTouch(slider);
        assertTrue(player().getCurrentPosition() >= 4550);
        awaitCaption("We eat breakfast together at the big table in the kitchen every morning.");
    }

    @Test
    public void playAndPauseByButtonVideoTapAndHeadsetKeyAndPauseOnARingingCall() {
        open("1004", "Family Talk", 3, 4);
        // The lesson starts playing, so the first tap pauses it and the button shows the play
        // image.
        tap(R.id.watch_control_play_pause);
        assertFalse(player().getPlayWhenReady());
        assertEquals(R.drawable.watch_player, image(view(R.id.watch_control_play_pause)));
        long paused = player().getCurrentPosition();
        playFor(300);
        // While paused, 300 ms of time must leave the position where it was.
        assertEquals(paused, player().getCurrentPosition());

        tap(R.id.frame_video_touch);
        assertTrue(player().getPlayWhenReady());
        assertEquals(R.drawable.watch_player_pause, image(view(R.id.watch_control_play_pause)));
        // A HEADSETHOOK key down pauses the playing lesson, and the play image then resumes it.
        lesson.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        assertFalse(player().getPlayWhenReady());
        tap(R.id.watch_play_image);
        assertTrue(player().getPlayWhenReady());

        TelephonyManager phone = (TelephonyManager) Device.app().getSystemService(Context.TELEPHONY_SERVICE);
        // Setting the ringing state on the telephony shadow must pause playback within 30 ms of
        // app time.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0101234567");
        device.pass(30);
        assertFalse(player().getPlayWhenReady());
    }

    @Test
    public void captionsAreSteppedAndRepeatedFromAToB() {
        open("1001", "Good Morning", 0, 2);
        awaitCaption("I like green apples.");
        // Where each seek sends the player. The host's clock moves in bursts, so a position read
        // some moments after a seek can be far past it.
        List<Long> seeks = new ArrayList<>();
        // Only seek discontinuities are recorded, so position changes from ordinary playback stay
        // out of the list.
        player().addListener(new Player.Listener() {
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo from, Player.PositionInfo to, int reason) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                    seeks.add(to.positionMs);
                }
            }
        });
        tap(R.id.watch_control_repeat_previous);
        // Stepping back from the first caption seeks below 1800 ms; stepping forward then lands
        // between 2000 and 2999 ms.
        assertTrue(seeks.get(0) < 1800);
        tap(R.id.watch_control_repeat_next);
        long next = seeks.get(1);
        assertTrue(next >= 2000 && next < 3000);
        playFor(300);
        long now = player().getCurrentPosition();
        // performClick without letting time pass, so the active image is caught before the replay
        // ends; the loop then waits until the button is back on its idle image.
        view(R.id.watch_control_repeat_now).performClick();
        assertEquals(R.drawable.watch_player_o_active, image(view(R.id.watch_control_repeat_now)));
        while (image(view(R.id.watch_control_repeat_now)) != R.drawable.watch_player_o) {
            device.pass(10);
        }
        // The replay's seek went back before the position at the click.
        assertTrue(seeks.get(2) < now);

        long a = player().getCurrentPosition();
        // The first repeat tap marks A near the current position; the second, 500 ms later, marks
        // B and shows the B pointer.
        tap(R.id.watch_control_repeat);
        assertEquals(R.drawable.watch_player_repeat_a, image(view(R.id.watch_control_repeat)));
        playFor(500);
        long b = player().getCurrentPosition();
        tap(R.id.watch_control_repeat);
        assertEquals(R.drawable.watch_player_repeat_b, image(view(R.id.watch_control_repeat)));
        assertEquals(View.VISIBLE, view(R.id.image_watch_timelab_pointer_b).getVisibility());
        // From here each pass past B should seek back; up to 300 rounds of 20 ms are given to see
        // three seeks.
        seeks.clear();
        for (int i = 0; i < 300 && seeks.size() < 3; i++) {
            device.pass(20);
        }
        assertTrue(seeks.size() >= 3);
        for (long to : seeks) {
            // Every seek goes to one fixed spot, at or after A and before B.
            assertTrue(to == seeks.get(0) && to >= a && to < b);
        }
        // A third tap ends the repeat: the idle image returns and pointer A is hidden.
        tap(R.id.watch_control_repeat);
        assertEquals(R.drawable.watch_player_repeat, image(view(R.id.watch_control_repeat)));
        assertEquals(View.GONE, view(R.id.image_watch_timelab_pointer_a).getVisibility());
    }

    @Test
    public void subtitlesAreToggledAndSpeedIsChosen() {
        open("1001", "Good Morning", 0, 2);
        // Each subtitle button hides only its own line, the English one showing its off image, and
        // a second tap shows the line again.
        tap(R.id.watch_eng_button);
        assertEquals(View.GONE, view(R.id.text_subtitle_eng).getVisibility());
        assertEquals(R.drawable.subtitle_eng_off, image(view(R.id.watch_eng_button)));
        tap(R.id.watch_kor_button);
        assertEquals(View.GONE, view(R.id.text_subtitle_kor).getVisibility());
        tap(R.id.watch_eng_button);
        assertEquals(View.VISIBLE, view(R.id.text_subtitle_eng).getVisibility());

        ((Spinner) view(R.id.spinner_speeds)).setSelection(7);
        device.pass(30);
        // Item 7 of the speed spinner sets 1.5x on the player, so 1000 ms of time should advance
        // the position by about 1500 ms, within 200.
        assertEquals(1.5f, player().getPlaybackParameters().speed, 0.001f);
        long position = player().getCurrentPosition();
        playFor(1000);
        assertEquals(position + 1500, player().getCurrentPosition(), 200);
    }

    @Test
    public void skipInWatchOpensPracticeAndSkipInPracticeAsksThenScoresZero() {
        open("1001", "Good Morning", 0, 2);
        // Skip in watch mode swaps in StartFragment, rewinds to 0 and stops playback.
        click(R.id.watch_skip_image);
        assertTrue(shown(R.id.fragment_place) instanceof StartFragment);
        assertEquals(0, player().getCurrentPosition());
        assertFalse(player().getPlayWhenReady());

        // The same button now asks through StudySkipDialog; its exit only closes it, and only its
        // confirm makes the server record a score of 0 for lecture 1001.
        click(R.id.watch_skip_image);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof StudySkipDialog && dialog.isShowing());
        dialog.findViewById(R.id.image_error_exit).performClick();
        assertFalse(dialog.isShowing());
        click(R.id.watch_skip_image);
        ShadowDialog.getLatestDialog().findViewById(R.id.image_error_confrim).performClick();
        device.settle();

        assertEquals(Integer.valueOf(0), device.server.scoreOf("student1", "1001"));
        assertEquals(2002, action());
    }

    @Test
    public void offlineLessonShowsTheNetworkDialogWhoseConfirmCloses() {
        launchSignedIn("student1", "apple123");
        // Offline when the lesson starts, WirelessDialog shows and no player is created; its
        // confirm finishes the lesson.
        offline();
        click(R.id.video_detail_start);
        lesson = (WatchModeActivity) device.current();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WirelessDialog && dialog.isShowing());
        assertNull(player());

        dialog.findViewById(R.id.image_error_confrim).performClick();
        assertTrue(lesson.isFinishing());
    }

    @Test
    public void lessonTheServerCannotSendShowsTheNetworkDialog() {
        launchSignedIn("student1", "apple123");
        // A stopped server, unlike going offline, fails the lecture request, and the lesson shows
        // the same dialog without a player.
        device.server.stop();
        click(R.id.video_detail_start);
        lesson = (WatchModeActivity) device.current();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WirelessDialog && dialog.isShowing());
        assertNull(player());
    }

    @Test
    public void lectureOfTwoLessonsStripsEachCaptionOnceAndAWordWithoutPatternOpensItsCard() {
        open("3002", "The Agenda", 1, 2);
        awaitCaption("Here is the agenda.");
        assertEquals("안건은 이렇습니다.", textOf(R.id.text_subtitle_kor));
        // Tapping the English caption opens PatternFragment with the vocabulary card of its word,
        // since that word has no pattern.
        click(R.id.text_subtitle_eng);
        assertTrue(shown(R.id.fragment_pattern_windows) instanceof PatternFragment);
        assertEquals("agenda 안건", textOf(R.id.pattern_voca_text));

        click(R.id.image_volume_exit);
        // After the card is closed and play resumes, the strip marks its third bar by the time
        // "Any questions?" shows.
        tap(R.id.watch_play_image);
        awaitCaption("Any questions?");
        assertEquals(List.of(R.drawable.watch_timelab_bar, R.drawable.watch_timelab_bar, R.drawable.watch_watch_timelab_bar_active), bars());
    }
}
