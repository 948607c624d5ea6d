package com.obvelio.realplayer.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;

import app.core.AppConfig;
import app.core.AppPrefs;

import host.Device;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The user's hands on the course lists: sign-in, rows, the lesson's end. */
public abstract class ListScreenTest extends AppTest {

    /** Starts the app and signs in; a paid user lands on the level list, others on free lectures. */
    protected void signIn(String id, String password, boolean paid) {
        if (paid) {
            device.server.markPaid(id);
        }
        launchSignedIn(id, password);
    }

    /** The row (or grid cell) at a position of the list on screen. */
    protected View row(int listId, int position) {
        AbsListView list = view(listId);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    protected List<String> rowTexts(int listId, int position) {
        return Device.texts(row(listId, position));
    }

    /** Taps a button inside a row. */
    protected void tap(int listId, int position, int buttonId) {
        row(listId, position).findViewById(buttonId).performClick();
        device.settle();
    }

    /** Signs in as a paid user and opens a class of a level: the lecture list shows. */
    protected void openClass(String id, String password, int level, int cls) {
        signIn(id, password, true);
        tap(R.id.main_listview, level, R.id.button_main_read);
        tap(R.id.sub_listview, cls, R.id.button_sub_read);
    }

    /** The score a lesson stores on the server when it ends, sent as the lesson sends it. */
    protected void storeScore(String lecno, int score) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(AppConfig.serverUrl).openConnection();
        conn.setDoOutput(true);
        String data = "{\"token\":\"" + AppPrefs.getToken() + "\",\"score\":" + score + "}";
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("lecno=" + lecno + "&data=" + URLEncoder.encode(data, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        conn.getResponseCode();
    }

    /** The lesson on screen ends with a result action (2001 class finished, 2002 update). */
    protected void lessonEnds(int action) {
        Activity lesson = device.current();
        lesson.setResult(Activity.RESULT_OK, new Intent().putExtra("action", action));
        lesson.finish();
        device.settle();
    }
}
