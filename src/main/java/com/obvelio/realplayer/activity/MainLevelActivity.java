/*
 * Shows the main list of levels for a logged-in user and loops one of two background tracks while
 * the screen is open. onCreate checks for a stored token, creates the player, hides the system
 * bars and wires the title buttons. The first onResume then calls loadCategories once, guarded by
 * the pendingLoad flag. loadCategories runs a BackgroundTask that fetches an XML feed with the
 * token, parses it with parseCategories into CouponData items, and copies them into the list
 * adapter on the UI thread. Playback pauses and resumes with the activity and with the phone's
 * call state, and a volume overlay fragment is swapped in and out of the volume_windows container.
 */
package com.obvelio.realplayer.activity;

import androidx.fragment.app.FragmentTransaction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.net.HttpFetcher;
import app.util.NetworkUtil;
import app.task.BackgroundTask;
import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPrefs;
import app.device.RootDetector;
import app.ui.LogoutDialog;
import app.ui.WirelessDialog;
import app.dictation.learn.EmptyVolumeFragment;
import app.dictation.learn.VolumeFragment;
import app.model.CouponData;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MainLevelActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener,
        VolumeFragment.VolumeCallback, MediaPlayer.OnCompletionListener {

    private static final String TAG = MainLevelActivity.class.getSimpleName();
    /**
     * Login token read from AppPrefs in onCreate and formatted into the data URL; a null or empty
     * value sends the user to LoginActivity.
     */
    private String userKey;
    private LogoutDialog exitDialog;
    private WirelessDialog networkDialog;
    /**
     * True until the first onResume runs loadCategories, so the list is fetched once per activity
     * instance rather than on every resume; later reloads come only from onCouponAccepted or
     * onActivityResult.
     */
    private boolean pendingLoad;
    private TelephonyManager telephonyManager;

    private View decorView;
    /**
     * Flags that hide the navigation and status bars in immersive sticky mode, stored so
     * onWindowFocusChanged can reapply them whenever the window regains focus.
     */
    private int systemUiFlags;

    private Button noticeButton;
    private Button soundButton;
    private Button exitButton;
    /**
     * Last task started by loadCategories; onDestroy cancels it if it is still set.
     */
    private BackgroundTask dataTask = null;
    private LinearLayout volumeWindows;
    /**
     * Parsed feed, replaced by each successful fetch and read on the UI thread to refill the
     * adapter.
     */
    private ArrayList<CouponData> categories = null;
    private ListView listView = null;
    private LevelListAdapter categoryAdapter = null;

    /**
     * Raw resource ids of the two background tracks; soundIndex (0 or 1) picks the one playing,
     * and onCompletion flips it so the tracks alternate.
     */
    int[] sounds = new int[2];
    int soundIndex = 0;

    /** Media object */
    private MediaPlayer player = null;
    /**
     * Builds a non-cancelable dialog whose only button finishes the activity; onResume sends it a
     * message 10 ms later when RootDetector reports a rooted device.
     */
    Handler fakeAppHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            androidx.appcompat.app.AlertDialog.Builder mBuilder = new androidx.appcompat.app.AlertDialog.Builder(MainLevelActivity.this);
            mBuilder.setMessage(getApplicationContext().getString(R.string.fakeapp_check));
            mBuilder.setCancelable(false);
            mBuilder.setPositiveButton(getApplicationContext().getString(R.string.app_confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            mBuilder.create().show();
        }
    };

    /**
     * Builds CouponData items by remembering the most recent start tag name. A category start tag
     * creates a new item, and TEXT events under cateno, thumbnail, title, level, description,
     * status or lock set that field. The category end tag appends the item to the result. Any
     * parse or I/O error is logged, and the items completed so far are returned, so a broken feed
     * yields a short or empty list rather than an exception.
     */
    private ArrayList<CouponData> parseCategories(InputStream in) {
        ArrayList<CouponData> result = new ArrayList<CouponData>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // The stream is read through a UTF-8 reader, so the parser receives already-decoded
            // characters.
            parser.setInput(new InputStreamReader(in, "UTF-8"));
            int eventType = parser.getEventType();
            String tag = " ";
            CouponData category = null;

            // XML Parsing
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // START_DOCUMENT needs no handling; the empty branch only keeps it out of the
                // checks below.
                if (eventType == XmlPullParser.START_DOCUMENT) {
                } else if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if (tag.equalsIgnoreCase("category")) {
                        category = new CouponData();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equalsIgnoreCase("category")) {
                        result.add(category);
                    }
                    // Resetting tag at every end tag stops whitespace text between elements from
                    // overwriting the field that just closed.
                    tag = " ";
                } else if (eventType == XmlPullParser.TEXT) {
                    // Names compare case-insensitively, so both Title and title fill the title
                    // field.
                    if (tag.equalsIgnoreCase("cateno")) {
                        category.setCateno(parser.getText());
                    }
                    if (tag.equalsIgnoreCase("thumbnail")) {
                        category.setThumbnail(parser.getText());
                    }
                    if (tag.equalsIgnoreCase("title")) {
                        category.setTitle(parser.getText());
                    }
                    if (tag.equalsIgnoreCase("level")) {
                        category.setLevel(parser.getText());
                    }
                    if (tag.equalsIgnoreCase("description")) {
                        category.setDescription(parser.getText());
                    }
                    if (tag.equalsIgnoreCase("status")) {
                        category.setStatus(parser.getText());
                    }
                    if (tag.equalsIgnoreCase("lock")) {
                        category.setLock(parser.getText());
                    }
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Called when the volume fragment closes. It hides the overlay and puts an empty fragment
     * under a different tag, so FragmentVolume no longer resolves and onKeyDown and onPause stop
     * treating the overlay as open.
     */
    @Override
    public void OnVolumeExit(View view) {
        AppLog.log(TAG, "OnVolumeExit");
        volumeWindows.setVisibility(View.GONE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_volume_windows, EmptyVolumeFragment.newEmptyInstance(), "FragmentVolumeEmpty");
        transaction.commit();
    }

    /**
     * Same teardown as OnVolumeExit, followed by a fresh fetch of the categories.
     */
    @Override
    public void onCouponAccepted() {
        AppLog.log(TAG, "OnCouponHttpOkExit");
        volumeWindows.setVisibility(View.GONE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_volume_windows, EmptyVolumeFragment.newEmptyInstance(), "FragmentVolumeEmpty");
        transaction.commit();
        loadCategories();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.log(TAG, "onActivityResult = " + resultCode + " : " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1001 together with RESULT_OK reloads the list; other results are just
        // logged.
        if ((resultCode == RESULT_OK) && (requestCode == 1001)) {
            loadCategories();
        }
    }

    /**
     * Back asks for confirmation instead of closing at once; only the positive button finishes,
     * and the negative one has no listener and just dismisses.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.app_exit_title))
                .setMessage(getString(R.string.app_exit_question)).setPositiveButton(getString(R.string.app_exit_yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setNegativeButton(getString(R.string.app_exit_no), null).show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.main_title_notice:
            AppLog.log(TAG, "main_title_notice");
            // Hands the notice page to whichever app handles ACTION_VIEW for it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.academy.example/?s=notice")));
            break;
            case R.id.main_title_sound:
            AppLog.log(TAG, "main_title_sound");
            // Shows the overlay and loads VolumeFragment under the FragmentVolume tag, which is
            // the tag that onKeyDown and onPause look up.
            volumeWindows.setVisibility(View.VISIBLE);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_volume_windows, VolumeFragment.newInstance(), "FragmentVolume");
            transaction.commit();
            break;
            case R.id.main_title_exit:
            AppLog.log(TAG, "main_title_exit");
            // The dialog is kept in exitDialog so exitCancelListener and exitConfirmListener can
            // dismiss it.
            this.exitDialog = new LogoutDialog(this, this.exitCancelListener, this.exitConfirmListener);
            this.exitDialog.show();
            break;
        }
    }

    /**
     * Each track plays once. When it ends, the player is released and a new one is created for the
     * other track, so playback alternates; for example, soundIndex 1 becomes 0 and sunny starts
     * next. The new player gets this listener again, which keeps the cycle going.
     */
    @Override
    public void onCompletion(MediaPlayer mPlayer) {
        player.release();
        player = null;
        soundIndex = (soundIndex == 0) ? 1 : 0;
        AppLog.log(TAG, "onCompletion = " + soundIndex);
        player = MediaPlayer.create(getApplicationContext(), sounds[soundIndex]);
        player.setOnCompletionListener(this);
        player.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_level);
        this.userKey = AppPrefs.getToken();
        this.pendingLoad = true;
        // A null or empty token means no login, so LoginActivity is started and this activity
        // finishes.
        if (this.userKey != null && this.userKey.length() > 0) {
        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
        // Call-state listening starts here; onPause removes it and onResume adds it back.
        this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (null != telephonyManager) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        sounds[0] = R.raw.sunny;
        sounds[1] = R.raw.acousticbreeze;

        Random random = new Random();
        // nextInt(20) gives 0 to 19 and % 2 reduces that to 0 or 1, so either track can start
        // first; for example, 7 % 2 = 1 picks acousticbreeze.
        soundIndex = random.nextInt(20) % 2;

        try {
            player = MediaPlayer.create(getApplicationContext(), sounds[soundIndex]);
            // Setting the completion listener here is what starts the alternation in onCompletion.
            player.setOnCompletionListener(this);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        player.start();

        decorView = getWindow().getDecorView();
        // Flags are ORed onto the current visibility, each only on the API level that introduced
        // it, and kept in systemUiFlags for onWindowFocusChanged.
        systemUiFlags = getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            systemUiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            systemUiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        decorView.setSystemUiVisibility(systemUiFlags);

        this.noticeButton = (Button) findViewById(R.id.main_title_notice);
        this.noticeButton.setOnClickListener(this);
        this.soundButton = (Button) findViewById(R.id.main_title_sound);
        this.soundButton.setOnClickListener(this);
        this.exitButton = (Button) findViewById(R.id.main_title_exit);
        this.exitButton.setOnClickListener(this);
        this.volumeWindows = (LinearLayout) findViewById(R.id.volume_windows);
        // While the overlay is visible it consumes every touch, so taps do not fall through to the
        // list beneath; when GONE it returns false and claims nothing.
        this.volumeWindows.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getVisibility() == View.GONE) {
                    return false;
                }
                return true;
            }
        });
        // The adapter starts empty; loadCategories fills it once the first onResume runs.
        ArrayList<CouponData> list = new ArrayList<CouponData>();
        this.categoryAdapter = new LevelListAdapter(this, list);
        this.listView = (ListView) findViewById(R.id.main_listview);
        this.listView.setAdapter(this.categoryAdapter);
    }

    @Override
    public void onDestroy() {
        // Tears down what onCreate and loadCategories set up: stops and releases the player,
        // cancels a running fetch and stops call-state listening.
        AppLog.log(TAG, "onDestroy");
        super.onDestroy();
        ObvelioApplication.releaseImageLoader();
        try {
            if (player != null) {
                AppLog.log(TAG, "release onDestroy");
                player.stop();
                player.release();
                player = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (null != this.dataTask) {
            this.dataTask.cancel(true);
        }
        if (null != telephonyManager) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are forwarded to the open VolumeFragment if there is one, and are still
        // passed to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            AppLog.log(TAG, "onKeyDown = " + keyCode);
            VolumeFragment fragmentVolume = (VolumeFragment) getSupportFragmentManager().findFragmentByTag("FragmentVolume");
            if (fragmentVolume != null) {
                AppLog.log(TAG, "fragmentVolume = " + fragmentVolume.toString());
                fragmentVolume.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // Pauses the music and closes an open volume overlay the same way OnVolumeExit does. It
        // also stops call-state listening, so an idle call state cannot restart the music while
        // the activity is in the background.
        super.onPause();
        try {
            if (player != null && player.isPlaying()) {
                AppLog.log(TAG, "pause onPause");
                player.pause();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        androidx.fragment.app.Fragment fragmentVolume = getSupportFragmentManager().findFragmentByTag("FragmentVolume");
        if (fragmentVolume != null) {
            AppLog.log(TAG, "fragmentVolume = " + fragmentVolume.toString());
            volumeWindows.setVisibility(View.GONE);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_volume_windows, EmptyVolumeFragment.newEmptyInstance(), "FragmentVolumeEmpty");
            transaction.commit();
        }
        if (null != telephonyManager) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    protected void onResume() {
        AppLog.log(TAG, "onResume");
        super.onResume();
        if (null != telephonyManager) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        try {
            // Restarts music paused by onPause; the isPlaying check skips a player that is already
            // running.
            if (player != null && player.isPlaying() == false) {
                AppLog.log(TAG, "start onResume");
                player.start();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // Clearing pendingLoad after the call keeps later resumes from fetching again.
        if (this.pendingLoad) {
            loadCategories();
            this.pendingLoad = false;
        }

        if (RootDetector.isDeviceRooted(this)) {
            fakeAppHandler.sendEmptyMessageDelayed(0, 10);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Reapplies the stored flags each time focus returns, for example after a dialog closes;
        // the network listeners update systemUiFlags before this runs.
        if (hasFocus) {
            decorView.setSystemUiVisibility(systemUiFlags);
        }
    }

    /**
     * With no network connection, this only shows WirelessDialog, and neither of its buttons
     * retries the fetch. Otherwise it starts a BackgroundTask whose doInBackground fetches and
     * parses the feed off the UI thread, then posts a Runnable that clears and refills the
     * adapter. onPostExecute calls notifyDataSetChanged through a new Handler 10 ms later.
     */
    public void loadCategories() {
        AppLog.log(TAG, "MainLevelActivity getData");
        if (NetworkUtil.isConnected(this) == false) {
            this.networkDialog = new WirelessDialog(this, this.networkCancelListener, this.networkConfirmListener);
            this.networkDialog.show();
        } else {
            this.dataTask = new BackgroundTask(this);
            this.dataTask.setListener(new BackgroundTask.BackgroundTaskListener() {

                @Override
                public void doInBackground(BackgroundTask task) {
                    AppLog.log(TAG, "MainLevelActivity getData onAsyncTaskDoInBackground");
                    try {
                        // When AppConfig.useServer is false, no fetch happens and the adapter is
                        // refilled from whatever categories already holds.
                        if (AppConfig.useServer) {
                            // The token fills the URL format from AppConfig; a null stream from
                            // HttpFetcher ends the task and leaves the list unchanged.
                            String url = String.format(AppConfig.dataUrlFormat, userKey);
                            InputStream inputStream = new HttpFetcher().fetch(url);
                            if (inputStream == null) {
                                return;
                            }
                            categories = parseCategories(inputStream);
                        }
                        // Adapter changes are posted to the UI thread, and each CouponData is
                        // passed field by field to addItem.
                        runOnUiThread(new Runnable() { public void run() {
                        categoryAdapter.clear();
                        for (int i = 0; i < categories.size(); i++) {
                            categoryAdapter.addItem(categories.get(i).getCateno(), categories.get(i).getThumbnail(),
                                    categories.get(i).getLevel(), categories.get(i).getTitle(), categories.get(i).getDescription(),
                                    categories.get(i).getStatus(), categories.get(i).getLock());
                        }
                        }});
                    } catch (Exception e) {
                        // Any failure in the fetch or refill is only logged, and the task still
                        // ends normally.
                        e.printStackTrace();
                    }
                }

                @Override public void onPostExecute(BackgroundTask task) {
                    AppLog.log(TAG, "MainLevelActivity getData onAsyncTaskPostExecute");
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            categoryAdapter.notifyDataSetChanged();
                        }
                    }, 10L);
                }

                @Override public void onPreExecute(BackgroundTask task) {
                    AppLog.log(TAG, "MainLevelActivity getData onAsyncTaskPreExecute");
                }

                @Override public void onProgressUpdate(BackgroundTask task) {
                    AppLog.log(TAG, "MainLevelActivity getData onAsyncTaskProgressUpdate");
                }
            });
            this.dataTask.execute();
        }
    }

    private View.OnClickListener exitCancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            AppLog.log(TAG, "exitLogoutClickListener");
            MainLevelActivity.this.exitDialog.dismiss();
        }
    };
    /**
     * Logout clears the stored token and the logged-in flag, then opens LoginActivity, so a later
     * onCreate here also sees no token.
     */
    private View.OnClickListener exitConfirmListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            AppLog.log(TAG, "confirmLogoutClickListener");
            MainLevelActivity.this.exitDialog.dismiss();
            finish();
            AppPrefs.saveToken("");
            AppPrefs.setLoggedIn(false);
            Intent intent = new Intent(MainLevelActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    };
    /**
     * Recomputes systemUiFlags from the current decor view and dismisses the dialog; the flags are
     * applied on the next focus gain rather than here.
     */
    private View.OnClickListener networkCancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            AppLog.log(TAG, "exitClickListener");
            decorView = getWindow().getDecorView();
            systemUiFlags = getWindow().getDecorView().getSystemUiVisibility();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                systemUiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                systemUiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            networkDialog.dismiss();
        }
    };
    /**
     * Does the same as networkCancelListener: it refreshes systemUiFlags and dismisses the dialog
     * without fetching again.
     */
    private View.OnClickListener networkConfirmListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            AppLog.log(TAG, "confirmClickListener");
            decorView = getWindow().getDecorView();
            systemUiFlags = getWindow().getDecorView().getSystemUiVisibility();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                systemUiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                systemUiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            networkDialog.dismiss();
        }
    };
    /**
     * Pauses music while the phone rings and restarts it when the call state returns to idle. The
     * off-hook state falls to default and changes nothing, so music stays paused for the length of
     * a call.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                if (player != null && player.isPlaying()) {
                    AppLog.log(TAG, "phoneStateListener CALL_STATE_RINGING");
                    player.pause();
                }
                break;
                case TelephonyManager.CALL_STATE_IDLE:
                AppLog.log(TAG, "phoneStateListener CALL_STATE_IDLE");
                if (player != null && !player.isPlaying()) {
                    AppLog.log(TAG, "phoneStateListener CALL_STATE_OFFHOOK");
                    player.start();
                }
                break;
                default:
                break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };
}
