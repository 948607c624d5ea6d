/*
 * Tests the free lecture list that an unpaid user reaches after signing in. Each row shows a
 * title, a type and a count. Picking a row moves the detail title and the selection mark, and
 * start then opens WatchModeActivity with that lecture's extras. When the list cannot load, a
 * WirelessDialog shows, the grid stays empty and start opens nothing.
 */
package com.obvelio.realplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import app.ui.WirelessDialog;

import host.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class FreeLectureMovieActivityTest extends ListScreenTest {

    @Test
    public void unpaidUserPicksAFreeLectureAndStartsIt() {
        signIn("student3", "plum789", false);

        assertEquals(FreeLectureMovieActivity.class, device.current().getClass());
        assertEquals(Arrays.asList("Good Morning", "Learn", " 0"), rowTexts(R.id.gridview_lecture, 0));
        assertEquals(Arrays.asList("Say It", "Speaking", " 0"), rowTexts(R.id.gridview_lecture, 1));
        TextView title = view(R.id.movie_detail_title);
        // Before any tap, the detail shows the second row's title, not the first's.
        assertEquals("Say It", title.getText().toString());

        GridView grid = view(R.id.gridview_lecture);
        // Row 0 is passed as both position and id, which is what the screen's item listener
        // receives.
        grid.performItemClick(row(R.id.gridview_lecture, 0), 0, 0);
        device.settle();
        assertEquals("Good Morning", title.getText().toString());
        assertEquals(View.VISIBLE, row(R.id.gridview_lecture, 0).findViewById(R.id.image_video_list_item_select).getVisibility());

        click(R.id.video_detail_start);
        assertEquals(WatchModeActivity.class, device.current().getClass());
        Bundle extras = device.current().getIntent().getExtras();
        assertEquals("1001", extras.getString("lecno"));
        assertEquals("Good Morning", extras.getString("titleVideo"));
        // lecnoTotal is the grid's two rows; lecnoPosition is the tapped row.
        assertEquals(2, extras.getInt("lecnoTotal"));
        assertEquals(0, extras.getInt("lecnoPosition"));
        assertEquals("N", extras.getString("kormov"));
    }

    @Test
    public void listThatCannotLoadShowsTheNetworkDialogAndStartsNothing() {
        signIn("student3", "plum789", false);
        // Stopping the server after sign-in and then opening the list screen afresh makes only the
        // list request fail.
        device.server.stop();
        device.start(new Intent(Device.app(), FreeLectureMovieActivity.class));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof WirelessDialog && dialog.isShowing());
        dialog.findViewById(R.id.image_error_exit).performClick();
        // After the dialog's exit button the grid is empty, so start, with nothing picked, leaves
        // the current screen in place.
        assertEquals(0, ((GridView) view(R.id.gridview_lecture)).getCount());
        click(R.id.video_detail_start);
        assertEquals(FreeLectureMovieActivity.class, device.current().getClass());
    }
}
