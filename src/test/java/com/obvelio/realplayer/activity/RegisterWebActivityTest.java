package com.obvelio.realplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import app.core.AppConfig;
import app.core.AppPrefs;

import org.junit.Test;

public class RegisterWebActivityTest extends AppTest {

    @Test
    public void registeringOnTheServersPageSignsInAndRestartsStartUp() throws Exception {
        launch();
        click(R.id.image_login_register);

        assertEquals(RegisterWebActivity.class, device.current().getClass());
        WebView web = view(R.id.webview);
        assertEquals(AppConfig.memberUrl + "?s=join&ref=rt", shadowOf(web).getLastLoadedUrl());

        String page = submitWebForm("reader", "books99");
        assertTrue(page.contains("Android.registerAndroid("));
        runPageScript(page);
        behindTheKeyCheck();

        assertTrue(AppPrefs.isLoggedIn());
        assertEquals(FreeLectureMovieActivity.class, device.current().getClass());
    }

    @Test
    public void theServersAlertShowsInADialog() throws Exception {
        launch();
        click(R.id.image_login_register);

        runPageScript(submitWebForm("student1", "again"));

        assertEquals(RegisterWebActivity.class, device.current().getClass());
        assertTrue(dialogTexts().contains("That id is taken."));
    }

    @Test
    public void aPageOfAnotherSiteCannotSignIn() throws Exception {
        launch();
        click(R.id.image_login_register);

        WebView web = view(R.id.webview);
        web.loadUrl("https://elsewhere.example/");
        runPageScript("<script>Android.loginAndroid(\"someone\");</script>");

        assertEquals(RegisterWebActivity.class, device.current().getClass());
        assertFalse(AppPrefs.isLoggedIn());
    }
}
