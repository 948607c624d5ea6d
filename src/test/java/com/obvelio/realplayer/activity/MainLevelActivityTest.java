package com.obvelio.realplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import app.core.AppPrefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class MainLevelActivityTest extends ListScreenTest {

    @Test
    public void paidUserSeesTheLevelsAndOpensOne() {
        signIn("student1", "apple123", true);

        assertEquals(MainLevelActivity.class, device.current().getClass());
        assertEquals(Arrays.asList("[초급]", "Everyday English", "Greetings and daily life", "0%", "Open"),
                rowTexts(R.id.main_listview, 0));
        ImageView thumbnail = row(R.id.main_listview, 0).findViewById(R.id.image_main_thumbnail);
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
        ImageView progress = row(R.id.main_listview, 0).findViewById(R.id.image_main_progress);
        assertEquals(R.drawable.list_prog_0, resOf(progress.getDrawable()));
        // The user's current level stands out.
        assertEquals(R.drawable.list_item_border, resOf(row(R.id.main_listview, 0).findViewById(R.id.list_item).getBackground()));
        assertEquals(R.drawable.list_item_white, resOf(row(R.id.main_listview, 1).findViewById(R.id.list_item).getBackground()));

        tap(R.id.main_listview, 0, R.id.button_main_read);
        assertEquals(SubLevelActivity.class, device.current().getClass());
        Bundle extras = device.current().getIntent().getExtras();
        assertEquals("1", extras.getString("cateno"));
        assertEquals("초급", extras.getString("level"));
        assertEquals("Everyday English", extras.getString("title"));
    }

    @Test
    public void lockedLevelIsCoveredAndTellsHowToOpenIt() {
        signIn("student1", "apple123", true);

        assertEquals(View.INVISIBLE, row(R.id.main_listview, 0).findViewById(R.id.main_overlay).getVisibility());
        View overlay = row(R.id.main_listview, 1).findViewById(R.id.main_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 10, 0));
        device.settle();
        assertTrue(dialogTexts().contains(text(R.string.list_info_question_middle)));
    }

    @Test
    public void logoutForgetsTheKeyAndReturnsToSignIn() {
        signIn("student1", "apple123", true);
        click(R.id.main_title_exit);
        ShadowDialog.getLatestDialog().findViewById(R.id.image_logout_ok).performClick();
        device.settle();

        assertEquals(LoginActivity.class, device.current().getClass());
        assertEquals("", AppPrefs.getToken());
        assertFalse(AppPrefs.isLoggedIn());
    }

    @Test
    public void backAsksBeforeClosingAndNoticeOpensTheBrowser() {
        signIn("student1", "apple123", true);
        click(R.id.main_title_notice);
        Intent browser = device.external.get(device.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://m.academy.example/?s=notice", browser.getDataString());

        device.current().onBackPressed();
        assertTrue(dialogTexts().contains(text(R.string.app_exit_question)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        assertNull(device.current());
    }
}
