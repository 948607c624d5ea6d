/*
 * Stand-in for the device the app runs on, over Robolectric (the app's host here): it starts the
 * replacement server at the address the app calls, launches the app's launcher activity and then
 * plays the part of Android's activity manager and of the user where the code needs one: it
 * creates each activity the app starts, hands results back to the activity that asked, closes
 * finished ones, and answers permission requests (allow or deny, as set). It lets time pass on
 * the main thread while the app's background work runs, and tells what the screen shows.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.ReplacementServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class Device {

    /** The app reads its server's address from this property (app.core.AppConfig). */
    private static final String SERVER_PROPERTY = "obvelio.server";

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    public final ReplacementServer server;
    /** Intents the app sent to other apps (a browser, say). */
    public final List<Intent> external = new ArrayList<>();
    /** The user's answer to the next permission requests. */
    public boolean allowPermissions = true;

    /** A device with a fresh replacement server, on the port the app is set to call. */
    public Device() throws Exception {
        // Each device gets a fresh server: no connection of the previous one may be reused.
        System.setProperty("http.keepAlive", "false");
        String address = System.getProperty(SERVER_PROPERTY);
        if (address == null) {
            try (ServerSocket free = new ServerSocket(0)) {
                address = "http://127.0.0.1:" + free.getLocalPort();
            }
            System.setProperty(SERVER_PROPERTY, address);
        }
        int port = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
        server = ReplacementServer.start(port, new File("stubs/server/data"));
        // The device's media player plays any sound it is given (here: for a second).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    public void shutdown() {
        server.stop();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Taps the app's icon: starts its launcher activity and lets it run. */
    public Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        push(intent, -1);
        return settle();
    }

    /** Starts one activity of the app directly, as another app's intent would. */
    public Activity start(Intent intent) {
        push(intent, -1);
        return settle();
    }

    /** The activity on top. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Lets the app run until it is quiet: main-thread work (time passing on its clock), the
     * activities it starts and finishes, the permissions it asks for.
     */
    public Activity settle() {
        return settle(400, 15000);
    }

    public Activity settle(long quietMillis, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            boolean busy = step();
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince >= quietMillis) {
                break;
            }
            sleep(10);
        }
        return current();
    }

    /** Lets the given time pass on the app's clock, at the pace of a real one. */
    public Activity pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            sleep(10);
        }
        return current();
    }

    /** One round: 20 ms of the app's time, then the activity manager's and the user's part. */
    private boolean step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        boolean busy = false;
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app()).getNextStartedActivityForResult()) != null) {
            if (activityClass(next.intent) != null) {
                push(next.intent, next.requestCode);
            } else {
                external.add(next.intent);
            }
            busy = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                pop(i);
                busy = true;
            }
        }
        Activity top = current();
        if (top != null && top.getClass().getSimpleName().equals("PermissionActivity")) {
            answerPermissions(top);
            busy = true;
        }
        return busy;
    }

    private void push(Intent intent, int requestCode) {
        Activity below = current();
        if (below != null) {
            stack.get(stack.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
        stack.add(controller);
        requestCodes.add(requestCode);
        controller.setup();
    }

    private void pop(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        int requestCode = requestCodes.remove(index);
        Activity finished = controller.get();
        boolean onTop = index == stack.size();
        if (!finished.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (onTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            if (requestCode >= 0) {
                shadowOf(below.get()).receiveResult(finished.getIntent(),
                        shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
            }
            below.restart().resume().visible();
        }
    }

    /** The user taps allow (or deny) on every permission the app asks for. */
    private void answerPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allowPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allowPermissions) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The app's activity the intent names or resolves to; null for another app's. */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
            if (info == null || !app().getPackageName().equals(info.activityInfo.packageName)) {
                return null;
            }
            name = info.activityInfo.name;
        }
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("no activity for " + intent, e);
        }
    }

    /** What the screen shows: the activity, the texts of its visible views, a dialog, a toast. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity top = current();
        out.append("Screen: ").append(top == null ? "(none)" : top.getClass().getSimpleName()).append('\n');
        if (top != null) {
            texts(top.getWindow().getDecorView(), out);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        if (ShadowToast.getLatestToast() != null) {
            out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    /** The texts of the visible views under a view, in drawing order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void texts(View root, StringBuilder out) {
        for (String text : texts(root)) {
            out.append("  ").append(text).append('\n');
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                texts.add("[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
