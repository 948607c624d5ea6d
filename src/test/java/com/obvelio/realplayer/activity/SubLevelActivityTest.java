/*
 * Checks the class list under a level: after signing in and opening the first level, each row
 * shows the level tag, class number, title, description, a done/total count and a status, a
 * progress image picked from that count, and alternating backgrounds. Its read button opens
 * LectureMovieActivity with the class's extras, and a row added straight to the adapter shows how
 * a progress text without a slash is drawn.
 */
package com.obvelio.realplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import host.Device;

import org.junit.Test;

import java.util.Arrays;

public class SubLevelActivityTest extends ListScreenTest {

    @Test
    public void classListShowsProgressAndOpensTheLectures() {
        signIn("student1", "apple123", true);
        tap(R.id.main_listview, 0, R.id.button_main_read);

        assertEquals(Arrays.asList("[초급]", "101", "At Home", "Mornings, meals and family", "0/4", "Open"),
                rowTexts(R.id.sub_listview, 0));
        // The third row's count is 0/0, the case where the total is zero.
        assertEquals("0/0", rowTexts(R.id.sub_listview, 2).get(4));
        ImageView progress = row(R.id.sub_listview, 0).findViewById(R.id.image_main_progress);
        // 0 of 4 done picks the zero progress image.
        assertEquals(R.drawable.list_prog_0, resOf(progress.getDrawable()));
        // Rows alternate: the first has the border background, the second the white one.
        assertEquals(R.drawable.list_item_border, resOf(row(R.id.sub_listview, 0).getBackground()));
        assertEquals(R.drawable.list_item_white, resOf(row(R.id.sub_listview, 1).getBackground()));

        tap(R.id.sub_listview, 0, R.id.button_sub_read);
        assertEquals(LectureMovieActivity.class, device.current().getClass());
        Bundle extras = device.current().getIntent().getExtras();
        assertEquals("1", extras.getString("cateno"));
        assertEquals("101", extras.getString("classno"));
        // The level is passed without the brackets the row draws around it.
        assertEquals("초급", extras.getString("level"));
        assertEquals("At Home", extras.getString("title"));
    }

    @Test
    public void aClassWhoseProgressHasNoSlashShowsWithoutProgress() {
        signIn("student1", "apple123", true);
        tap(R.id.main_listview, 0, R.id.button_main_read);

        ListView list = view(R.id.sub_listview);
        SubLevelListAdapter adapter = (SubLevelListAdapter) list.getAdapter();
        // Adds a row whose progress text has no slash; drawing it into row 0's view, whose image
        // showed list_prog_0, proves the adapter clears the image rather than leaving the old one.
        adapter.addItem("1", "199", null, "초급", "Extra", "", "Not started");
        View row = adapter.getView(adapter.getCount() - 1, row(R.id.sub_listview, 0), list);
        assertTrue(Device.texts(row).contains("Extra"));
        assertNull(((ImageView) row.findViewById(R.id.image_main_progress)).getDrawable());
    }
}
