package com.obvelio.realplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import app.core.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends AppTest {

    @Before
    public void openSignIn() {
        launch();
        assertEquals(LoginActivity.class, device.current().getClass());
    }

    private void signIn(String id, String password) {
        type(R.id.login_edit_id, id);
        type(R.id.login_edit_password, password);
        click(R.id.image_login_button);
    }

    @Test
    public void unpaidUserSignsInToFreeLectures() {
        signIn("student1", "apple123");

        assertEquals(FreeLectureMovieActivity.class, device.current().getClass());
        assertNotNull(AppPrefs.getToken());
        assertEquals("1", AppPrefs.getCategoryNo());
        assertEquals("101", AppPrefs.getClassNo());
        assertEquals("1001", AppPrefs.getLectureNo());
    }

    @Test
    public void paidUserSignsInToLevels() {
        device.server.markPaid("student2");
        signIn("student2", "pear456");

        assertEquals(MainLevelActivity.class, device.current().getClass());
        assertEquals("1005", AppPrefs.getLectureNo());
    }

    @Test
    public void rememberMeTakesTheUserPastSignInAtTheNextStartUntilLogout() {
        ((CheckBox) view(R.id.check_auto_save)).setChecked(true);
        signIn("student1", "apple123");
        launch();
        assertEquals(FreeLectureMovieActivity.class, device.current().getClass());

        click(R.id.main_title_exit);
        ShadowDialog.getLatestDialog().findViewById(R.id.image_logout_ok).performClick();
        device.settle();
        assertEquals(LoginActivity.class, device.current().getClass());
        assertFalse(((CheckBox) view(R.id.check_auto_save)).isChecked());
        signIn("student1", "apple123");
        launch();
        assertEquals(LoginActivity.class, device.current().getClass());
    }

    @Test
    public void emptyFieldsAreAskedFor() {
        signIn("", "");
        assertTrue(dialogTexts().contains(text(R.string.app_login_id_hint)));

        signIn("student1", "");
        assertTrue(dialogTexts().contains(text(R.string.app_login_password_hint)));
        assertEquals(LoginActivity.class, device.current().getClass());
    }

    @Test
    public void wrongPasswordIsRefusedAndTheButtonWorksAgain() {
        signIn("student1", "wrong");

        assertTrue(dialogTexts().contains(text(R.string.app_login_check_id_password)));
        View button = view(R.id.image_login_button);
        assertTrue(button.isEnabled());
        assertEquals(LoginActivity.class, device.current().getClass());
        assertFalse(AppPrefs.isLoggedIn());
    }

    @Test
    public void unreachableServerIsReportedAndTheButtonWorksAgain() {
        device.server.stop();
        signIn("student1", "apple123");

        assertTrue(dialogTexts().contains(text(R.string.app_login_check_id_password)));
        assertTrue(view(R.id.image_login_button).isEnabled());
    }

    @Test
    public void leavingSignInBeforeItsLastAnswerIsReadOpensNoScreen() throws Exception {
        signIn("student1", "apple123");
        Activity before = device.current();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().checkLastLecture(AppPrefs.getToken());
        for (int i = 0; i < 500 && !login.get().navigateHandler.hasMessages(12); i++) {
            Thread.sleep(10);
        }
        assertTrue(login.get().navigateHandler.hasMessages(12));

        login.pause().stop().destroy();
        device.settle();
        assertSame(before, device.current());
    }

    @Test
    public void leavingSignInWhileAnAnswerIsReadOpensNothing() throws Exception {
        signIn("student1", "apple123");
        Activity before = device.current();
        device.server.stop();

        ActivityController<LoginActivity> lecture = Robolectric.buildActivity(LoginActivity.class).setup();
        answerAfterLeaving(lecture, () -> lecture.get().checkLastLecture(AppPrefs.getToken()),
                "{\"cateno\":\"1\",\"classno\":\"101\",\"lecno\":\"1001\"}");
        assertSame(before, device.current());

        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        answerAfterLeaving(login, () -> login.get().requestLogin("student1", "wrong"), "{\"result\":\"fail\"}");
        assertSame(before, device.current());
        assertNull(dialogTexts());
    }
}
