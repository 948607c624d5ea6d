/*
 * Checks the sound panel opened from the main title's sound button and the coupon field it holds.
 * The panel's seek bar spans the music stream's range, follows the hardware volume-up key and sets
 * the stream when dragged; its exit hides the panel and leaves EmptyVolumeFragment under the tag
 * FragmentVolumeEmpty. Only a coupon the server has registered closes the panel and lifts the lock
 * overlay off the second level row.
 */
package com.obvelio.realplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import app.dictation.learn.EmptyVolumeFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class VolumeFragmentTest extends ListScreenTest {

    @Test
    public void soundButtonOpensAPanelThatSetsTheMusicVolume() {
        signIn("student1", "apple123", true);
        AppCompatActivity screen = (AppCompatActivity) device.current();
        AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
        click(R.id.main_title_sound);

        assertEquals(View.VISIBLE, view(R.id.volume_windows).getVisibility());
        SeekBar bar = view(R.id.seekbar_volume);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // onKeyDown is called on the activity directly, so the screen's own key handling must
        // raise the stream by one and move the bar with it.
        screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(volume + 1, bar.getProgress());

        // A press and release one pixel inside the bar's right end drives SeekBar's own touch
        // handling to its maximum, which must reach the stream volume.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, bar.getWidth() - 1, bar.getHeight() / 2f, 0));
        assertEquals(bar.getMax(), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        click(R.id.image_volume_exit);
        assertEquals(View.GONE, view(R.id.volume_windows).getVisibility());
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("FragmentVolumeEmpty") instanceof EmptyVolumeFragment);
    }

    @Test
    public void onlyARegisteredCouponUnlocksTheLevels() {
        device.server.registerCoupon("SPRING");
        signIn("student1", "apple123", true);
        click(R.id.main_title_sound);

        // WINTER was never registered, so it gives the rejected toast and the second row keeps its
        // overlay.
        type(R.id.edit_coupon, "WINTER");
        click(R.id.button_coupon_submit);
        assertEquals(text(R.string.volume_coupon_rejected), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, row(R.id.main_listview, 1).findViewById(R.id.main_overlay).getVisibility());

        type(R.id.edit_coupon, "SPRING");
        click(R.id.button_coupon_submit);
        assertEquals(View.GONE, view(R.id.volume_windows).getVisibility());
        // The overlay turns INVISIBLE rather than GONE, so the row keeps its layout.
        assertEquals(View.INVISIBLE, row(R.id.main_listview, 1).findViewById(R.id.main_overlay).getVisibility());
    }
}
