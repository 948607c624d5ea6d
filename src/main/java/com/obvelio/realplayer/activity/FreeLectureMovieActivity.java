/*
 * Lists free lectures in a grid, lets the user pick one and, after a runtime-permission check,
 * opens a playback screen for it, while two bundled music tracks play one after the other in the
 * background. onCreate checks the stored token, starts the music and wires the buttons and the
 * grid. The first onResume calls loadLectures, whose background task fetches and parses the
 * lecture XML into the shared lectures list, fills the adapter, and then picks a starting
 * selection in onPostExecute. The current choice is kept in the adapter's selectedPosition, which
 * the start button's permission handler reads, and in the static selectedLecture, which outlives
 * the activity. Lifecycle callbacks and a call-state listener pause and restart the music.
 */
package com.obvelio.realplayer.activity;

import androidx.fragment.app.FragmentTransaction;

import android.Manifest;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPrefs;
import app.dictation.learn.EmptyVolumeFragment;
import app.dictation.learn.VolumeFragment;
import app.net.HttpFetcher;
import app.util.NetworkUtil;
import app.task.BackgroundTask;
import app.model.MediaInfo;
import app.ui.LogoutDialog;
import app.ui.WirelessDialog;

import com.libraries.imageview.MGImageView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Acts as the click listener for the title-bar and start buttons, as the volume panel's callback
 * for closing it, and as the completion listener that keeps the background music alternating.
 */
public class FreeLectureMovieActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener, VolumeFragment.VolumeCallback, MediaPlayer.OnCompletionListener {
    private static final String TAG = FreeLectureMovieActivity.class.getSimpleName();

    private Context appContext;
    private Button noticeButton;
    private Button soundButton;
    private Button exitButton;
    private LinearLayout volumeWindows;
    private WirelessDialog networkDialog;
    private View decorView;
    /**
     * Immersive-mode flags built in onCreate and by the network dialog's listeners; they are only
     * applied to the decor view in onWindowFocusChanged.
     */
    private int uiFlags;
    /**
     * Two raw audio resource ids; currentTrack is the index, 0 or 1, of the one now loaded in
     * mediaPlayer.
     */
    int[] trackIds = new int[2];
    int currentTrack = 0;

    private BackgroundTask loadTask;
    private ArrayList<MediaInfo> lectures;
    private LectureMoveAdapter lectureAdapter;
    private GridView lectureGrid;
    /**
     * Static, so it keeps its value across instances of this activity in the same process; it is
     * set when a lecture is started and is the fallback selection after a reload when no lecture
     * number is stored.
     */
    private static int selectedLecture = 0;
    private TelephonyManager telephonyManager;
    private MediaPlayer mediaPlayer = null;
    /**
     * True from onCreate until the first onResume, so the lecture list is loaded once per instance
     * and not again on every return to the screen.
     */
    private boolean firstResume;

    private String loginKey;
    private LogoutDialog exitDialog;

    private MGImageView thumbnailView;
    private TextView titleText;
    private TextView typeText;
    private TextView statusText;
    private Button startButton;
    com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are forwarded to the panel fragment only while it is attached under the tag
        // "FragmentVolume"; closing the panel swaps in the empty fragment, so the lookup then
        // finds nothing. The key is still passed on to the default handling afterwards.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            AppLog.debug(TAG, "onKeyDown = " + keyCode);
            VolumeFragment fragmentDialog = (VolumeFragment) getSupportFragmentManager().findFragmentByTag("FragmentVolume");
            if (fragmentDialog != null) {
                AppLog.debug(TAG, "fragmentVolume = " + fragmentDialog.toString());
                fragmentDialog.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Rebuilds the immersive flags from the decor view's current visibility and closes the network
     * dialog; the flags take effect when the window regains focus and onWindowFocusChanged applies
     * them.
     */
    private View.OnClickListener hideUiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            decorView = getWindow().getDecorView();
            uiFlags = getWindow().getDecorView().getSystemUiVisibility();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                uiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                uiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            networkDialog.dismiss();
        }
    };

    /**
     * Does the same as hideUiClickListener, so confirming or cancelling the network dialog leaves
     * the screen in the same immersive state.
     */
    private View.OnClickListener hideUiCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            decorView = getWindow().getDecorView();
            uiFlags = getWindow().getDecorView().getSystemUiVisibility();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                uiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                uiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            networkDialog.dismiss();
        }
    };

    /**
     * Pauses the music while the phone rings and restarts it once the call state returns to idle.
     * It is registered in onCreate and onResume and unregistered in onPause and onDestroy, so it
     * only acts while this screen is in front.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    AppLog.debug(TAG, "phoneStateListener CALL_STATE_RINGING");
                    mediaPlayer.pause();
                }

            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                AppLog.debug(TAG, "phoneStateListener CALL_STATE_IDLE");
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    AppLog.debug(TAG, "phoneStateListener CALL_STATE_OFFHOOK");
                    mediaPlayer.start();
                }
            }
            super.onCallStateChanged(state, incomingNumber);

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Kept for the permission requester, which is built with this context in
        // permissionHandler.
        appContext = this.getBaseContext();
        setContentView(R.layout.free_lecture_movie);

        // A null or empty token sends the user to the login screen and finishes this one.
        loginKey = AppPrefs.getToken();
        firstResume = true;
        if (loginKey == null) {
            Intent i = new Intent(FreeLectureMovieActivity.this, LoginActivity.class);
            startActivity(i);
            finish();
        } else if (loginKey.length() <= 0) {
            Intent i = new Intent(FreeLectureMovieActivity.this, LoginActivity.class);
            startActivity(i);
            finish();
        }

        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        trackIds[0] = R.raw.thejazzpiano;
        trackIds[1] = R.raw.jazzcomedy;
        // nextInt(20) yields 0 to 19 and the remainder by 2 maps even values to 0 and odd values
        // to 1; for example 13 gives 1, so the second track plays first.
        currentTrack = (new Random().nextInt(20))%2;
        mediaPlayer = MediaPlayer.create(getApplicationContext(),trackIds[currentTrack]);
        // Registering this activity as the completion listener makes onCompletion load the other
        // track each time one ends.
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.start();

        decorView = getWindow().getDecorView();
        // Initial immersive flags; they are applied in onWindowFocusChanged once the window has
        // focus, not here.
        uiFlags = getWindow().getDecorView().getSystemUiVisibility();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            uiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        noticeButton = (Button) findViewById(R.id.main_title_notice);
        noticeButton.setOnClickListener(this);
        soundButton = (Button) findViewById(R.id.main_title_sound);
        soundButton.setOnClickListener(this);
        exitButton = (Button) findViewById(R.id.main_title_exit);
        exitButton.setOnClickListener(this);

        volumeWindows = (LinearLayout) findViewById(R.id.volume_windows);
        // Swallow touches while the volume panel is visible
        volumeWindows.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getVisibility() == View.GONE) {
                    return false;
                }
                return true;
            }
        });

        // The adapter starts empty; loadLectures refills it once the lecture list has been
        // fetched.
        ArrayList<MediaInfo> adapterItems = new ArrayList<MediaInfo>();
        lectureAdapter = new LectureMoveAdapter(this, adapterItems);

        lectureGrid = (GridView) findViewById(R.id.gridview_lecture);
        lectureGrid.setAdapter(lectureAdapter);

        exitButton = (Button) findViewById(R.id.main_title_exit);
        exitButton.setOnClickListener(FreeLectureMovieActivity.this);

        titleText = (TextView) findViewById(R.id.movie_detail_title);
        thumbnailView = (MGImageView) findViewById(R.id.movie_detail_thumb);
        statusText = (TextView) findViewById(R.id.text_lecture_status);
        typeText = (TextView) findViewById(R.id.text_lecture_type);
        startButton = (Button) findViewById(R.id.video_detail_start);
        startButton.setOnClickListener(FreeLectureMovieActivity.this);

        lectureGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions beyond the end of the parsed lectures list are ignored.
                if (position < lectures.size()) {
                    String titleVideo = lectures.get(position).getTitle();

                    String lectureThumb = lectures.get(position).getThumbnail();
                    String lecnoStatus = lectures.get(position).getStatus();
                    String lectureType = lectures.get(position).getType();

                    titleText.setText(titleVideo);

                    // The thumbnail is loaded only when the lecture has a URL; otherwise the image
                    // view keeps whatever it showed before.
                    if (lectureThumb != null) {
                        ObvelioApplication.getImageLoader(FreeLectureMovieActivity.this).displayImage(lectureThumb,
                                thumbnailView, displayOptions);
                    }

                    // The status is shown after a leading space; a missing status leaves just the
                    // space.
                    if (lecnoStatus != null) {
                        statusText.setText(" " + lecnoStatus);
                    } else {
                        statusText.setText(" ");
                    }

                    typeText.setText(lectureType);

                    // selectedPosition is the value the start button later uses. The grid refresh
                    // is posted 10 ms later rather than run here, so it happens after this click
                    // callback returns.
                    lectureAdapter.selectedPosition = position;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            lectureAdapter.notifyDataSetChanged();
                        }
                    }, 10);
                }
            }
        });
    }

    /**
     * Walks the pull-parser events and builds one MediaInfo per lecture element. tagName holds the
     * name of the element most recently opened, and each TEXT event is stored in the field whose
     * element name matches it. For example, the sequence lecture, title, text "A", end title, end
     * lecture creates an object, sets its title to "A" and then adds it to the list. Any parse or
     * read error prints a stack trace and returns the lectures completed so far, so the result is
     * never null.
     */
    private ArrayList<MediaInfo> parseLectures(InputStream inputstream) {
        ArrayList<MediaInfo> lectures = new ArrayList<MediaInfo>();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new InputStreamReader(inputstream, "UTF-8"));

            int eventType = parser.getEventType();
            // Starts as a single space, so text that appears before the first element matches no
            // field name.
            String tagName = " ";
            MediaInfo lecture = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType != XmlPullParser.START_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        tagName = parser.getName();
                        if (tagName.equalsIgnoreCase("lecture")) {
                            lecture = new MediaInfo();
                            // The kormov value defaults to "N" and is changed only if the lecture
                            // contains a kormov element.
                            lecture.setKormov("N");
                        }
                    } else if (eventType == XmlPullParser.END_TAG) {
                        // Cleared so whitespace between tags matches no field name.
                        tagName = " ";
                        if (parser.getName().equalsIgnoreCase("lecture")) {
                            // A lecture reaches the list only when its closing tag is seen, so one
                            // cut off by an error is dropped.
                            lectures.add(lecture);
                        }
                    } else if (eventType == XmlPullParser.TEXT) {
                        // Tag names are matched regardless of case; if an element appears twice
                        // inside one lecture, its later text replaces the earlier value.
                        if (tagName.equalsIgnoreCase("lecno")) {
                            lecture.setLecno(parser.getText());
                        }
                        if (tagName.equalsIgnoreCase("thumbnail")) {
                            lecture.setThumbnail(parser.getText());
                        }
                        if (tagName.equalsIgnoreCase("title")) {
                            lecture.setTitle(parser.getText());
                        }
                        if (tagName.equalsIgnoreCase("type")) {
                            lecture.setType(parser.getText());
                        }
                        if (tagName.equalsIgnoreCase("description")) {
                            lecture.setDescription(parser.getText());
                        }
                        if (tagName.equalsIgnoreCase("status")) {
                            lecture.setStatus(parser.getText());
                        }
                        if (tagName.equalsIgnoreCase("kormov")) {
                            lecture.setKormov(parser.getText());
                        }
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
        return lectures;
    }

    @Override
    public void OnVolumeExit(View view) {
        AppLog.debug(TAG, "OnVolumeExit");
        volumeWindows.setVisibility(View.GONE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_volume_windows, EmptyVolumeFragment.newEmptyInstance(), "FragmentVolumeEmpty");
        transaction.commit();
    }

    @Override
    public void onCouponAccepted() {
        AppLog.debug(TAG, "OnCouponHttpOkExit");
        volumeWindows.setVisibility(View.GONE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_volume_windows, EmptyVolumeFragment.newEmptyInstance(), "FragmentVolumeEmpty");
        transaction.commit();
        Intent i = new Intent(FreeLectureMovieActivity.this, MainLevelActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result of the playback screen, started with request code 1, is only logged; the
        // lecture list and selection stay as they were.
        AppLog.debug(TAG, "onActivityResult = " + resultCode + " : " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            AppLog.debug(TAG, "onActivityResult = RESULT_FAILED");
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation first; only the positive button finishes the activity, and
        // the negative button just closes the dialog.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.app_exit_title))
                .setMessage(getString(R.string.app_exit_question))
                .setPositiveButton(getString(R.string.app_exit_yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setNegativeButton(getString(R.string.app_exit_no), null)
                .show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_title_notice:
                AppLog.debug(TAG, "main_title_notice");
                // Opens the notice page in whichever app handles a view intent for it.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.academy.example/?s=notice"));
                startActivity(i);
                break;
            case R.id.main_title_sound:
                AppLog.debug(TAG, "main_title_sound");
                // Shows the panel container and puts a fresh VolumeFragment in it under the tag
                // that onKeyDown and onPause look up.
                volumeWindows.setVisibility(View.VISIBLE);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_volume_windows, VolumeFragment.newInstance(), "FragmentVolume");
                transaction.commit();
                break;
            case R.id.main_title_exit:
                AppLog.debug(TAG, "main_title_exit");
                // Kept in a field so the two exit listeners can dismiss it.
                exitDialog = new LogoutDialog(this, exitCancelListener, exitConfirmListener);
                exitDialog.show();
                break;
            case R.id.video_detail_start:
                AppLog.debug(TAG, "video_detail_start selectedItem = " + lectureAdapter.selectedPosition);
                // The start button does nothing until the adapter holds lectures; otherwise the
                // permission check and the launch run from permissionHandler 10 ms later.
                if (lectureAdapter.getCount() > 0) permissionHandler.sendEmptyMessageDelayed(0, 10);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Releases the finished player before creating the next one. Toggling the index alternates
        // the tracks without end: if currentTrack was 1, the next player loads trackIds[0].
        mediaPlayer.release();
        mediaPlayer = null;
        // Switch to the other background track
        currentTrack = (currentTrack==0)?1:0;
        AppLog.debug(TAG, "onCompletion = " + currentTrack);
        mediaPlayer = MediaPlayer.create(getApplicationContext(),trackIds[currentTrack]);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.start();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Reapplies the immersive flags each time focus returns, for example after a dialog
            // closes.
            decorView.setSystemUiVisibility(uiFlags);
        }
    }

    @Override
    public void onDestroy() {
        // Frees the shared image loader, stops and releases the music player, cancels any running
        // lecture load and stops listening to call state. Player errors are caught and printed so
        // that the later cleanup steps still run.
        AppLog.debug(TAG, "onDestroy");
        super.onDestroy();
        ObvelioApplication.releaseImageLoader();
        try {
            if (mediaPlayer != null) {
                AppLog.debug(TAG, "release onDestroy");
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public void onPause() {
        // Stops the call-state listener first so a later call cannot restart the music in the
        // background, then pauses playback if it is running.
        AppLog.debug(TAG, "onPause");
        super.onPause();
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                AppLog.debug(TAG, "pause onPause");
                mediaPlayer.pause();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        androidx.fragment.app.Fragment volumeFragment = getSupportFragmentManager().findFragmentByTag("FragmentVolume");
        // If the volume panel is open, it is closed by swapping in the empty fragment, so it is
        // not still showing when the screen comes back.
        if (volumeFragment != null) {
            AppLog.debug(TAG, "fragmentVolume = " + volumeFragment.toString());
            volumeWindows.setVisibility(View.GONE);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_volume_windows, EmptyVolumeFragment.newEmptyInstance(), "FragmentVolumeEmpty");
            transaction.commit();
        }
    }

    @Override
    protected void onResume() {
        // Re-registers the call-state listener and restarts the music if it is not playing, which
        // also covers the first resume right after onCreate.
        AppLog.debug(TAG, "onResume");
        super.onResume();
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        try {
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                AppLog.debug(TAG, "start onResume");
                mediaPlayer.start();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        if (firstResume) {
            loadLectures();
            firstResume = false;
        }
    }

    /**
     * When there is no network connection, shows the network dialog and fetches nothing. Otherwise
     * it starts a BackgroundTask that fetches and parses the lecture list into the lectures field,
     * refills the adapter, and then picks the starting selection in onPostExecute.
     */
    public void loadLectures() {
        if (!NetworkUtil.isConnected(this)) {
            networkDialog = new WirelessDialog(this, hideUiClickListener, hideUiCancelListener);
            networkDialog.show();
        } else {
            loadTask = new BackgroundTask(this);
            loadTask.setListener(new BackgroundTask.BackgroundTaskListener() {
                @Override
                public void onPreExecute(BackgroundTask task) {
                    AppLog.debug(TAG, "FreeLectureMovieActivity getData onAsyncTaskPreExecute");
                }

                @Override
                public void doInBackground(BackgroundTask task) {
                    AppLog.debug(TAG, "getData onAsyncTaskDoInBackground");
                    InputStream inputstream;
                    try {
                        // The fetch and parse happen only when AppConfig.useServer is set;
                        // otherwise lectures keeps its current value.
                        if (AppConfig.useServer) {
                            String loadUrl = String.format(AppConfig.FREE_LECTURE_URL);
                            HttpFetcher loader = new HttpFetcher();

                            inputstream = loader.fetch(loadUrl);
                            // A null stream ends the background step early, leaving lectures
                            // unchanged, so onPostExecute shows the network dialog when no list
                            // was ever loaded.
                            if (inputstream == null) {
                                return;
                            }
                            lectures = parseLectures(inputstream);
                        }

                        // The adapter is refilled inside a runnable posted to the UI thread,
                        // because it is bound to the grid view.
                        runOnUiThread(new Runnable() { public void run() {
                        lectureAdapter.clear();
                        for (int i = 0; i < lectures.size(); i++) {
                            lectureAdapter.addLecture(lectures.get(i).getClassno(),
                                    lectures.get(i).getCateno(),
                                    lectures.get(i).getLevel(),
                                    lectures.get(i).getClassTitle(),
                                    lectures.get(i).getLecno(),
                                    lectures.get(i).getThumbnail(),
                                    lectures.get(i).getTitle(),
                                    lectures.get(i).getType(),
                                    lectures.get(i).getDescription(),
                                    lectures.get(i).getStatus());
                        }
                        }});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onProgressUpdate(BackgroundTask task) {
                    AppLog.debug(TAG, "FreeLectureMovieActivity getData onAsyncTaskProgressUpdate");
                }

                @Override
                public void onPostExecute(BackgroundTask task) {
                    AppLog.debug(TAG, "FreeLectureMovieActivity getData onAsyncTaskPostExecute");
                    // A failed fetch leaves lectures null; the network dialog is shown instead.
                    if (lectures == null) {
                        networkDialog = new WirelessDialog(FreeLectureMovieActivity.this, hideUiClickListener, hideUiCancelListener);
                        networkDialog.show();
                        return;
                    }
                    // A non-empty stored lecture number takes priority: the lecture whose number
                    // matches it, ignoring case, is shown and selected.
                    String lecnoPrev = AppPrefs.getLectureNo();
                    if(lecnoPrev.length()>0){
                        // The loop does not stop at the first match, so if several lectures share
                        // the number, the last one wins; if none matches, the selection stays
                        // unchanged.
                        for(int i = 0; i < lectures.size(); i++){
                            if(lecnoPrev.equalsIgnoreCase(lectures.get(i).getLecno())){
                                String titleVideo = lectures.get(i).getTitle();
                                String lectureThumb = lectures.get(i).getThumbnail();
                                String lecnoStatus = lectures.get(i).getStatus();
                                String lectureType = lectures.get(i).getType();

                                titleText.setText(titleVideo);

                                if (lectureThumb != null) {
                                    ObvelioApplication.getImageLoader(FreeLectureMovieActivity.this).displayImage(lectureThumb,
                                            thumbnailView, displayOptions);
                                }

                                if (lecnoStatus != null) {
                                    statusText.setText(" " + lecnoStatus);
                                } else {
                                    statusText.setText(" ");
                                }

                                typeText.setText(lectureType);

                                lectureAdapter.selectedPosition = i;
                            }
                        }
                    }else{
                        // Without a stored number, the static selectedLecture is used only if it
                        // still falls inside the newly loaded list.
                        if(selectedLecture < lectures.size()){
                            int i = selectedLecture;
                            String titleVideo = lectures.get(i).getTitle();
                            String lectureThumb = lectures.get(i).getThumbnail();
                            String lecnoStatus = lectures.get(i).getStatus();
                            String lectureType = lectures.get(i).getType();

                            titleText.setText(titleVideo);

                            if (lectureThumb != null) {
                                ObvelioApplication.getImageLoader(FreeLectureMovieActivity.this).displayImage(lectureThumb,
                                        thumbnailView, displayOptions);
                            }

                            if (lecnoStatus != null) {
                                statusText.setText(" " + lecnoStatus);
                            } else {
                                statusText.setText(" ");
                            }

                            typeText.setText(lectureType);

                            lectureAdapter.selectedPosition = i;
                        }
                    }

                    // As with a grid click, the refresh is posted 10 ms later so the grid redraws
                    // with the new selectedPosition.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            lectureAdapter.notifyDataSetChanged();
                        }
                    }, 10);
                }
            });

            loadTask.execute();
        }
    }

    /**
     * Just closes the exit dialog, leaving the session and this screen as they are.
     */
    private View.OnClickListener exitCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppLog.debug(TAG, "exitLogoutClickListener");
            exitDialog.dismiss();
        }
    };

    private View.OnClickListener exitConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppLog.debug(TAG, "confirmLogoutClickListener");
            exitDialog.dismiss();
            FreeLectureMovieActivity.this.finish();
            // Clearing the token and the logged-in flag means a later onCreate of this screen
            // sends the user straight to login.
            AppPrefs.saveToken("");
            AppPrefs.setLoggedIn(false);
            Intent i = new Intent(FreeLectureMovieActivity.this, LoginActivity.class);
            FreeLectureMovieActivity.this.startActivity(i);
            FreeLectureMovieActivity.this.finish();
        }
    };

    /**
     * Started by the start button. It builds a permission listener, then asks the requester to
     * check four permissions; the lecture is opened only from the granted callback.
     */
    Handler permissionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            com.obvelio.realplayer.permission.PermissionListener permissionlistener = new com.obvelio.realplayer.permission.PermissionListener() {
                @Override
                public void onPermissionGranted() {
                    AppLog.info(TAG, "onPermissionGranted");
                    // The adapter's selectedPosition is copied into the static selectedLecture, so
                    // a later reload can select the same position again when no lecture number is
                    // stored.
                    int position = lectureAdapter.selectedPosition;
                    selectedLecture = position;
                    MediaInfo lectureItem = lectures.get(position);
                    Intent videoIntent = new Intent(FreeLectureMovieActivity.this, WatchModeActivity.class);
                    // The playback screen gets the lecture number, title, list size, position and
                    // kormov flag, and is started with request code 1, which onActivityResult
                    // receives.
                    videoIntent.putExtra("lecno", lectureItem.getLecno());
                    videoIntent.putExtra("titleVideo", lectureItem.getTitle());
                    videoIntent.putExtra("lecnoTotal", lectures.size());
                    videoIntent.putExtra("lecnoPosition", position);
                    videoIntent.putExtra("kormov", lectureItem.getKormov());
                    startActivityForResult(videoIntent, 1);
                }

                @Override
                public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                    // On denial only a toast listing the denied permissions is shown; nothing is
                    // launched.
                    Toast.makeText(FreeLectureMovieActivity.this, getString(R.string.permission_reject_text) + deniedPermissions.toString(), Toast.LENGTH_LONG).show();
                }
            };
            com.obvelio.realplayer.permission.PermissionRequester requester = new com.obvelio.realplayer.permission.PermissionRequester(appContext);
            requester.setPermissionListener(permissionlistener);
            requester.setDeniedMessage(appContext.getString(R.string.permission_reject_text));
            requester.setPermissions(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE);
            requester.check();
        }
    };
}
