/*
 * Base for the lesson tests. open signs in and starts WatchModeActivity for a result with the
 * extras a lecture list sends, and practise moves past the watch phase. Helpers then let app time
 * pass in small main-looper steps until a caption or fragment shows or a question times out. Each
 * media source the app loads goes through a provider set before each test, which records the right
 * and wrong sounds in sounds in play order. action reads the result the finished lesson hands
 * back.
 */
package com.obvelio.realplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import host.Device;

import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A lesson as a lecture list starts it: the user signs in, then WatchModeActivity opens with the
 * list's extras and plays its media from the replacement server.
 */
public abstract class LessonTest extends AppTest {

    /**
     * Set by open; textOf, player and shown read from it, so they work only after open.
     */
    protected WatchModeActivity lesson;
    /** The sounds the app played (raw resources right and wrong). */
    protected final List<Integer> sounds = new ArrayList<>();

    @Before
    public void ears() {
        // Each data source the app's MediaPlayers use is passed to this provider. Every source
        // gets a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            for (int sound : new int[] {R.raw.right, R.raw.wrong}) {
                if (source.equals(DataSource.toDataSource("android.resource://" + Device.app().getPackageName() + "/" + sound))) {
                    sounds.add(sound);
                }
            }
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    /** Signs in and opens the lecture at the list's position, as the free lecture list does. */
    protected void open(String lecno, String title, int position, int total) {
        launchSignedIn("student1", "apple123");
        device.current().startActivityForResult(new Intent(Device.app(), WatchModeActivity.class)
                .putExtra("lecno", lecno).putExtra("titleVideo", title).putExtra("lecnoTotal", total)
                .putExtra("lecnoPosition", position).putExtra("kormov", "N"), 1);
        device.settle();
        // The cast assumes settling has left WatchModeActivity as the current activity.
        lesson = (WatchModeActivity) device.current();
    }

    /** The start screen's play button, after the skip button has ended the watch phase. */
    protected void practise() {
        click(R.id.watch_skip_image);
        // The play button is clicked after skip ends the watch phase; practise relies on that
        // order.
        click(R.id.watch_play_button);
    }

    protected Player player() {
        return ((PlayerView) lesson.findViewById(R.id.player_view)).getPlayer();
    }

    protected Fragment shown(int container) {
        return lesson.getSupportFragmentManager().findFragmentById(container);
    }

    /** Lets the given time pass on the app's clock, step by step. */
    protected void playFor(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        // Steps of 10 ms until uptime reaches the end, so it may go past the end by part of a
        // step.
        while (SystemClock.uptimeMillis() < end) {
            device.pass(10);
        }
    }

    /** Lets the lesson play until the English caption shows. */
    protected void awaitCaption(String eng) {
        // At most 300 steps of 20 ms, 6 seconds of app time; the assertion after the loop then
        // fails with both captions shown.
        for (int i = 0; i < 300 && !textOf(R.id.text_subtitle_eng).equals(eng); i++) {
            device.pass(20);
        }
        assertEquals(eng, textOf(R.id.text_subtitle_eng));
    }

    /** Lets the lesson play until the container shows a fragment of the type. */
    protected <T extends Fragment> T await(int container, Class<T> type) {
        // At most 600 steps of 20 ms, 12 seconds of app time, before the assertion reports the
        // fragment that shows.
        for (int i = 0; i < 600 && !type.isInstance(shown(container)); i++) {
            device.pass(20);
        }
        assertTrue(type.getSimpleName() + " expected, shown: " + shown(container), type.isInstance(shown(container)));
        return type.cast(shown(container));
    }

    /** Each of the lesson's questions runs out of time, and the user goes on to the next. */
    protected void timeOutEach(Class<? extends Fragment> question, int count) {
        for (int n = 0; n < count; n++) {
            await(R.id.fragment_place, question);
            waitOut();
            click(R.id.next_button);
        }
    }

    /** The fragment made again from its arguments, as the system makes it when the screen turns. */
    protected Fragment recreate(Fragment shown) throws Exception {
        // Needs a public no-argument constructor. Only the arguments are carried over, not the old
        // instance's fields or saved state.
        Fragment again = shown.getClass().getDeclaredConstructor().newInstance();
        again.setArguments(shown.getArguments());
        // commitNow swaps in the new fragment in the same container at once, before the settle.
        lesson.getSupportFragmentManager().beginTransaction().replace(shown.getId(), again).commitNow();
        device.settle();
        return again;
    }

    /** The text a view of the lesson shows. */
    protected String textOf(int id) {
        return ((TextView) lesson.findViewById(id)).getText().toString();
    }

    /** The drawable resource an image view shows. */
    protected static int image(View view) {
        return resOf(((ImageView) view).getDrawable());
    }

    /** Lets the time of a question run out while the lesson waits. */
    protected static void waitOut() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(42));
    }

    /** The action the finished lesson returned to the list. */
    protected int action() {
        assertTrue(lesson.isFinishing());
        // Finishing is asserted first; a result with no "action" extra gives 0.
        return shadowOf(lesson).getResultIntent().getIntExtra("action", 0);
    }
}
