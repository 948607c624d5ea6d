package com.obvelio.realplayer.activity;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Arrays;

public class FreeLectureMovieActivityTest extends ListScreenTest {

    @Test
    public void unpaidUserPicksAFreeLectureAndStartsIt() {
        signIn("student3", "plum789", false);

        assertEquals(FreeLectureMovieActivity.class, device.current().getClass());
        assertEquals(Arrays.asList("Good Morning", "Learn", " 0"), rowTexts(R.id.gridview_lecture, 0));
        assertEquals(Arrays.asList("Say It", "Speaking", " 0"), rowTexts(R.id.gridview_lecture, 1));
        TextView title = view(R.id.movie_detail_title);
        assertEquals("Say It", title.getText().toString());

        GridView grid = view(R.id.gridview_lecture);
        grid.performItemClick(row(R.id.gridview_lecture, 0), 0, 0);
        device.settle();
        assertEquals("Good Morning", title.getText().toString());
        assertEquals(View.VISIBLE, row(R.id.gridview_lecture, 0).findViewById(R.id.image_video_list_item_select).getVisibility());

        click(R.id.video_detail_start);
        assertEquals(WatchModeActivity.class, device.current().getClass());
        Bundle extras = device.current().getIntent().getExtras();
        assertEquals("1001", extras.getString("lecno"));
        assertEquals("Good Morning", extras.getString("titleVideo"));
        assertEquals(2, extras.getInt("lecnoTotal"));
        assertEquals(0, extras.getInt("lecnoPosition"));
        assertEquals("N", extras.getString("kormov"));
    }
}
