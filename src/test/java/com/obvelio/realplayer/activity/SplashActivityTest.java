/*
 * Checks where SplashActivity sends the user at start: a copy whose signing key fails the check, a
 * fresh install that must unpack engine data, denied permissions, a stored token of an unpaid,
 * paid or rejected user, no network, a stopped server, and a splash closed while its server
 * answers are still pending. Each test reads the outcome from the host device's activity stack,
 * where current() turns null once every activity has finished.
 */
package com.obvelio.realplayer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.core.AppPrefs;
import app.ui.WirelessDialog;

import com.cylazo.stt.DioSDKcfg;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public class SplashActivityTest extends AppTest {

    @Test
    public void theSigningKeyCheckRefusesThisCopyAndItsButtonCloses() {
        // Launches through the device itself, not the inherited launch() the later tests use, so
        // the splash meets the signing-key check and stops at its refusal dialog.
        device.launch();

        assertEquals(SplashActivity.class, device.current().getClass());
        // The dialog holds only the refusal text and a confirm button; pressing the positive
        // button must finish the splash and leave the stack empty.
        assertEquals(List.of(text(R.string.fakeapp_check), text(R.string.app_confirm)), dialogTexts());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // settle() lets the host pop the finishing splash; without it the finished activity would
        // still count as current.
        device.settle();
        assertNull(device.current());
    }

    @Test
    public void freshInstallUnpacksEngineDataAndOpensSignIn() {
        // A first launch on a clean install must unpack everything before moving on: the prefs
        // flag, the database with its .nomedia marker, and the reference list are each checked at
        // their DioSDKcfg paths.
        launch();

        assertEquals(LoginActivity.class, device.current().getClass());
        assertTrue(AppPrefs.isUnzipped());
        assertTrue(new File(DioSDKcfg.DIOSTT_EDU_ENG_API_RESOURCE_PATH, "DioSttEduENG.db").isFile());
        assertTrue(new File(DioSDKcfg.DIOSTT_EDU_ENG_API_RESOURCE_PATH, ".nomedia").isFile());
        assertTrue(new File(DioSDKcfg.REFERENCE_RESOURCE_PATH, "ListA.dat").isFile());
    }

    @Test
    public void deniedPermissionsShowTheToastAndClose() {
        // Set before launching, so the host denies every permission the splash asks for.
        device.allowPermissions = false;
        device.launch();

        assertNull(device.current());
        // startsWith, since the toast may carry more text after the denial message.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(text(R.string.permission_deny_text)));
    }

    @Test
    public void storedKeyOfUnpaidUserLeadsToFreeLectures() throws Exception {
        // register() leaves the new, unpaid user on FreeLectureMovieActivity with a stored key;
        // the second launch must reach the same screen from that key alone.
        register("newbie", "secret1");
        assertEquals(FreeLectureMovieActivity.class, device.current().getClass());

        launch();
        assertEquals(FreeLectureMovieActivity.class, device.current().getClass());
    }

    @Test
    public void storedKeyOfPaidUserLeadsToLevels() throws Exception {
        register("buyer", "secret2");
        // Marking the user paid only after registering means the same stored key now leads to the
        // levels, with lecture 1001 saved in AppPrefs.
        device.server.markPaid("buyer");

        launch();
        assertEquals(MainLevelActivity.class, device.current().getClass());
        assertEquals("1001", AppPrefs.getLectureNo());
    }

    @Test
    public void rejectedTokenGoesToSignIn() throws Exception {
        // A token the server does not know, even with the logged-in flag set, must end at sign in
        // rather than inside the app.
        AppPrefs.saveToken("forged");
        AppPrefs.setLoggedIn(true);
        launch();

        assertEquals(LoginActivity.class, device.current().getClass());
    }

    @Test
    public void offlineShowsTheWirelessDialog() throws Exception {
        register("traveller", "secret3");
        // With a stored user but no network, the splash stays on top and shows WirelessDialog
        // instead of moving on.
        offline();
        launch();

        assertEquals(SplashActivity.class, device.current().getClass());
        assertTrue(ShadowDialog.getLatestDialog() instanceof WirelessDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unreachableServerAtStartLeadsToSignIn() throws Exception {
        register("wanderer", "secret5");
        // Unlike being offline, a stopped server makes the request fail, and that case falls back
        // to sign in.
        device.server.stop();
        launch();

        assertEquals(LoginActivity.class, device.current().getClass());
    }

    @Test
    public void leavingStartUpBeforeItsLastAnswerIsReadOpensNoScreen() throws Exception {
        register("leaver", "secret4");
        Activity before = device.current();
        // Built outside the host's stack, so device.current() stays on the screen register() left
        // unless the splash starts a new activity.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().checkLastLecture(AppPrefs.getToken());
        // Waits up to 5 seconds, 500 rounds of 10 ms, for navigationHandler to hold a message with
        // what 12; the main looper is not run here, so the message stays queued.
        for (int i = 0; i < 500 && !splash.get().navigationHandler.hasMessages(12); i++) {
            Thread.sleep(10);
        }
        assertTrue(splash.get().navigationHandler.hasMessages(12));

        // The splash is closed while that message is still queued; when settle() runs the looper,
        // no activity may be started, so the top must stay the very same object.
        splash.pause().stop().destroy();
        device.settle();
        assertSame(before, device.current());
    }

    @Test
    public void leavingStartUpWhileAnAnswerIsReadOpensNoScreen() throws Exception {
        register("lingerer", "secret6");
        Activity before = device.current();
        device.server.stop();

        ActivityController<SplashActivity> lecture = Robolectric.buildActivity(SplashActivity.class).setup();
        // Each case pairs a splash call with the JSON passed to answerAfterLeaving, a lecture
        // record for checkLastLecture and a fail result for checkToken; in both the top activity
        // must not change.
        answerAfterLeaving(lecture, () -> lecture.get().checkLastLecture(AppPrefs.getToken()),
                "{\"cateno\":\"1\",\"classno\":\"101\",\"lecno\":\"1001\"}");
        assertSame(before, device.current());

        ActivityController<SplashActivity> token = Robolectric.buildActivity(SplashActivity.class).setup();
        answerAfterLeaving(token, () -> token.get().checkToken(AppPrefs.getToken()), "{\"result\":\"fail\"}");
        assertSame(before, device.current());
    }
}
