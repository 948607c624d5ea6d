/*
 * Stand-in for the device the app runs on, over Robolectric (the app's host here): it starts the
 * replacement server at the address the app calls, launches the app's launcher activity and then
 * plays the part of Android's activity manager and of the user where the code needs one: it
 * creates each activity the app starts, hands results back to the activity that asked, closes
 * finished ones, and answers permission requests (allow or deny, as set). It lets time pass on
 * the main thread while the app's background work runs, and tells what the screen shows. Its media
 * framework has an H.264 video decoder, so the lessons' video plays in step with the app's clock.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.ReplacementServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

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
        addVideoDecoder();
    }

    /**
     * The device's H.264 (AVC) video decoder, Baseline to High profile, as a device lists it; its
     * frames pass through to the display. Video then plays at the pace of the app's clock.
     */
    private static void addVideoDecoder() {
        String name = "c2.device.avc.decoder";
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        int[] profiles = {CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh};
        CodecProfileLevel[] levels = new CodecProfileLevel[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            levels[i] = new CodecProfileLevel();
            levels[i].profile = profiles[i];
            levels[i].level = CodecProfileLevel.AVCLevel52;
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(false).setProfileLevels(levels)
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // This decoder copies each input buffer to the output unchanged, unlike a real H.264
        // decoder, which outputs decoded frames.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in)));
    }

    public void shutdown() {
        server.stop();
    }

    /**
     * What the microphone hears from the next recording on: the clip (16 kHz mono), at the pace of
     * a real microphone, then silence.
     */
    public void hear(short[] clip) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long start = -1;
            private int heard;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                if (start < 0) {
                    start = System.nanoTime();
                }
                sleep(Math.max(0, (start + (heard + size) * 1_000_000_000L / 16000 - System.nanoTime()) / 1_000_000));
                for (int i = 0; i < size; i++, heard++) {
                    buffer[offset + i] = heard < clip.length ? clip[heard] : 0;
                }
                return size;
            }
        });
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
        return settle(800, 30000);
    }

    /** Quiet: quietMillis of the app's time with no background task running and nothing new. */
    public Activity settle(long quietMillis, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        long quiet = 0;
        while (System.currentTimeMillis() < end && quiet < quietMillis) {
            quiet = step() || backgroundWork() ? 0 : quiet + 20;
            sleep(10);
        }
        return current();
    }

    /** The app's background tasks (AsyncTask) still running or waiting. */
    private static boolean backgroundWork() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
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
                // Intents for other apps are only recorded in external and nothing is started,
                // unlike Android, which opens the other app's activity.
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
        // Requests are answered only while an activity named PermissionActivity is on top, and
        // every permission gets the same answer, unlike Android, which lets the user answer each
        // permission of any activity's request.
        if (top != null && top.getClass().getSimpleName().equals("PermissionActivity")) {
            answerPermissions(top);
            busy = true;
        }
        return busy;
    }

    private void push(Intent intent, int requestCode) {
        Activity below = current();
        if (below != null) {
            // The activity below is paused and stopped before the new one is created; on Android
            // it is paused first but stopped only after the new activity has resumed.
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
        // The finished activity is destroyed, and its result delivered, before the one below
        // restarts; on Android the result arrives after onStart, just before onResume, and the
        // finished one is stopped and destroyed only after the one below has resumed.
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
