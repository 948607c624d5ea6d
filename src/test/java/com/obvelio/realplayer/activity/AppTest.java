/*
 * Base class for the activity tests, which drive the app the way a user would. A new Device is
 * built before each test and shut down after it. Helpers find views on the current activity, click
 * and then let the device settle, type text, and read the texts of the showing dialog and of
 * string resources. The launch helpers chain together: launch runs the device's start-up and then
 * behindTheKeyCheck, and launchSignedIn and register build on launch. The network helpers can drop
 * the active network, post a web form to the WebView's last URL, or answer one request late in
 * place of a stopped server.
 */
package com.obvelio.realplayer.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import app.core.AppConfig;

import host.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app on a device with a fresh replacement server, and the user's hands: taps, typing, the
 * web page's form, the screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Set again by boot before every test and shut down by off after it, so each test begins with
     * a new device.
     */
    protected Device device;

    @Before
    public void boot() throws Exception {
        device = new Device();
    }

    @After
    public void off() {
        device.shutdown();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        // The cast is unchecked: asking for a view type the view is not throws ClassCastException
        // at the caller's assignment, and an id that is not on the screen gives null.
        return (T) device.current().findViewById(id);
    }

    protected void click(int id) {
        View view = view(id);
        view.performClick();
        // The device settles after the click, so the test's next check sees what the click set
        // going.
        device.settle();
    }

    protected void type(int id, String text) {
        EditText edit = view(id);
        // Unlike click, this does not settle the device; callers follow with a click that does.
        edit.setText(text);
    }

    /**
     * Taps the app's icon: start-up asks for the permissions, unpacks the engine data, checks for
     * root, then stops at the signing-key check, which refuses this copy (its dialog shows). The
     * test goes on behind the check, with the message the check sends when the key matches.
     */
    protected void launch() {
        device.launch();
        behindTheKeyCheck();
    }

    /** Start-up's signing-key check refuses this copy; the test goes on where a match would. */
    protected void behindTheKeyCheck() {
        // If no dialog shows, dialogTexts returns null and contains throws NullPointerException,
        // which still fails the test.
        assertTrue(dialogTexts().contains(text(R.string.fakeapp_check)));
        ShadowDialog.getLatestDialog().dismiss();
        ((SplashActivity) device.current()).tokenHandler.sendEmptyMessage(0);
        device.settle();
    }

    /** Starts the app and signs in on its sign-in screen. */
    protected void launchSignedIn(String id, String password) {
        launch();
        type(R.id.login_edit_id, id);
        type(R.id.login_edit_password, password);
        // The click settles, so when this returns the sign-in's result is already on screen.
        click(R.id.image_login_button);
    }

    /** The resource a drawable was made from. */
    protected static int resOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** The texts of the dialog on screen, or null when none shows. */
    protected static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is looked at, and only while it still shows; an older dialog
        // behind it is ignored.
        return dialog != null && dialog.isShowing() ? Device.texts(dialog.getWindow().getDecorView()) : null;
    }

    protected static String text(int resId) {
        return Device.app().getString(resId);
    }

    protected static void offline() {
        ConnectivityManager cm = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo then returns null for the rest of the test. Nothing here restores
        // it, so a test that needs the network back must save and reset it itself.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /**
     * The user fills in the web page's form on RegisterWebActivity and sends it: returns the
     * page the server answers with.
     */
    protected String submitWebForm(String id, String password) throws Exception {
        WebView web = view(R.id.webview);
        String action = shadowOf(web).getLastLoadedUrl().replaceAll("&.*", "");
        HttpURLConnection conn = (HttpURLConnection) new URL(action).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            // The body is not URL-encoded, so ids and passwords passed here must contain no &, =
            // or %.
            out.write(("input_id=" + id + "&input_pw=" + password).getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try (InputStream in = conn.getInputStream()) {
            // Reads until the server closes the stream; the whole page is returned for
            // runPageScript.
            in.transferTo(page);
        }
        return page.toString(StandardCharsets.UTF_8);
    }

    /**
     * In place of the stopped server, takes the request that the given call makes and answers it
     * with the given JSON only once the screen has been left and destroyed, then lets the app run.
     */
    protected void answerAfterLeaving(ActivityController<?> screen, Runnable request, String json) throws Exception {
        // Binds the port taken from AppConfig.serverBase on loopback with a backlog of 1. The bind
        // succeeds only after the device's server has stopped and freed that port.
        try (ServerSocket late = new ServerSocket(new URL(AppConfig.serverBase).getPort(), 1, InetAddress.getLoopbackAddress())) {
            // If the request never arrives, accept throws SocketTimeoutException after 10 seconds
            // and the test fails.
            late.setSoTimeout(10000);
            request.run();
            try (Socket answer = late.accept()) {
                // The request is held unanswered while the screen goes through pause, stop and
                // destroy, so the reply reaches an activity that is already destroyed.
                screen.pause().stop().destroy();
                // No Content-Length is sent, so the client reads the body until the socket closes
                // at the end of this try block.
                answer.getOutputStream().write(("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n" + json).getBytes(StandardCharsets.UTF_8));
            }
            // Settling after the socket closes lets the app handle the late answer.
            device.settle();
        }
    }

    /** The web page's script runs: each Android.method("arg") call reaches the app's bridge. */
    protected void runPageScript(String page) throws Exception {
        WebView web = view(R.id.webview);
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        // Matches calls such as Android.go("abc"), giving method go and argument abc. Calls with
        // several arguments, with a quote inside the argument, or with spaces around the
        // parentheses are not matched and are skipped.
        Matcher call = Pattern.compile("Android\\.(\\w+)\\(\"([^\"]*)\"\\)").matcher(page);
        while (call.find()) {
            // Calls run in page order. Each one needs a public method with one String parameter on
            // the bridge; without one, getMethod throws NoSuchMethodException.
            bridge.getClass().getMethod(call.group(1), String.class).invoke(bridge, call.group(2));
        }
        device.settle();
    }

    /** A new user registers through the app's web page and lands where start-up routes them. */
    protected void register(String id, String password) throws Exception {
        launch();
        click(R.id.image_login_register);
        runPageScript(submitWebForm(id, password));
        // After the page script, the app goes through start-up again, so the key check has to be
        // passed a second time.
        behindTheKeyCheck();
    }
}
