/*
 * Plays a lesson video through a PlayerController and runs dictation, quiz and speaking practice
 * over its timed captions. loadLessonData fetches lecture XML in a BackgroundTask and
 * parseLectures turns it into lessons of captions. onPostExecute then opens the player on the
 * first lesson's movurl, picks a PlayMode from the lesson type and draws caption bars behind the
 * seek bar. updateProgress re-posts itself about every 100 ms to refresh times, subtitles and A-B
 * repeat, and to advance the speak, learn or quiz stage when the play head reaches a caption
 * holding a block. Fragment callbacks then record results, retry, resume, or finish with an action
 * code.
 */
package com.obvelio.realplayer.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPrefs;
import app.core.ContentType;

import app.dictation.learn.EmptyFragment;
import app.dictation.learn.EmptyPatternFragment;
import app.dictation.learn.LearnQuestionFragment;
import app.dictation.learn.LearnResultFragment;
import app.dictation.learn.LectureResultFragment;
import app.dictation.learn.PatternFragment;
import app.dictation.learn.PlayFragment;
import app.dictation.learn.PlayReadyFragment;
import app.dictation.learn.QuestionSolveFragment;
import app.dictation.learn.QuizQuestionFragment;
import app.dictation.learn.QuizResultFragment;
import app.dictation.learn.SpeakFeedbackFragment;
import app.dictation.learn.SpeakResultFragment;
import app.dictation.learn.SpeechPracticeFragment;
import app.dictation.learn.StartFragment;

import app.model.CouponList;
import app.model.PlayerState;

import app.player.playback.PlayerController;
import app.player.playback.PlayerControllerImpl;
import app.player.playback.PlayerHost;

import app.ui.StudySkipDialog;
import app.ui.WirelessDialog;

import app.task.BackgroundTask;
import app.net.HttpFetcher;
import app.util.NetworkUtil;

import com.obvelio.realplayer.permission.PermissionRequester;
import com.obvelio.realplayer.permission.PermissionListener;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * An activity that plays media using SimpleExoPlayer.
 */
public class WatchModeActivity extends AppCompatActivity implements View.OnClickListener,
        Player.Listener, PlayerControlView.VisibilityListener,
        PlayerHost, StartFragment.PlayListener, LearnQuestionFragment.OnNavigateListener, QuizQuestionFragment.QuizAnswerListener,
        SpeechPracticeFragment.AssessmentListener, SpeakFeedbackFragment.OnFeedbackListener, QuestionSolveFragment.QuestionSolveListener,
        LearnResultFragment.LearnResultListener, QuizResultFragment.QuizResultListener, SpeakResultFragment.SubmitListener,
        LectureResultFragment.LectureResultListener, PatternFragment.PatternExitListener {

  /**
   * Repeat button cycle kept in repeatState: REPEAT_NONE goes to REPEAT_A on the first tap, which
   * stores repeatAMs, then to REPEAT_A_B on the second tap when the new point lies after A;
   * updateProgress loops playback only in REPEAT_A_B, and a further tap returns to REPEAT_NONE.
   */
  public enum RepeatState {
    REPEAT_NONE ,
    REPEAT_A,
    REPEAT_A_B,
    REPEAT_MAX
  }

  /**
   * Quiz flow kept in quizState: startPlayMode sets QUIZ_START, onPlay sets QUIZ_PLAY,
   * updateProgress moves to QUIZ_PLAY_READY when a quiz block lies ahead and to QUIZ_QUESTION at
   * that block's caption end. A retry goes through QUIZ_PLAY_READY_RETRY instead, and dragging the
   * seek bar drops either ready state back to QUIZ_PLAY.
   */
  public enum QuizState {
    QUIZ_NONE ,
    QUIZ_START,
    QUIZ_PLAY,
    QUIZ_PLAY_READY,
    QUIZ_PLAY_READY_RETRY,
    QUIZ_QUESTION,
    QUIZ_RESULT,
    QUIZ_MAX
  }

  /**
   * Learn flow, with the same steps as the quiz flow: LEARN_START from startPlayMode, LEARN_PLAY
   * from onPlay, LEARN_PLAY_READY when a learn block lies ahead, LEARN_QUESTION at its caption
   * end, and LEARN_PLAY_READY_RETRY after a retry tap.
   */
  public enum LearnState {
    LEARN_NONE ,
    LEARN_START,
    LEARN_PLAY,
    LEARN_PLAY_READY,
    LEARN_PLAY_READY_RETRY,
    LEARN_QUESTION,
    LEARN_RESULT,
    LEARN_MAX
  }

  /**
   * Speaking flow: SPEAK_PLAY while watching, SPEAK_PLAY_READY once a speaking block lies ahead,
   * SPEAK_RECONITION when playback pauses at its caption end for the speech fragment,
   * SPEAK_FEEDBACK after onAssessmentReady, SPEAK_PLAY_READY_RETRY after a retry, and SPEAK_RESULT
   * once showSpeakResult runs. While in SPEAK_RECONITION the eng and kor buttons toggle the
   * speak-only subtitle flags.
   */
  public enum SpeakState {
    SPEAK_NONE ,
    SPEAK_START,
    SPEAK_PLAY,
    SPEAK_PLAY_READY,
    SPEAK_PLAY_READY_RETRY,
    SPEAK_RECONITION,
    SPEAK_FEEDBACK,
    SPEAK_RESULT,
    SPEAK_MAX
  }

  /**
   * Stage of the lesson. setPlayModeFromLesson picks a watch mode from the lesson type; when
   * playback ends in a watch mode, startPlayMode switches to the matching practice mode
   * (PLAY_LEARN_LEARN, PLAY_QUIZ_QUIZ or PLAY_SPEAK_REPEAT), and when it ends in a practice mode
   * the result screen opens. PLAY_KOREA_WATCH goes straight to the lecture result at the end.
   */
  public enum PlayMode {
    PLAY_NONE ,
    PLAY_SPEAK_WATCH,
    PLAY_SPEAK_REPEAT,
    PLAY_LEARN_WATCH,
    PLAY_LEARN_LEARN,
    PLAY_QUIZ_WATCH,
    PLAY_QUIZ_QUIZ,
    PLAY_KOREA_WATCH,
    PLAY_MAX
  }

  /**
   * ENGLISH reads a caption's eng field and KOREAN its kor field, where parseLectures stores the
   * eng and kor text.
   */
  public enum Language {
    ENGLISH,
    KOREAN
  }

  private static final String TAG = WatchModeActivity.class.getSimpleName();
  /**
   * One cookie store for the whole process, shared by every instance; onCreate installs it as the
   * default CookieHandler, so the HttpURLConnection requests for lesson start and score carry
   * cookies the server has set.
   */
  private static final CookieManager cookieManager = new CookieManager();

  static {
    // ACCEPT_ORIGINAL_SERVER keeps a cookie only when its domain matches the host that sent it.
    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  }

  /**
   * Wraps the media player with this activity as its PlayerHost. initialize runs in onCreate, open
   * in preparePlayer and release in releasePlayer, and onPlayerCreated hands its underlying Player
   * to the PlayerView.
   */
  private PlayerController player = new PlayerControllerImpl(this);
  private PlayerView playerView;
  private ImageView playImage;
  /**
   * True while the user drags the seek bar, from onStartTrackingTouch to onStopTrackingTouch;
   * updateProgress then skips the stages and the subtitle refresh so a drag cannot open a
   * question. Being static, the flag is shared by every instance of the activity.
   */
  private static boolean isSeeking = false;
  private ImageView watchModeButton;
  private ImageView skipImage;
  private ImageView pointerA;
  private ImageView pointerB;
  private ImageView repeatPreviousButton;
  private ImageView repeatNextButton;
  private ImageView repeatNowButton;

  private LinearLayout patternLayer;
  private LinearLayout patternWindows;
  private LinearLayout quizSolveLayout;
  private LinearLayout speakFeedbackLayout;
  private LinearLayout resultLayout;

  /**
   * formatTime empties timeBuilder and lets timeFormatter, which writes into it, produce each time
   * text; both are created in onCreate.
   */
  private StringBuilder timeBuilder;
  private Formatter timeFormatter;

  private TextView playtimeText;
  private TextView totaltimeText;
  private SeekBar progressSlider;
  private Spinner speedSpinner;
  private ImageView repeatButton;
  private ImageView playPauseButton;
  private LinearLayout seekBarBackground;

  private WirelessDialog networkDialog;
  private StudySkipDialog resultDialog;

  /**
   * Parsed lessons, null until loadLessonData's background task finishes and replaced wholesale by
   * loadNextLesson. Most lookups below walk every caption of every lesson and assume the list is
   * non-null, so they are only reached once a load has succeeded.
   */
  private ArrayList<CouponList> lessons;

  private Context appContext;

  /**
   * Background work: loadTask loads the lesson, nextLoadTask the next one, checkTask posts the
   * score and checkStartTask the lesson start. onDestroy cancels loadTask, nextLoadTask and
   * checkStartTask.
   */
  private BackgroundTask loadTask;
  private BackgroundTask nextLoadTask;
  private BackgroundTask checkTask;
  private BackgroundTask checkStartTask;

  private TextView subtitleEng;
  private TextView subtitleKor;
  private ImageView engButton;
  private ImageView korButton;
  /**
   * touchFrame is the tap area over the video that toggles play. touchWindows and the two speak
   * layers are overlays that swallow touches while visible, because their touch listeners return
   * true unless the view is GONE.
   */
  private LinearLayout touchFrame;
  private LinearLayout touchWindows;
  private LinearLayout speakTopTouch;
  private LinearLayout speakBottomTouch;
  /**
   * Set once setSeekBarBackground has built the caption bars; resetPlayData and resetPlayState
   * clear it so loadNextLesson rebuilds the bars for the new lesson.
   */
  private boolean seekBarInitialized;

  /**
   * Each place that hides the system bars rereads the decor view's flags into uiVisibility and ORs
   * in hide-navigation, fullscreen and immersive-sticky, each only from the API level that defines
   * it.
   */
  private View decorView;
  private int uiVisibility;
  /**
   * showEngSubtitle and showKorSubtitle drive updateSubtitleButton for normal playback.
   * showSpeakEng and showSpeakKor drive updateSpeakSubtitleButton and are set false each time a
   * speech prompt opens, so the sentence stays hidden until the user taps a language button.
   */
  private boolean showEngSubtitle;
  private boolean showKorSubtitle;
  private boolean showSpeakEng;
  private boolean showSpeakKor;
  /**
   * Intent extra; loadLessonData adds "&kormov=Y" to the lecture URL when it equals Y ignoring
   * case, and appends it as it is in the alternate URL branch.
   */
  private String kormov;
  /**
   * rewindEnabled is the repeat-now toggle. While it is set, the next updateProgress tick seeks
   * once to rewindMs, which updateRepeatStep set to the current caption's start, then clears the
   * flag and restores the button image.
   */
  private boolean rewindEnabled;
  private long rewindMs;
  /**
   * Buffered position at the moment a speak, learn or quiz block was detected ahead; retries seek
   * back here and rerun the ready checks from this point.
   */
  private long lastCaptionMs;
  /**
   * Attempts at the current block, zeroed when a new block is detected and raised by each retry
   * tap; passed to the question and speech fragments.
   */
  private int learnRetryCount;
  private int speakRetryCount;

  /**
   * The block being practised: the learn Stock, quiz Rules or speaking Discount found ahead of the
   * play head. Their getIndex values identify the block in hasLearnAt, hasQuizAt, hasSpeakAt and
   * buildSpeakCaption, and select the slot in the results lists.
   */
  private CouponList.CouponDetail.Stock currentLearn = null;
  private CouponList.CouponDetail.Rules currentQuiz = null;
  private CouponList.CouponDetail.Discount currentSpeak = null;
  /**
   * Result of the previous speaking attempt, or the placeholder built by the resets;
   * onAssessmentReady passes its score as the previous score, and a retry replaces it with the
   * latest result.
   */
  private PlayerState speakResult;
  private String currentCaptionText;

  /**
   * A-B repeat bounds in milliseconds of buffered position, both 0 while repeat is off.
   */
  private long repeatAMs;
  private long repeatBMs;
  /**
   * Position at the last stage transition or answered question. A transition needs the play head
   * more than 500 ms away from it, so one caption end cannot fire twice: with lastSeekMs at 12000,
   * a tick at 12300 is ignored and one at 12600 may fire.
   */
  private long lastSeekMs;

  /**
   * lecno starts as the intent extra and is replaced by the loaded lesson's lecno; it goes into
   * the start and score POST bodies and into several fragments. nextLecno and nextKor come from
   * the first lesson and decide what repeat-next loads.
   */
  private String lecno;
  private String titleVideo;
  private String nextLecno;
  private String nextKor;
  /**
   * lecnoPosition counts up on each repeat-next that has a next lecture; once it reaches
   * lecnoTotal the activity finishes with action 2001 instead of loading.
   */
  private int lecnoTotal;
  private int lecnoPosition;

  /**
   * Package-private stage fields; both resets set the repeat state to REPEAT_NONE and
   * resetPlayData sets all of them to their NONE values.
   */
  PlayMode playMode;
  LearnState learnState;
  SpeakState speakState;
  QuizState quizState;
  RepeatState repeatState;

  /**
   * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
   * creates the activity. updateRunnable runs updateProgress, which removes and re-posts it, so at
   * most one tick is pending.
   */
  private Handler handler = new Handler();
  private final Runnable updateRunnable = new Runnable() {
    @Override
    public void run() {
      updateProgress();
    }
  };
  /**
   * Per-block results sized by startPlayMode to the number of captions carrying that block and
   * filled with placeholders; callbacks write slot index with set, so a reported index must be
   * below that count.
   */
  private ArrayList<PlayerState> speakResults = new ArrayList<>();
  private ArrayList<String> learnResults = new ArrayList<>();
  private ArrayList<String> quizResults = new ArrayList<>();
  /**
   * Start time of every caption in lesson order, rebuilt by setCaptionTimes each time a practice
   * stage starts.
   */
  private ArrayList<Long> captionTimes = new ArrayList<>();

  /**
   * Retry on the no-network dialog: stores the immersive flags in uiVisibility and dismisses the
   * dialog, leaving the activity open.
   */
  private View.OnClickListener dialogRetryListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      decorView = getWindow().getDecorView();
      uiVisibility = getWindow().getDecorView().getSystemUiVisibility();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        uiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        uiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        uiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
      }
      networkDialog.dismiss();
    }
  };

  /**
   * Exit on the no-network dialog: the same flag update and dismissal as retry, then finish().
   */
  private View.OnClickListener dialogExitListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      decorView = getWindow().getDecorView();
      uiVisibility = getWindow().getDecorView().getSystemUiVisibility();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        uiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        uiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        uiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
      }
      networkDialog.dismiss();
      finish();
    }
  };

  private TelephonyManager telephonyManager;
  /**
   * Pauses playback when the phone starts ringing. It is registered for call-state events in
   * onCreate and onResume and unregistered in onPause and onDestroy; other call states are only
   * passed on to the superclass.
   */
  PhoneStateListener phoneListener = new PhoneStateListener() {
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      switch (state) {
        case TelephonyManager.CALL_STATE_RINGING:
          if(player == null) {
            return;
          }
          if (player != null && player.isPlaying()) {
            player.setPlayWhenReady(false);
            updatePlayPauseButton();
          }
          break;
        default:
          break;
      }
      super.onCallStateChanged(state, incomingNumber);
    }
  };

  /**
   * Closes the skip dialog and stays on the current stage.
   */
  private View.OnClickListener resultDismissListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      resultDialog.dismiss();
    }
  };

  /**
   * Continue on the skip dialog. In the lecture mode it finishes at once with action 2002; in the
   * other modes it posts a score of 0 first, and that task's onPostExecute calls finishWithNext.
   */
  private View.OnClickListener resultContinueListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if(playMode == PlayMode.PLAY_KOREA_WATCH) {
        finishWithNext();
      } else {
        submitLessonScore(0);
      }
    }
  };

  /**
   * Builds an anonymous Handler whose handleMessage asks PermissionRequester for storage,
   * microphone and phone-state permissions and toasts the denied list. appContext, which the
   * requester receives, is assigned only in onCreate.
   */
  public WatchModeActivity() {
    new Handler() {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        PermissionListener permissionWriteListener = new PermissionListener() {
          @Override
          public void onPermissionGranted() {
            AppLog.info(TAG, "onPermissionGranted");
          }

          @Override
          public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            Toast.makeText(WatchModeActivity.this, getString(R.string.permission_reject_text) + deniedPermissions.toString(), Toast.LENGTH_LONG).show();
          }
        };

        PermissionRequester permissionRequester = new PermissionRequester(appContext);
        permissionRequester.setPermissionListener(permissionWriteListener);
        permissionRequester.setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        permissionRequester.check();
      }
    };
  }

  // Caption Count
  private int countLearnCaptions() {
    // Counts captions with a learn block across all lessons; three captions of which two carry one
    // give 2. startPlayMode sizes learnResults with it and onNavigate treats index count - 1 as
    // the last question.
    AppLog.debug(TAG, "checkCaptionLearnMax");
    int nCount = 0;
    for(int j = 0; j < lessons.size(); j++) {
      ArrayList<CouponList.CouponDetail> coupons = lessons.get(j).getCoupons();
      for (int i = 0; i < coupons.size(); i++) {
        CouponList.CouponDetail caption = coupons.get(i);
        CouponList.CouponDetail.Stock stock = caption.getStock();
        if (stock != null) {
          nCount++;
        }
      }
    }

    AppLog.debug(TAG, "nCount = " + nCount);
    return nCount;
  }

  /**
   * Same count for quiz blocks, used to size quizResults and to detect the last quiz.
   */
  private int countQuizCaptions() {
    AppLog.debug(TAG, "checkCaptionQuizMax");
    int nCount = 0;
    for(int j = 0; j < lessons.size(); j++) {
      ArrayList<CouponList.CouponDetail> coupons = lessons.get(j).getCoupons();
      for (int i = 0; i < coupons.size(); i++) {
        CouponList.CouponDetail caption = coupons.get(i);
        CouponList.CouponDetail.Rules rules = caption.getRules();
        if (rules != null) {
          nCount++;
        }
      }
    }

    AppLog.debug(TAG, "nCount = " + nCount);
    return nCount;
  }

  /**
   * Same count for speaking blocks, used to size speakResults and to detect the last speaking
   * prompt.
   */
  private int countSpeakCaptions() {
    AppLog.debug(TAG, "checkCaptionSpeakMax");
    int nCount = 0;
    for(int j = 0; j < lessons.size(); j++) {
      ArrayList<CouponList.CouponDetail> coupons = lessons.get(j).getCoupons();
      for (int i = 0; i < coupons.size(); i++) {
        CouponList.CouponDetail caption = coupons.get(i);
        CouponList.CouponDetail.Discount discount = caption.getDiscount();
        if (discount != null) {
          nCount++;
        }
      }
    }

    AppLog.debug(TAG, "nCount = " + nCount);
    return nCount;
  }

  /**
   * Dismisses the skip dialog, so resultDialog must already have been created by changePlayModeUI,
   * then ends the activity with RESULT_OK and action 2002.
   */
  private void finishWithNext() {
    resultDialog.dismiss();
    Intent returnIntent = new Intent();
    returnIntent.putExtra("action", 2002);
    setResult(RESULT_OK, returnIntent);
    finish();
  }

  private void startPlayerOnStart() {
    // The player is prepared in onStart and released in onStop only when Util.SDK_INT is above
    // 23. At 23 or below, onResume prepares it and onPause releases it. Exactly one pair applies,
    // so the comparisons in all four helpers must stay mirrored.
    if (Util.SDK_INT > 23) {
      preparePlayer();
    }
  }

  /**
   * resetPlayData : 스피킹 & 러닝 & 퀴즈 관련 변수 초기화
   */
  private void resetPlayData() {
    // Unlike resetPlayState, this also resets playMode and the three stage fields, hides the
    // result and quiz-solution layers, shows watchModeButton and hides the A-B pointers, but keeps
    // currentLearn, currentSpeak and lastSeekMs.
    AppLog.debug(TAG, "initPlayData");
    isSeeking = false;
    showEngSubtitle = true;
    showKorSubtitle = true;
    showSpeakEng = false;
    showSpeakKor = false;
    lastCaptionMs = 0;
    learnRetryCount = 0;
    speakRetryCount = 0;
    repeatAMs = 0;
    repeatBMs = 0;
    playMode = PlayMode.PLAY_NONE;
    learnState = LearnState.LEARN_NONE;
    speakState = SpeakState.SPEAK_NONE;
    quizState = QuizState.QUIZ_NONE;
    repeatState = RepeatState.REPEAT_NONE;
    rewindEnabled = false;
    seekBarInitialized = false;
    currentQuiz = null;

    // Placeholder previous result, scored 0 with grade D+, that the first feedback screen of a
    // block receives as the previous score.
    speakResult = new PlayerState();
    speakResult.setIndex(0);
    speakResult.setRetryCount(0);
    speakResult.setAccent(0);
    speakResult.setAccuracy(0);
    speakResult.setIntonation(0);
    speakResult.setPronunciation(0);
    speakResult.setScore(0);
    speakResult.setSpeed(0);
    speakResult.setScoreData("D+");

    speakResults.clear();
    quizResults.clear();
    learnResults.clear();
    captionTimes.clear();

    // Touches views, so it may only run after onCreate has bound them.
    resultLayout.setVisibility(View.GONE);
    quizSolveLayout.setVisibility(View.GONE);
    watchModeButton.setVisibility(View.VISIBLE);
    pointerA.setVisibility(View.GONE);
    pointerB.setVisibility(View.GONE);
    subtitleEng.setText(" ");
    subtitleKor.setText(" ");
    updateSubtitleButton();
  }

  /**
   * Opens the player on the first lesson's movurl and then posts the lesson-start request, so each
   * prepare sends one such request. Does nothing while lessons is null, as in onStart before the
   * first load finishes.
   */
  private void preparePlayer() {
    if(lessons != null) {
      // The media address is the first lesson's movurl text, so lessons must hold at least one
      // lesson; an empty list makes get(0) throw.
      Uri uri = Uri.parse(lessons.get(0).getMovurl());

      player.open(uri, this);

      checkStartLesson();
    }
  }

  /**
   * At SDK 23 or below onResume always prepares; above it, onResume prepares only when the
   * controller is not already prepared, for example when onStart ran while lessons was still null.
   */
  private void resumePlayer() {
    if(Util.SDK_INT <= 23 || !player.isPrepared()) {
      preparePlayer();
    }
  }

  /**
   * Above SDK 23 the player is released in onStop, mirroring startPlayerOnStart.
   */
  private void stopPlayerOnStop() {
    if (Util.SDK_INT > 23) {
      releasePlayer();
    }
  }

  /**
   * Releases only when the controller reports a prepared player.
   */
  private void releasePlayer() {
    AppLog.debug(TAG, "releasePlayer");
    if (player.isPrepared()) {
      player.release();
    }
  }

  /**
   * At SDK 23 or below the player is released in onPause, mirroring resumePlayer.
   */
  private void releaseOnPause() {
    if (Util.SDK_INT <= 23) {
      releasePlayer();
    }
  }

  /**
   * Rebuilds captionTimes from scratch so repeated practice starts do not pile up entries.
   */
  private void setCaptionTimes() {
    AppLog.debug(TAG, "setCaptionTimes");
    captionTimes.clear();

    for(int j = 0; j < lessons.size(); j++) {
      ArrayList<CouponList.CouponDetail> coupons = lessons.get(j).getCoupons();
      for (int i = 0; i < coupons.size(); i++) {
        CouponList.CouponDetail caption = coupons.get(i);
        captionTimes.add(caption.getStart());
        AppLog.debug(TAG, "setCaptionTimes = " + caption.getStart());
      }
    }
  }

  /**
   * Maps the first lesson's type, ignoring case, to a watch mode: Speaking, Learn, Quiz and
   * Lecture give the speak, learn, quiz and lecture watch modes, so "quiz" gives PLAY_QUIZ_WATCH.
   * Any other type returns early, leaving playMode as it was and the touch layers untouched.
   */
  private void setPlayModeFromLesson() {
    AppLog.debug(TAG, "lesson.get(0).getType() = " + lessons.get(0).getType());

    if (lessons.get(0).getType().equalsIgnoreCase("Speaking")) {
      playMode = PlayMode.PLAY_SPEAK_WATCH;
    }
    else if (lessons.get(0).getType().equalsIgnoreCase("Learn")) {
      playMode = PlayMode.PLAY_LEARN_WATCH;
    }
    else if (lessons.get(0).getType().equalsIgnoreCase("Quiz")) {
      playMode = PlayMode.PLAY_QUIZ_WATCH;
    }
    else if (lessons.get(0).getType().equalsIgnoreCase("Lecture")) {
      playMode = PlayMode.PLAY_KOREA_WATCH;
    }
    else {
      return;
    }
    touchWindows.setVisibility(View.GONE);
    speakTopTouch.setVisibility(View.GONE);
    speakBottomTouch.setVisibility(View.GONE);
  }

  /**
   * Only logs; the PlayerView's own controller is turned off in onCreate.
   */
  private void showControls() {
    AppLog.debug(TAG, "showControls");
  }

  /**
   * Shows the pause images while playing and the play images otherwise, and replays the
   * anim_scale_alpha animation on the centre image on every call.
   */
  private void updatePlayPauseButton() {
    AppLog.debug(TAG, "updatePlayPauseButton");
    Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_scale_alpha);
    if(player != null && player.isPlaying()) {
      playPauseButton.setImageResource(R.drawable.watch_player_pause);
      playImage.setImageResource(R.drawable.watch_btn_pause);
    } else {
      playPauseButton.setImageResource(R.drawable.watch_player);
      playImage.setImageResource(R.drawable.watch_play_button);
    }
    playImage.startAnimation(animation);
  }

  /**
   * Refreshes the time texts, subtitles and the speak / learn / quiz state machines, then reschedules itself.
   */
  private void updateProgress() {
    if (player != null) {
      player.getCurrentPosition();
    }

    // Removes any pending tick first, so calls from onPlayerStateChanged do not start a second
    // chain beside the posted one.
    handler.removeCallbacks(updateRunnable);

    // A null player counts as idle.
    int playbackState = player == null ? Player.STATE_IDLE : player.getPlaybackState();
  // Everything below, rescheduling included, runs only when the player is neither idle nor ended,
  // so the tick chain stops in those states until onPlayerStateChanged calls updateProgress again.
  if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
    long duration = player == null ? 0 : player.getDuration();
    long bufferedPosition = player == null ? 0 : player.getBufferedPosition();
    totaltimeText.setText(formatTime(duration));
    // The loop treats the buffered position as the play time: it fills the elapsed-time text and
    // feeds every caption lookup below.
    playtimeText.setText(formatTime(bufferedPosition));
    findCaptionIndex(bufferedPosition);

    // true once the speech recognition window has been opened; the speak caption then stays on screen
    boolean bRecognition = false;

    // Stages advance only while playing and not dragging. The branches form one else-if chain, so
    // at most one stage moves per tick, checking speak first, then learn, then quiz.
    if(isSeeking == false && player != null && player.isPlaying()) {

      if(speakState == SpeakState.SPEAK_PLAY) {
        // Enters the ready stage when a speaking block's count matches its caption's offset from
        // the caption under the play head (see hasSpeakReadyAt) and the play head is over 500 ms
        // from the last transition.
        if(hasSpeakReadyAt(bufferedPosition) && Math.abs(lastSeekMs - bufferedPosition) > 500) {

          speakState = SpeakState.SPEAK_PLAY_READY;
          // Records the block, the point a retry returns to, a fresh retry count and the English
          // line of the caption under the play head, which the speech fragment receives.
          currentSpeak = getSpeakAt(bufferedPosition);
          lastCaptionMs = bufferedPosition;
          speakRetryCount = 0;
          currentCaptionText = getCaptionTextAt(bufferedPosition, Language.ENGLISH);

          touchWindows.setVisibility(View.GONE);
          speakTopTouch.setVisibility(View.GONE);
          speakBottomTouch.setVisibility(View.GONE);

          FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
          transaction.replace(R.id.fragment_place, PlayReadyFragment.newInstance(ContentType.SPEAK.getValue()), "SpeakReconition");
          transaction.commit();

          // Microphone permission is asked now, before the speech fragment opens at the caption
          // end.
          requestRecordPermission();
        }
      }

      else if(speakState == SpeakState.SPEAK_PLAY_READY) {

        // Fires once the play head is within 50 ms of the end of the caption holding this block,
        // or when the buffered position equals the duration, so a block on the final caption still
        // opens.
        if(currentSpeak != null
            && (hasSpeakAt(currentSpeak.getIndex(), bufferedPosition) || duration == bufferedPosition)
            && Math.abs(lastSeekMs - bufferedPosition) > 500) {

          // Marks this position so the same caption end cannot retrigger.
          lastSeekMs = bufferedPosition;
          speakState = SpeakState.SPEAK_RECONITION;
          // Playback pauses so the learner can speak.
          player.setPlayWhenReady(false);
          updatePlayPauseButton();
          // Both lines are refilled with the block's own sentence, the English one highlighted,
          // but start hidden; the eng and kor buttons reveal them through
          // updateSpeakSubtitleButton.
          showSpeakEng = false;
          SpannableStringBuilder speakCaption = buildSpeakCaption(currentSpeak.getIndex(), Language.ENGLISH);
          subtitleEng.setText("");
          if(speakCaption != null) {
            subtitleEng.append(speakCaption);
          }
          showSpeakKor = false;
          speakCaption = buildSpeakCaption(currentSpeak.getIndex(), Language.KOREAN);
          subtitleKor.setText("");
          if(speakCaption != null) {
            subtitleKor.append(speakCaption);
          }
          updateSpeakSubtitleButton();
          // The speak overlays become visible and swallow touches around the prompt.
          speakTopTouch.setVisibility(View.VISIBLE);
          speakBottomTouch.setVisibility(View.VISIBLE);
          AppLog.debug(TAG, "strLecno = " + lecno);
          FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
          transaction.replace(R.id.fragment_place, SpeechPracticeFragment.newInstance(
              currentSpeak.getIndex(), speakRetryCount, currentSpeak.getSound(),
              currentSpeak.getGraph(), currentCaptionText, lecno), "SpeakReconition");
          transaction.commit();
          // Keeps the subtitle refresh below from replacing the prompt's sentence on this tick;
          // later ticks skip the whole block because playback is paused.
          bRecognition = true;
        }
      }
      else if(speakState == SpeakState.SPEAK_PLAY_READY_RETRY) {

        // Retry path: the same as the ready branch, but onFeedbackAction has already raised
        // speakRetryCount and stored the previous attempt in speakResult.
        if(currentSpeak != null) {
          boolean bSpeakWindow = hasSpeakAt(currentSpeak.getIndex(), bufferedPosition);
          AppLog.debug(TAG, "bSpeakWindowRetry 3 = " + bSpeakWindow);
          if((bSpeakWindow || duration == bufferedPosition)
              && Math.abs(lastSeekMs - bufferedPosition) > 500) {

            lastSeekMs = bufferedPosition;
            AppLog.debug(TAG, "bSpeakWindowRetry 4");
            speakState = SpeakState.SPEAK_RECONITION;
            player.setPlayWhenReady(false);
            updatePlayPauseButton();
            showSpeakEng = false;
            SpannableStringBuilder speakCaption = buildSpeakCaption(currentSpeak.getIndex(), Language.ENGLISH);
            subtitleEng.setText("");
            if(speakCaption != null) {
              subtitleEng.append(speakCaption);
            }
            showSpeakKor = false;
            speakCaption = buildSpeakCaption(currentSpeak.getIndex(), Language.KOREAN);
            subtitleKor.setText("");
            if(speakCaption != null) {
              subtitleKor.append(speakCaption);
            }
            updateSpeakSubtitleButton();
            speakTopTouch.setVisibility(View.VISIBLE);
            speakBottomTouch.setVisibility(View.VISIBLE);
            AppLog.debug(TAG, "strLecno = " + lecno);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_place, SpeechPracticeFragment.newInstance(
                currentSpeak.getIndex(), speakRetryCount, currentSpeak.getSound(),
                currentSpeak.getGraph(), currentCaptionText, lecno), "SpeakReconition");
            transaction.commit();
            bRecognition = true;
          }
        }
      }
      else if(learnState == LearnState.LEARN_PLAY) {
        // Enters the learn ready stage when a learn block's count matches its caption's offset
        // from the caption under the play head (see hasLearnStartAt), outside the 500 ms guard.
        if(hasLearnStartAt(bufferedPosition)
            && Math.abs(lastSeekMs - bufferedPosition) > 500) {

          learnState = LearnState.LEARN_PLAY_READY;

          // findLearnStock returns the first learn block from the caption under the play head
          // onward.
          currentLearn = findLearnStock(bufferedPosition);
          lastCaptionMs = bufferedPosition;
          learnRetryCount = 0;

          touchWindows.setVisibility(View.GONE);
          speakTopTouch.setVisibility(View.GONE);
          speakBottomTouch.setVisibility(View.GONE);
          FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
          transaction.replace(R.id.fragment_place, PlayReadyFragment.newInstance(ContentType.LEARN.getValue()), "LearnQuestion");
          transaction.commit();
        }
      }
      else if(learnState == LearnState.LEARN_PLAY_READY) {

        // Opens the question at the block caption's end, less the 50 ms margin, or at the very end
        // of the media.
        if(currentLearn != null
            && (hasLearnAt(currentLearn.getIndex(), bufferedPosition) || duration == bufferedPosition)
            && Math.abs(lastSeekMs - bufferedPosition) > 500) {

          lastSeekMs = bufferedPosition;
          learnState = LearnState.LEARN_QUESTION;
          player.setPlayWhenReady(false);
          updatePlayPauseButton();

          // Subtitles are blanked so the dictated sentence is not on screen during the question.
          subtitleEng.setText(" ");
          subtitleKor.setText(" ");

          // The fragment receives its own copy of the dictation list.
          ArrayList<String> learnList = new ArrayList<String>();
          learnList.addAll(currentLearn.getDictations());
          // touchWindows blocks taps on the video behind the question.
          touchWindows.setVisibility(View.VISIBLE);

          FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
          transaction.replace(R.id.fragment_place, LearnQuestionFragment.newInstance(currentLearn.getIndex(), learnRetryCount, learnList), "LearnQuestion");
          transaction.commit();
        }
      }
      else if(learnState == LearnState.LEARN_PLAY_READY_RETRY) {
        // Retry path for learn, entered from onNavigate with learnRetryCount already raised.
        if(currentLearn != null
            && (hasLearnAt(currentLearn.getIndex(), bufferedPosition) || duration == bufferedPosition)
            && Math.abs(lastSeekMs - bufferedPosition) > 500) {
          lastSeekMs = bufferedPosition;
          learnState = LearnState.LEARN_QUESTION;
          player.setPlayWhenReady(false);
          updatePlayPauseButton();

          subtitleEng.setText(" ");
          subtitleKor.setText(" ");
          ArrayList<String> learnList = new ArrayList<String>();
          learnList.addAll(currentLearn.getDictations());
          touchWindows.setVisibility(View.VISIBLE);
          FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
          transaction.replace(R.id.fragment_place, LearnQuestionFragment.newInstance(currentLearn.getIndex(), learnRetryCount, learnList), "LearnQuestion");
          transaction.commit();
        }
      }
      else if(quizState == QuizState.QUIZ_PLAY) {
        // Quiz counterpart of the learn ready check, using hasQuizReadyAt.
        if(hasQuizReadyAt(bufferedPosition)
            && Math.abs(lastSeekMs - bufferedPosition) > 500) {

          quizState = QuizState.QUIZ_PLAY_READY;

          // Not null here, since hasQuizReadyAt has just found a quiz block from the same starting
          // caption; getQuizAt returns the first such block.
          currentQuiz = getQuizAt(bufferedPosition);
          AppLog.debug(TAG, "bCaptionQuiz = " + currentQuiz.getIndex());
          lastCaptionMs = bufferedPosition;

          touchWindows.setVisibility(View.GONE);
          speakTopTouch.setVisibility(View.GONE);
          speakBottomTouch.setVisibility(View.GONE);
          FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
          transaction.replace(R.id.fragment_place, PlayReadyFragment.newInstance(ContentType.QUIZ.getValue()), "QuizPlayReady");
          transaction.commit();
        }
      }
      else if(quizState == QuizState.QUIZ_PLAY_READY) {
        // Opens the quiz question at the block caption's end or at the end of the media, passing
        // its question, examples and explanation.
        if(currentQuiz != null
            && (hasQuizAt(currentQuiz.getIndex(), bufferedPosition) || duration == bufferedPosition)
            && Math.abs(lastSeekMs - bufferedPosition) > 500) {

          lastSeekMs = bufferedPosition;
          quizState = QuizState.QUIZ_QUESTION;
          player.setPlayWhenReady(false);
          updatePlayPauseButton();

          subtitleEng.setText(" ");
          subtitleKor.setText(" ");

          ArrayList<String> quizList = new ArrayList<String>();
          quizList.addAll(currentQuiz.getExamples());
          touchWindows.setVisibility(View.VISIBLE);

          FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
          transaction.replace(R.id.fragment_place, QuizQuestionFragment.newInstance(currentQuiz.getIndex(), currentQuiz.getQuestion(), quizList, currentQuiz.getExplanation()), "QuizQuestion");
          transaction.commit();
        }
      }
      else if(quizState == QuizState.QUIZ_PLAY_READY_RETRY) {
        // Retry path for quiz, entered from onNavigate.
        if(currentQuiz != null
            && (hasQuizAt(currentQuiz.getIndex(), bufferedPosition) || duration == bufferedPosition)
            && Math.abs(lastSeekMs - bufferedPosition) > 500) {

          lastSeekMs = bufferedPosition;
          quizState = QuizState.QUIZ_QUESTION;
          player.setPlayWhenReady(false);
          updatePlayPauseButton();

          subtitleEng.setText(" ");
          subtitleKor.setText(" ");
          ArrayList<String> quizList = new ArrayList<String>();
          quizList.addAll(currentQuiz.getExamples());
          touchWindows.setVisibility(View.VISIBLE);
          FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
          transaction.replace(R.id.fragment_place, QuizQuestionFragment.newInstance(currentQuiz.getIndex(), currentQuiz.getQuestion(), quizList, currentQuiz.getExplanation()), "QuizQuestion");
          transaction.commit();
        }
      }

      // Outside a speech prompt both lines follow the caption under the play head; with no caption
      // there they are left empty.
      if(!bRecognition) {
        SpannableStringBuilder engString = buildCaptionAt(bufferedPosition, Language.ENGLISH);
        subtitleEng.setText("");
        if(engString != null) {
          subtitleEng.append(engString);
        }
        SpannableStringBuilder korString = buildCaptionAt(bufferedPosition, Language.KOREAN);
        subtitleKor.setText("");
        if(korString != null) {
          subtitleKor.append(korString);
        }
      }
    }

    // Lights the seek-bar segment of the current caption, then moves the slider to the same point
    // on its 0 to 1000 scale.
    updateSeekBarHighlight(bufferedPosition);

    progressSlider.setProgress(progressToBar(bufferedPosition));

    // One-shot jump set by the repeat-now button: one seek per activation, to the start of the
    // caption that was current when it was turned on.
    if(rewindEnabled) {
      AppLog.debug(TAG, "rewindMs = " + rewindMs);
      player.seekTo(Math.max(rewindMs, 0));
      rewindEnabled = false;
      repeatNowButton.setImageResource(R.drawable.watch_player_o);
    }
    else if(repeatState == RepeatState.REPEAT_A_B) {
      if(repeatAMs > bufferedPosition || bufferedPosition > repeatBMs) {
        AppLog.debug(TAG, "rewindMs = " + repeatAMs);
        player.seekTo(Math.max(repeatAMs, 0));
      }
    }

    // Schedule an update.
    long delayMs = 100;
    // While playing, the next tick is aimed at the next 100 ms boundary of the position. At 12345
    // the delay is 55; at 12390 it would be 10, under the 20 ms floor, so it becomes 110.
    if (player.isPlaying() && playbackState == Player.STATE_READY) {
      delayMs = 100 - bufferedPosition % 100;
      if (delayMs < 20) {
        delayMs += 100;
      }
    }
    handler.postDelayed(updateRunnable, delayMs);
  }
  }

  /**
   * Shows or hides the subtitle lines and switches the button images from the speak-only flags.
   */
  private void updateSpeakSubtitleButton() {
    AppLog.debug(TAG, "updateSpeakSubtitleButton");
    if(showSpeakEng) {
      engButton.setImageResource(R.drawable.subtitle_eng_on);
      subtitleEng.setVisibility(View.VISIBLE);
    } else {
      engButton.setImageResource(R.drawable.subtitle_eng_off);
      subtitleEng.setVisibility(View.GONE);
    }
    if(showSpeakKor) {
      korButton.setImageResource(R.drawable.subtitle_kor_on);
      subtitleKor.setVisibility(View.VISIBLE);
    } else {
      korButton.setImageResource(R.drawable.subtitle_kor_off);
      subtitleKor.setVisibility(View.GONE);
    }
  }

  /**
   * Same as updateSpeakSubtitleButton but from the normal subtitle flags; a hidden line is GONE,
   * so it takes no space.
   */
  private void updateSubtitleButton() {
    AppLog.debug(TAG, "updateSubtitleButton");
    if(showEngSubtitle) {
      engButton.setImageResource(R.drawable.subtitle_eng_on);
      subtitleEng.setVisibility(View.VISIBLE);
    } else {
      engButton.setImageResource(R.drawable.subtitle_eng_off);
      subtitleEng.setVisibility(View.GONE);
    }
    if(showKorSubtitle) {
      korButton.setImageResource(R.drawable.subtitle_kor_on);
      subtitleKor.setVisibility(View.VISIBLE);
    } else {
      korButton.setImageResource(R.drawable.subtitle_kor_off);
      subtitleKor.setVisibility(View.GONE);
    }
  }

  /**
   * Finds the caption whose speaking block has the given index and returns its text with
   * highlights. Returns null when no caption has that index; with duplicates the first caption in
   * lesson order wins.
   */
  private SpannableStringBuilder buildSpeakCaption(final int index, final Language language) {
    SpannableStringBuilder returnBuilder = null;
    for(int j = 0; j < lessons.size(); j++) {
      ArrayList<CouponList.CouponDetail> coupons = lessons.get(j).getCoupons();
      for (int i = 0; i < coupons.size(); i++) {
        CouponList.CouponDetail caption = coupons.get(i);
        CouponList.CouponDetail.Category category = caption.getCategory();
        CouponList.CouponDetail.Merchant merchant = caption.getMerchant();
        CouponList.CouponDetail.Discount discount = caption.getDiscount();

        String categoryName;
        String categoryGroup;
        String merchantName;
        String merchantAddress;
        // index is a speaking index, not a position: the caption whose speaking block has that
        // amount supplies the text.
        if(discount != null && index == discount.getIndex()) {
          if(language == Language.ENGLISH) {
            String captionText = caption.getEng();
            // English text gets a yellow underline on the first case-insensitive match of the
            // voca's eng and eng2 and the pattern's eng and eng2. Title "Take it easy" with voca
            // eng "IT" marks characters 5 to 7. Any caption reached here needs a voca block,
            // since its getters are called without a null check; a pattern block may be missing.
            returnBuilder = new SpannableStringBuilder(captionText);

            categoryName = category.getEng();
            if(categoryName != null && categoryName.length() > 0) {
              String captionTextL = captionText.toLowerCase();
              String categoryNameL = categoryName.toLowerCase();
              int beststart = captionTextL.indexOf(categoryNameL);
              int finish = beststart + categoryNameL.length();
              if (beststart > -1) {
                returnBuilder.setSpan(new ForegroundColorSpan(Color.YELLOW), beststart, finish,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                returnBuilder.setSpan(new UnderlineSpan(), beststart, finish,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              }
            }

            categoryName = category.getEng2();
            if(categoryName != null && categoryName.length() > 0) {
              String captionTextL = captionText.toLowerCase();
              String categoryNameL = categoryName.toLowerCase();
              int beststart = captionTextL.indexOf(categoryNameL);
              int finish = beststart + categoryNameL.length();
              if (beststart > -1) {
                returnBuilder.setSpan(new ForegroundColorSpan(Color.YELLOW), beststart, finish,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                returnBuilder.setSpan(new UnderlineSpan(), beststart, finish,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              }
            }
            merchantName = merchant == null ? null : merchant.getEng();
            if(merchantName != null && merchantName.length() > 0) {
              String captionTextL = captionText.toLowerCase();
              String merchantNameL = merchantName.toLowerCase();
              int beststart = captionTextL.indexOf(merchantNameL);
              int finish = beststart + merchantNameL.length();
              if (beststart > -1) {
                returnBuilder.setSpan(new ForegroundColorSpan(Color.YELLOW), beststart, finish,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                returnBuilder.setSpan(new UnderlineSpan(), beststart, finish,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              }
            }

            merchantName = merchant == null ? null : merchant.getEng2();
            if(merchantName != null && merchantName.length() > 0) {
              String captionTextL = captionText.toLowerCase();
              String merchantNameL = merchantName.toLowerCase();
              int beststart = captionTextL.indexOf(merchantNameL);
              int finish = beststart + merchantNameL.length();
              if (beststart > -1) {
                returnBuilder.setSpan(new ForegroundColorSpan(Color.YELLOW), beststart, finish,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                returnBuilder.setSpan(new UnderlineSpan(), beststart, finish,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              }
            }
          }
          else {
            // The Korean line is returned as plain text, without spans.
            String captionText = caption.getKor();
            categoryGroup = category.getKor();
            returnBuilder = new SpannableStringBuilder(captionText);
            if (categoryGroup != null && categoryGroup.length() > 0) {
              int beststart = captionText.indexOf(categoryGroup);
              int finish = categoryGroup.length();
            }

            merchantAddress = merchant == null ? null : merchant.getKor();
            if (merchantAddress != null && merchantAddress.length() > 0) {
              int beststart = captionText.indexOf(merchantAddress);
              int finish = merchantAddress.length();
            }
          }
          return returnBuilder;
        }
      }
    }

    return returnBuilder;
  }

  /**
   * Returns the text of the first caption whose start-to-end range, inclusive, contains time,
   * highlighted the same way as buildSpeakCaption; null when no caption covers time. That caption
   * must carry a voca block, whose getters are called unchecked.
   */
  private SpannableStringBuilder buildCaptionAt(final long time, final Language language) {
    SpannableStringBuilder returnBuilder = null;

    for(int j = 0; j < lessons.size(); j++) {
      ArrayList<CouponList.CouponDetail> coupons = lessons.get(j).getCoupons();
      for (int i = 0; i < coupons.size(); i++) {

        CouponList.CouponDetail caption = coupons.get(i);
        CouponList.CouponDetail.Category category = caption.getCategory();
        CouponList.CouponDetail.Merchant merchant = caption.getMerchant();

        String categoryName;
        String categoryGroup;
        String merchantName;
        String merchantAddress;
        // Both ends count, so at a shared boundary such as 4000, ending one caption and starting
        // the next, the earlier caption wins.
        if(caption.getStart() <= time && time <= caption.getEnd()) {
          if(language == Language.ENGLISH) {
            String captionText = caption.getEng();
            returnBuilder = new SpannableStringBuilder(captionText);

            categoryName = category.getEng();
            if(categoryName != null && categoryName.length() > 0) {
              String captionTextL = captionText.toLowerCase();
              String categoryNameL = categoryName.toLowerCase();
              int beststart = captionTextL.indexOf(categoryNameL);
              int finish = beststart + categoryNameL.length();
              if (beststart > -1) {
                returnBuilder.setSpan(new ForegroundColorSpan(Color.YELLOW), beststart, finish,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                returnBuilder.setSpan(new UnderlineSpan(), beststart, finish,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              }
            }

            categoryName = category.getEng2();
            if(categoryName != null && categoryName.length() > 0) {
              String captionTextL = captionText.toLowerCase();
              String categoryNameL = categoryName.toLowerCase();
              int beststart = captionTextL.indexOf(categoryNameL);
              int finish = beststart + categoryNameL.length();
              if (beststart > -1) {
                returnBuilder.setSpan(new ForegroundColorSpan(Color.YELLOW), beststart, finish,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                returnBuilder.setSpan(new UnderlineSpan(), beststart, finish,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              }
            }

            merchantName = merchant == null ? null : merchant.getEng();
            if(merchantName != null && merchantName.length() > 0) {
              String captionTextL = captionText.toLowerCase();
              String merchantNameL = merchantName.toLowerCase();
              int beststart = captionTextL.indexOf(merchantNameL);
              int finish = beststart + merchantNameL.length();
              if (beststart > -1) {
                returnBuilder.setSpan(new ForegroundColorSpan(Color.YELLOW), beststart, finish,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                returnBuilder.setSpan(new UnderlineSpan(), beststart, finish,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              }
            }
            merchantName = merchant == null ? null : merchant.getEng2();
            if(merchantName != null && merchantName.length() > 0) {
              String captionTextL = captionText.toLowerCase();
              String merchantNameL = merchantName.toLowerCase();
              int beststart = captionTextL.indexOf(merchantNameL);
              int finish = beststart + merchantNameL.length();
              if (beststart > -1) {
                returnBuilder.setSpan(new ForegroundColorSpan(Color.YELLOW), beststart, finish,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                returnBuilder.setSpan(new UnderlineSpan(), beststart, finish,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              }
            }
          }
          else {
            // The Korean line is returned plain, as in buildSpeakCaption.
            String captionText = caption.getKor();
            categoryGroup = category.getKor();
            returnBuilder = new SpannableStringBuilder(captionText);
            if (categoryGroup != null && categoryGroup.length() > 0) {
              int beststart = captionText.indexOf(categoryGroup);
              int finish = categoryGroup.length();
            }

            merchantAddress = merchant == null ? null : merchant.getKor();
            if (merchantAddress != null && merchantAddress.length() > 0) {
              int beststart = captionText.indexOf(merchantAddress);
              int finish = merchantAddress.length();
            }
          }
          return returnBuilder;
        }
      }
    }
    return returnBuilder;
  }

  /**
   * Slides an A or B pointer from its place to fDelta of the parent's width; with fDelta 0.25 it
   * ends a quarter of the way across. The 10 ms duration makes the move almost instant, and
   * fillAfter keeps the pointer at its end position.
   */
  private Animation createSlideAnimation(float fDelta) {
    Animation animation = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, 0,
        Animation.RELATIVE_TO_PARENT, fDelta,
        Animation.RELATIVE_TO_PARENT, 0,
        Animation.RELATIVE_TO_PARENT, 0);
    animation.setDuration(10);
    animation.setFillAfter(true);
    animation.setInterpolator(new AccelerateInterpolator());

    return animation;
  }

  private ArrayList<CouponList> parseLectures(InputStream inputStream) {
    AppLog.debug(TAG, "xmlParserLecture");

    // Parses the lecture XML. Each lesson becomes a CouponList and each caption a CouponDetail,
    // with start and end in milliseconds in getStart and getEnd, English and Korean text, and
    // optional voca, pattern, learn, quiz and speaking blocks.
    ArrayList<CouponList> result = new ArrayList<CouponList>();
    CouponList currentLesson = null;
    CouponList.CouponDetail currentCaption = null;
    CouponList.CouponDetail.Merchant currentPostPattern = null;
    CouponList.CouponDetail.Category currentPostVoca = null;
    CouponList.CouponDetail.Rules currentPostQuiz = null;
    CouponList.CouponDetail.Stock currentPostLearn = null;
    CouponList.CouponDetail.Discount currentPostSpeak = null;
    String currentTag = " ";
    // The n* flags mark which block is open, so shared tags such as eng, kor, eng2 and count reach
    // the right object; each is set to 1 at its block's start tag and back to 0 at its end tag.
    int nPattern = 0;
    int nVoca = 0;
    int nQuiz = 0;
    int nLearn = 0;
    int nSpeak = 0;
    long lNext = 0;
    // Captions of the lesson being parsed; a new list starts at each lesson tag so lessons never
    // share captions.
    ArrayList<CouponList.CouponDetail> captions = new ArrayList<CouponList.CouponDetail>();
    // allowed_list collects the examples of the open quiz block and branch_list the dictations of
    // the open learn block; each is replaced at its block's start tag.
    ArrayList<String> allowed_list = null;
    ArrayList<String> branch_list = null;

    try {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      XmlPullParser parser = factory.newPullParser();
      // The stream is read as UTF-8.
      parser.setInput(new InputStreamReader(inputStream, "UTF-8"));

      int eventType = parser.getEventType();

      while (eventType != XmlPullParser.END_DOCUMENT) {
        if(eventType == XmlPullParser.START_TAG) {
          // Remembered so the TEXT event that follows knows which field it fills.
          currentTag = parser.getName();
          if (currentTag.equalsIgnoreCase("lesson")) {
            currentLesson = new CouponList();
            captions = new ArrayList<CouponList.CouponDetail>();
          }
          if (currentTag.equalsIgnoreCase("caption")) {
            currentCaption = new CouponList.CouponDetail();
          }
          if (currentTag.equalsIgnoreCase("voca")) {
            currentPostVoca = new CouponList.CouponDetail.Category();
            nVoca = 1;
          }
          if (currentTag.equalsIgnoreCase("pattern")) {
            currentPostPattern = new CouponList.CouponDetail.Merchant();
            nPattern = 1;
          }
          if (currentTag.equalsIgnoreCase("learn")) {
            // The block's first attribute is read as its index; a non-numeric value throws
            // NumberFormatException, which none of the catch clauses below handle.
            String strIndex = parser.getAttributeValue(0);
            int nIndex = Integer.parseInt(strIndex);
            AppLog.debug(TAG, "strIndex = " + strIndex);
            currentPostLearn = new CouponList.CouponDetail.Stock();
            currentPostLearn.setIndex(nIndex);
            // The count defaults to 1 unless a count tag inside the block overrides it.
            currentPostLearn.setCount(1);

            branch_list = new ArrayList<String>();
            nLearn = 1;
          }
          if (currentTag.equalsIgnoreCase("quiz")) {
            String strIndex = parser.getAttributeValue(0);
            int nIndex = Integer.parseInt(strIndex);
            AppLog.debug(TAG, "strIndex = " + strIndex);
            currentPostQuiz = new CouponList.CouponDetail.Rules();
            currentPostQuiz.setIndex(nIndex);
            currentPostQuiz.setCount(1);

            allowed_list = new ArrayList<String>();
            nQuiz = 1;
          }
          if (currentTag.equalsIgnoreCase("speaking")) {
            String strIndex = parser.getAttributeValue(0);
            int nIndex = Integer.parseInt(strIndex);
            AppLog.debug(TAG, "strIndex = " + strIndex);
            currentPostSpeak = new CouponList.CouponDetail.Discount();
            currentPostSpeak.setIndex(nIndex);
            currentPostSpeak.setCount(1);

            nSpeak = 1;
          }
        } else if(eventType == XmlPullParser.TEXT) {
          if (currentTag.equalsIgnoreCase("lecno")) {
            currentLesson.setLecno(parser.getText());
          } else if (currentTag.equalsIgnoreCase("nextLecno")) {
            currentLesson.setNextLecno(parser.getText());
          } else if (currentTag.equalsIgnoreCase("nextKor")) {
            currentLesson.setNextKor(parser.getText());
          } else if (currentTag.equalsIgnoreCase("thumbnail")) {
            currentLesson.setThumbnail(parser.getText());
          } else if (currentTag.equalsIgnoreCase("movurl")) {
            try {
              String strURL = parser.getText();
              // Rebuilding through the multi-argument URI constructor percent-encodes characters a
              // URL may not hold, so a space in the path becomes %20. A malformed address throws
              // MalformedURLException, an IOException, which the outer catch takes, ending the
              // parse with the lessons closed so far.
              URL url = new URL(strURL);
              URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
              currentLesson.setMovurl(uri.toURL().toString());
            } catch (URISyntaxException e) {
              // an unparsable address leaves the movie url unset
            }
          } else if (currentTag.equalsIgnoreCase("title")) {
            currentLesson.setTitle(parser.getText());
          } else if (currentTag.equalsIgnoreCase("type")) {
            currentLesson.setType(parser.getText());
          } else if (currentTag.equalsIgnoreCase("description")) {
            currentLesson.setDescription(parser.getText());
          } else if (currentTag.equalsIgnoreCase("status")) {
            currentLesson.setStatus(parser.getText());
          } else if (currentTag.equalsIgnoreCase("start")) {
            // Times are H:M:S.ms split on colons and dots; 00:01:02.500 gives 1*60000 + 2*1000 +
            // 500 = 62500. Fewer than four parts throws ArrayIndexOutOfBoundsException, which none
            // of the catch clauses handle.
            String strTime = parser.getText();
            StringTokenizer multiStrTime = new StringTokenizer(strTime, ":.");
            String strTimeList[] = new String[multiStrTime.countTokens()];
            int nTime = 0;
            while (multiStrTime.hasMoreTokens()) {
              strTimeList[nTime++] = multiStrTime.nextToken();
            }
            long lTime = Long.parseLong(strTimeList[0])*60*60*1000+Long.parseLong(strTimeList[1])*60*1000+Long.parseLong(strTimeList[2])*1000+Long.parseLong(strTimeList[3]);
            currentCaption.setStart(lTime);
          } else if (currentTag.equalsIgnoreCase("eng")) {
            // Inside voca and pattern, eng, kor and eng2 fill that block's fields. Outside them,
            // eng goes to the caption's eng field and kor to its kor field, which is where
            // buildCaptionAt and getCaptionTextAt read the English and Korean lines.
            if (nVoca == 1)
              currentPostVoca.setEng(parser.getText());
            else if (nPattern == 1)
              currentPostPattern.setEng(parser.getText());
            else
              currentCaption.setEng(parser.getText());
          } else if (currentTag.equalsIgnoreCase("kor")) {
            if (nVoca == 1)
              currentPostVoca.setKor(parser.getText());
            else if (nPattern == 1)
              currentPostPattern.setKor(parser.getText());
            else
              currentCaption.setKor(parser.getText());
          } else if (currentTag.equalsIgnoreCase("eng2")) {
            if (nVoca == 1)
              currentPostVoca.setEng2(parser.getText());
            else if (nPattern == 1)
              currentPostPattern.setEng2(parser.getText());
          } else if (currentTag.equalsIgnoreCase("end")) {
            String strTime = parser.getText();
            StringTokenizer multiStrTime = new StringTokenizer(strTime, ":.");
            String strTimeList[] = new String[multiStrTime.countTokens()];
            int nTime = 0;
            while (multiStrTime.hasMoreTokens()) {
              strTimeList[nTime++] = multiStrTime.nextToken();
            }
            // Same conversion as the start time. The end is also kept in lNext, so when the loop
            // ends lNext holds the end of the last caption parsed, and it becomes the lesson's
            // lastCaptionEnd.
            long lTime = Long.parseLong(strTimeList[0])*60*60*1000+Long.parseLong(strTimeList[1])*60*1000+Long.parseLong(strTimeList[2])*1000+Long.parseLong(strTimeList[3]);
            lNext = lTime;
            currentCaption.setEnd(lTime);
          } else if (currentTag.equalsIgnoreCase("dictation")) {
            // Dictation and example lines append to the list of the open learn or quiz block
            // respectively.
            branch_list.add(parser.getText());
          } else if (currentTag.equalsIgnoreCase("question")) {
            currentPostQuiz.setQuestion(parser.getText());
          } else if (currentTag.equalsIgnoreCase("example")) {
            allowed_list.add(parser.getText());
          } else if (currentTag.equalsIgnoreCase("explanation")) {
            currentPostQuiz.setExplanation(parser.getText());
          } else if (currentTag.equalsIgnoreCase("graph")) {
            currentPostSpeak.setGraph(parser.getText());
          } else if (currentTag.equalsIgnoreCase("sound")) {
            currentPostSpeak.setSound(parser.getText());
          } else if (currentTag.equalsIgnoreCase("count")) {
            // A count tag goes to the open quiz, learn or speaking block, checked in that order.
            int nCount = Integer.parseInt(parser.getText());
            if (nQuiz == 1) {
              currentPostQuiz.setCount(nCount);
            } else if (nLearn == 1) {
              currentPostLearn.setCount(nCount);
            } else if (nSpeak == 1) {
              currentPostSpeak.setCount(nCount);
            }
          }
        } else if(eventType == XmlPullParser.END_TAG) {
          // Cleared so whitespace between tags matches no field name.
          currentTag = " ";
          // Each closing block tag attaches the block to the current caption.
          if (parser.getName().equalsIgnoreCase("speaking")) {
            currentCaption.setDiscount(currentPostSpeak);
            nSpeak = 0;
          }
          if (parser.getName().equalsIgnoreCase("quiz")) {
            currentPostQuiz.setExamples(allowed_list);
            currentCaption.setRules(currentPostQuiz);
            nQuiz = 0;
          }
          if (parser.getName().equalsIgnoreCase("learn")) {
            currentPostLearn.setDictations(branch_list);
            currentCaption.setStock(currentPostLearn);
            nLearn = 0;
          }
          if (parser.getName().equalsIgnoreCase("voca")) {
            currentCaption.setCategory(currentPostVoca);
            nVoca = 0;
          }
          if (parser.getName().equalsIgnoreCase("pattern")) {
            currentCaption.setMerchant(currentPostPattern);
            nPattern = 0;
          }
          // The caption joins the lesson's list only at its end tag, after all its blocks are
          // attached.
          if (parser.getName().equalsIgnoreCase("caption")) {
            captions.add(currentCaption);
          }
          // A lesson gets its captions and the last parsed end time at its end tag, and only then
          // joins the result.
          if (parser.getName().equalsIgnoreCase("lesson")) {
            currentLesson.setCoupons(captions);
            currentLesson.setLastCaptionEnd(lNext);
            result.add(currentLesson);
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

    // After a parse or I/O error the lessons closed so far are returned, or an empty list if none
    // were.
    return result;
  }

  /**
   * Scans every caption, not only the current one, so once the play head passes the block
   * caption's end minus 50 ms this stays true for the rest of the media.
   */
  private boolean hasLearnAt(final int index, final long position) {
    for(int j = 0; j < lessons.size(); j++) {
      ArrayList<CouponList.CouponDetail> coupons = lessons.get(j).getCoupons();
      for (int i = 0; i < coupons.size(); i++) {
        CouponList.CouponDetail caption = coupons.get(i);
        // Matches from 50 ms before the caption's end, so a tick that lands just short of the end
        // still opens the question. A caption ending at 8000 matches from 7950 on. The index is
        // the block's index, not a position.
        if (position >= caption.getEnd() - 50) {
          CouponList.CouponDetail.Stock stock = caption.getStock();
          if (stock != null && index == stock.getIndex()) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Returns the eng or kor text of the first caption covering time, inclusive, or null when none
   * does.
   */
  private String getCaptionTextAt(final long time, final Language language) {
    for(int j = 0; j < lessons.size(); j++) {
      ArrayList<CouponList.CouponDetail> coupons = lessons.get(j).getCoupons();
      for (int i = 0; i < coupons.size(); i++) {

        CouponList.CouponDetail caption = coupons.get(i);
        CouponList.CouponDetail.Category category = caption.getCategory();

        if(caption.getStart() <= time && time <= caption.getEnd()) {
          if(language == Language.ENGLISH) {
            String captionText = caption.getEng();
            return captionText;
          }
          else {
            String captionText = caption.getKor();
            return captionText;
          }
        }
      }
    }
    return null;
  }

  /**
   * Quiz counterpart of hasLearnAt, with the same 50 ms margin and the same scan of all captions.
   */
  private boolean hasQuizAt(final int index, final long position) {
    for(int j = 0; j < lessons.size(); j++) {
      ArrayList<CouponList.CouponDetail> coupons = lessons.get(j).getCoupons();
      for (int i = 0; i < coupons.size(); i++) {
        CouponList.CouponDetail caption = coupons.get(i);
        if (position >= caption.getEnd() - 50) {
          CouponList.CouponDetail.Rules rules = caption.getRules();
          if (rules != null && index == rules.getIndex()) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Speaking counterpart of hasLearnAt.
   */
  private boolean hasSpeakAt(final int index, final long position) {
    for(int j = 0; j < lessons.size(); j++) {
      ArrayList<CouponList.CouponDetail> coupons = lessons.get(j).getCoupons();
      for (int i = 0; i < coupons.size(); i++) {
        CouponList.CouponDetail caption = coupons.get(i);
        if (position >= caption.getEnd() - 50) {
          CouponList.CouponDetail.Discount discount = caption.getDiscount();
          if (discount != null && index == discount.getIndex()) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Counts captions from the one under time onward, starting at 1, and is true when a learn
   * block's count equals that position. With captions [0,2000] and [2000,4000], the second holding
   * a learn block of count 2, time 1000 counts 1 then 2 and returns true; at 2500 the second
   * caption counts 1, so it returns false. The count runs on across lessons.
   */
  private boolean hasLearnStartAt(final long time) {
    boolean bStart = false;
    int nCount = 0;

    for(int j = 0; j < lessons.size(); j++) {
      ArrayList<CouponList.CouponDetail> coupons = lessons.get(j).getCoupons();
      for (int i = 0; i < coupons.size(); i++) {
        CouponList.CouponDetail caption = coupons.get(i);
        if (caption.getStart() <= time && time <= caption.getEnd()) {
          bStart = true;
        }
        if (bStart) {
          nCount++;
          CouponList.CouponDetail.Stock stock = caption.getStock();
          if (stock != null && nCount == stock.getCount()) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Returns the first learn block from the caption under time onward, or null when none follows.
   */
  private CouponList.CouponDetail.Stock findLearnStock(final long time) {
    boolean bStart = false;

    for(int j = 0; j < lessons.size(); j++) {
      ArrayList<CouponList.CouponDetail> coupons = lessons.get(j).getCoupons();
      for (int i = 0; i < coupons.size(); i++) {
        CouponList.CouponDetail caption = coupons.get(i);
        if (caption.getStart() <= time && time <= caption.getEnd()) {
          bStart = true;
        }
        if (bStart) {

          CouponList.CouponDetail.Stock stock = caption.getStock();
          if (stock != null) {
            return stock;
          }
        }
      }
    }
    return null;
  }

  /**
   * Converts a seek bar progress value into a playback position.
   */
  private long progressToPosition(final int progress) {
    // Scales progress by duration over the slider max: with max 1000 and duration 180000, progress
    // 250 gives 45000. An unknown duration gives 0.
    long durationMs = player == null ? C.TIME_UNSET : player.getDuration();
    return durationMs == C.TIME_UNSET ? 0 : (durationMs * progress) / progressSlider.getMax();
  }

  /**
   * Returns the pattern block of the first caption covering time; that caption alone decides, so
   * null means it has no pattern even if a later overlapping caption has one.
   */
  private CouponList.CouponDetail.Merchant getPatternAt(final long time) {
    AppLog.debug(TAG, "checkCaptionPattern lPlayTime = " + time);

    for(int j = 0; j < lessons.size(); j++) {
      ArrayList<CouponList.CouponDetail> coupons = lessons.get(j).getCoupons();
      for (int i = 0; i < coupons.size(); i++) {
        CouponList.CouponDetail caption = coupons.get(i);

        if (caption.getStart() <= time && time <= caption.getEnd()) {
          CouponList.CouponDetail.Merchant merchant = caption.getMerchant();
          if (merchant != null) {
            return merchant;
          }
          return null;
        }
      }
    }
    return null;
  }

  /**
   * Quiz counterpart of hasLearnStartAt: the quiz block's count must equal the 1-based position
   * counted from the caption under time.
   */
  private boolean hasQuizReadyAt(final long time) {
    boolean bStart = false;
    int nIndex = 0;

    for(int j = 0; j < lessons.size(); j++) {
      ArrayList<CouponList.CouponDetail> coupons = lessons.get(j).getCoupons();
      for (int i = 0; i < coupons.size(); i++) {
        CouponList.CouponDetail caption = coupons.get(i);

        if (caption.getStart() <= time && time <= caption.getEnd()) {
          bStart = true;
        }
        if (bStart) {
          nIndex++;
          CouponList.CouponDetail.Rules rules = caption.getRules();
          if (rules != null && nIndex == rules.getCount()) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Returns the first quiz block from the caption under time onward, or null.
   */
  private CouponList.CouponDetail.Rules getQuizAt(final long time) {
    AppLog.debug(TAG, "checkCaptionQuiz lPlayTime = " + time);

    boolean bStart = false;
    for(int j = 0; j < lessons.size(); j++) {
      ArrayList<CouponList.CouponDetail> coupons = lessons.get(j).getCoupons();
      for (int i = 0; i < coupons.size(); i++) {
        CouponList.CouponDetail caption = coupons.get(i);

        if (caption.getStart() <= time && time <= caption.getEnd()) {
          bStart = true;
        }
        if (bStart) {
          CouponList.CouponDetail.Rules rules = caption.getRules();
          if (rules != null) {
            return rules;
          }
        }
      }
    }
    return null;
  }

  /**
   * Speaking counterpart of hasLearnStartAt.
   */
  private boolean hasSpeakReadyAt(final long time) {
    boolean bStart = false;
    int nIndex = 0;

    for(int j = 0; j < lessons.size(); j++) {
      ArrayList<CouponList.CouponDetail> coupons = lessons.get(j).getCoupons();
      for (int i = 0; i < coupons.size(); i++) {
        CouponList.CouponDetail caption = coupons.get(i);

        if (caption.getStart() <= time && time <= caption.getEnd()) {
          bStart = true;
        }
        if (bStart) {
          nIndex++;
          CouponList.CouponDetail.Discount discount = caption.getDiscount();
          if (discount != null && nIndex == discount.getCount()) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Returns the first speaking block from the caption under time onward, or null.
   */
  private CouponList.CouponDetail.Discount getSpeakAt(final long time) {
    AppLog.debug(TAG, "checkCaptionSpeak lPlayTime = " + time);

    boolean bStart = false;
    for(int j = 0; j < lessons.size(); j++) {
      ArrayList<CouponList.CouponDetail> coupons = lessons.get(j).getCoupons();
      for (int i = 0; i < coupons.size(); i++) {
        CouponList.CouponDetail caption = coupons.get(i);

        if (caption.getStart() <= time && time <= caption.getEnd()) {
          bStart = true;
        }
        if (bStart) {
          CouponList.CouponDetail.Discount discount = caption.getDiscount();
          if (discount != null) {
            return discount;
          }
        }
      }
    }
    return null;
  }

  /**
   * True when any caption covers time; the subtitle tap and the four repeat controls do nothing in
   * the gaps between captions.
   */
  private boolean hasCaptionAt(final long time) {
    for(int j = 0; j < lessons.size(); j++) {
      ArrayList<CouponList.CouponDetail> coupons = lessons.get(j).getCoupons();
      for (int i = 0; i < coupons.size(); i++) {
        CouponList.CouponDetail caption = coupons.get(i);

        if (caption.getStart() <= time && time <= caption.getEnd()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns the voca block of the first caption covering time, or null, decided by that caption
   * alone as in getPatternAt.
   */
  private CouponList.CouponDetail.Category getVocaAt(final long time) {
    AppLog.debug(TAG, "checkCaptionVoca lPlayTime = " + time);

    for(int j = 0; j < lessons.size(); j++) {
      ArrayList<CouponList.CouponDetail> coupons = lessons.get(j).getCoupons();
      for (int i = 0; i < coupons.size(); i++) {
        CouponList.CouponDetail caption = coupons.get(i);

        if (caption.getStart() <= time && time <= caption.getEnd()) {
          CouponList.CouponDetail.Category category = caption.getCategory();
          if (category != null) {
            return category;
          }
          return null;
        }
      }
    }
    return null;
  }

  private int progressToBar(long position) {
    long durationMs = player == null ? C.TIME_UNSET : player.getDuration();
    // Inverse of progressToPosition: 45000 ms of 180000 with max 1000 gives 250. An unknown or zero
    // duration gives 0 rather than dividing by zero.
    return durationMs == C.TIME_UNSET || durationMs == 0 ? 0
        : (int) ((position * progressSlider.getMax()) / durationMs);
  }

  /**
   * Rounds to the nearest second by adding 500 ms, then prints H:MM:SS from an hour up and MM:SS
   * below. 3725600 gives 3726 s, printed 1:02:06; 65400 gives 01:05; an unknown time prints 00:00.
   */
  private String formatTime(long timeMs) {
    long totalSeconds = ((timeMs == C.TIME_UNSET ? 0 : timeMs) + 500) / 1000;
    long seconds = totalSeconds % 60;
    long minutes = (totalSeconds / 60) % 60;
    long hours = totalSeconds / 3600;
    // The Formatter appends to timeBuilder, so it is emptied first; the shared builder ties
    // formatting to one thread at a time.
    timeBuilder.setLength(0);

    if(hours > 0) {
      return timeFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
    } else {
      return timeFormatter.format("%02d:%02d", minutes, seconds).toString();
    }
  }

  /**
   * Fills the seek-bar background with one weighted view per stretch of time: a blank View for
   * each gap before a caption and a bar image for each caption, weighted in milliseconds. Captions
   * [1000,3000] and [3000,5000] give weights 1000, 2000 and 2000, since no gap precedes the
   * second; time after the last caption gets no view, so the bars span up to the last end.
   */
  public void setSeekBarBackground() {
    AppLog.debug(TAG, "setSeekBarBackground");

    seekBarBackground.removeAllViews();

    if (lessons != null) {
      ArrayList<CouponList.CouponDetail> coupons = lessons.get(0).getCoupons();

      lessons.get(0).getLastCaptionEnd();

      coupons.size();

      long lTime = 0;

      for(int j = 0; j < lessons.size(); j++) {
        ArrayList<CouponList.CouponDetail> coupons1 = lessons.get(j).getCoupons();
        for (int i = 0; i < coupons1.size(); i++) {
          CouponList.CouponDetail caption = coupons1.get(i);
          // lTime carries the previous caption's end across lessons; a caption starting exactly
          // there needs no gap view.
          if(lTime != caption.getStart()) {
            View grayView = new View(this);
            grayView.setId(i);
            LinearLayout.LayoutParams paramSub = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            paramSub.weight = caption.getStart()-lTime;
            grayView.setLayoutParams(paramSub);
            seekBarBackground.addView(grayView);
          }
          ImageView barView = new ImageView(this);
          barView.setId(i);
          barView.setBackgroundResource(R.drawable.watch_timelab_bar);
          LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
          param.weight = caption.getEnd()-caption.getStart();
          barView.setLayoutParams(param);
          seekBarBackground.addView(barView);
          lTime = caption.getEnd();
        }
      }
    }
  }

  /**
   * Hides the quiz solution layer when the solution fragment reports back.
   */
  @Override
  public void OnFragmentQuestionSolve(View view) {
    AppLog.debug(TAG, "OnFragmentQuestionSolve");
    quizSolveLayout.setVisibility(View.GONE);
  }

  /**
   * Reacts only to the exit button: hides the pattern layers, shows the play image with the play
   * icon and swaps in an empty fragment. Playback stays paused, as the subtitle tap left it.
   */
  @Override
  public void OnPatternExit(View view) {
    AppLog.debug(TAG, "OnPatternExit");
    if(view.getId() == R.id.image_volume_exit) {
      patternWindows.setVisibility(View.GONE);
      touchWindows.setVisibility(View.GONE);
      speakTopTouch.setVisibility(View.GONE);
      speakBottomTouch.setVisibility(View.GONE);
      playImage.setImageResource(R.drawable.watch_play_button);
      playImage.setVisibility(View.VISIBLE);

      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.replace(R.id.fragment_pattern_windows, EmptyPatternFragment.newInstance(), "FragmentPatternEmpty");
      transaction.commit();
    }
  }

  /**
   * For a single lesson, returns the index of the first caption whose end is at or after time, or
   * the last index when time is past every caption; ends 2000, 4000 and 6000 give 1 for time 3000
   * and 2 for 7000. With no lessons or no captions the result is 0.
   */
  public long findCaptionIndex(long time) {
    long captionIndex = 0;

    if(lessons != null) {
      lessons.get(0).getCoupons();

      for(int j = 0; j < lessons.size(); j++) {
        ArrayList<CouponList.CouponDetail> coupons1 = lessons.get(j).getCoupons();
        for (int i = 0; i < coupons1.size(); i++) {
          CouponList.CouponDetail caption = coupons1.get(i);

          captionIndex = i;
          if(time <= caption.getEnd()) {
            break;
          }
        }
      }
    }
    return captionIndex;
  }

  // PlayerHost implementation

  @Override
  public Activity getActivity() {
    // Gives the player controller this activity.
    return this;
  }

  @Override
  public void onVideoSizeChanged(VideoSize videoSize) {

  }

  // StartFragment.PlayListener implementation

  @Override
  public void onPlay(View view, int nPlayMode) {
    // Resumes practice for the given content type: shows its PlayFragment, sets its stage to PLAY,
    // blanks the subtitles and toggles playback. The start screen and the answer callbacks reach
    // it while paused, so the toggle resumes. An unknown type only logs.
    if(nPlayMode == ContentType.LEARN.getValue()) {
      touchWindows.setVisibility(View.GONE);
      speakTopTouch.setVisibility(View.GONE);
      speakBottomTouch.setVisibility(View.GONE);
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.replace(R.id.fragment_place, PlayFragment.newInstance(ContentType.LEARN.getValue()), "LearnPlay");
      transaction.commit();
      learnState = LearnState.LEARN_PLAY;
    }
    else if(nPlayMode == ContentType.QUIZ.getValue()) {
      touchWindows.setVisibility(View.GONE);
      speakTopTouch.setVisibility(View.GONE);
      speakBottomTouch.setVisibility(View.GONE);

      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.replace(R.id.fragment_place, PlayFragment.newInstance(ContentType.QUIZ.getValue()), "QuizPlay");
      transaction.commit();
      quizState = QuizState.QUIZ_PLAY;
    }
    else if(nPlayMode == ContentType.SPEAK.getValue()) {
      touchWindows.setVisibility(View.GONE);
      speakTopTouch.setVisibility(View.GONE);
      speakBottomTouch.setVisibility(View.GONE);

      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.replace(R.id.fragment_place, PlayFragment.newInstance(ContentType.SPEAK.getValue()), "SpeakPlay");
      transaction.commit();
      speakState = SpeakState.SPEAK_PLAY;
    }
    else {
      AppLog.debug(TAG, "playMode = " + playMode);
      return;
    }
    subtitleEng.setText(" ");
    subtitleKor.setText(" ");


    player.setPlayWhenReady(!player.isPlaying());
    updatePlayPauseButton();

    AppLog.debug(TAG, "playMode = " + playMode);
  }

  // LearnResultFragment.LearnResultListener implementation
  @Override
  public void onResultSelected(View view, int nPlayMode, int nReviewed) {
    // Handles the result screens' buttons for learn, quiz, speak and lecture: review replays the
    // same lesson from 0 in its watch mode, complete ends with action 2002, and next moves on to
    // the next lecture or ends. An unknown content type returns without acting.
    Intent returnIntent;
    AppLog.debug(TAG, "OnFragmentResult nPlayMode = " + nPlayMode  + " : " + nReviewed);

    // repeat review
    if (view.getId() == R.id.repeat_review_button) {
      if (nPlayMode == ContentType.LEARN.getValue()) {
        resetPlayData();
        playMode = PlayMode.PLAY_LEARN_WATCH;
        showEngSubtitle = true;
        showKorSubtitle = true;
        updateSubtitleButton();
        // Playing from 0 in the watch mode means the practice stage starts again when playback
        // ends.
        player.setPlayWhenReady(true);
        player.seekTo(0);
        updatePlayPauseButton();

      }
      else if (nPlayMode == ContentType.QUIZ.getValue()) {
        resetPlayData();
        playMode = PlayMode.PLAY_QUIZ_WATCH;
        player.setPlayWhenReady(true);
        player.seekTo(0);
        updatePlayPauseButton();

        showEngSubtitle = true;
        showKorSubtitle = true;
        updateSubtitleButton();
      }
      else if (nPlayMode == ContentType.SPEAK.getValue()) {
        resetPlayData();
        playMode = PlayMode.PLAY_SPEAK_WATCH;
        engButton.setImageResource(R.drawable.subtitle_eng_on);
        korButton.setImageResource(R.drawable.subtitle_kor_on);
        player.setPlayWhenReady(true);
        player.seekTo(0);
        updatePlayPauseButton();

      }
      else if (nPlayMode == ContentType.KOREA.getValue()) {
        resetPlayData();
        playMode = PlayMode.PLAY_KOREA_WATCH;
        engButton.setImageResource(R.drawable.subtitle_eng_on);
        korButton.setImageResource(R.drawable.subtitle_kor_on);
        player.setPlayWhenReady(true);
        player.seekTo(0);
        updatePlayPauseButton();

      }
      else {
        return;
      }

      touchWindows.setVisibility(View.GONE);
      speakTopTouch.setVisibility(View.GONE);
      speakBottomTouch.setVisibility(View.GONE);
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      // An empty fragment clears the stage area before the replay.
      transaction.replace(R.id.fragment_place, EmptyFragment.newInstance(), "QuizStart");
      transaction.commit();
    }
    // repeat complete
    else if (view.getId() == R.id.repeat_complete_button) {

      if (nPlayMode == ContentType.LEARN.getValue()) {

        returnIntent = new Intent();
        returnIntent.putExtra("action", 2002);
      }
      else if (nPlayMode == ContentType.QUIZ.getValue()) {

        returnIntent = new Intent();
        returnIntent.putExtra("action", 2002);
      }
      else if (nPlayMode == ContentType.SPEAK.getValue()) {

        returnIntent = new Intent();
        returnIntent.putExtra("action", 2002);
      }
      else if (nPlayMode == ContentType.KOREA.getValue()) {

        returnIntent = new Intent();
        returnIntent.putExtra("action", 2002);
      }
      else {
        return;
      }
      setResult(RESULT_OK, returnIntent);
      finish();
    }
    // repeat next
    else if (view.getId() == R.id.repeat_next_button) {

      if (nPlayMode == ContentType.LEARN.getValue()) {

        resetPlayData();
        showEngSubtitle = true;
        showKorSubtitle = true;
        updateSubtitleButton();

        touchWindows.setVisibility(View.GONE);
        speakTopTouch.setVisibility(View.GONE);
        speakBottomTouch.setVisibility(View.GONE);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_place, EmptyFragment.newInstance(), "FragmentEmpty");
        transaction.commit();

        // Without a next lecture the activity ends with action 2002. Otherwise lecnoPosition
        // advances and the next lesson loads while it stays below lecnoTotal; with lecnoTotal 3,
        // position 1 becomes 2 and loads, while position 2 becomes 3 and ends with action 2001.
        if (nextLecno == null) {
          returnIntent = new Intent();
          returnIntent.putExtra("action", 2002);
          setResult(RESULT_OK, returnIntent);
          finish();
        } else {

          if(nextLecno.length() <= 0) {
            returnIntent = new Intent();
            returnIntent.putExtra("action", 2002);
            setResult(RESULT_OK, returnIntent);
            finish();
          } else {
            AppLog.debug(TAG, "lecnoTotal = " + lecnoTotal + ", nLecnoPosition : " + lecnoPosition);
            lecnoPosition++;
            if(lecnoPosition < lecnoTotal) {
              loadNextLesson();
            } else {
              returnIntent = new Intent();
              returnIntent.putExtra("action", 2001);
              setResult(RESULT_OK, returnIntent);
              finish();
            }
          }
        }
      }
      else if (nPlayMode == ContentType.QUIZ.getValue()) {

        resetPlayData();
        showEngSubtitle = true;
        showKorSubtitle = true;
        updateSubtitleButton();

        touchWindows.setVisibility(View.GONE);
        speakTopTouch.setVisibility(View.GONE);
        speakBottomTouch.setVisibility(View.GONE);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_place, EmptyFragment.newInstance(), "FragmentEmpty");
        transaction.commit();

        if (nextLecno == null) {
          returnIntent = new Intent();
          returnIntent.putExtra("action", 2002);
          setResult(RESULT_OK, returnIntent);
          finish();
        } else {

          if(nextLecno.length() <= 0) {
            returnIntent = new Intent();
            returnIntent.putExtra("action", 2002);
            setResult(RESULT_OK, returnIntent);
            finish();
          } else {
            AppLog.debug(TAG, "lecnoTotal = " + lecnoTotal + ", nLecnoPosition : " + lecnoPosition);
            lecnoPosition++;
            if(lecnoPosition < lecnoTotal) {
              loadNextLesson();
            } else {
              returnIntent = new Intent();
              returnIntent.putExtra("action", 2001);
              setResult(RESULT_OK, returnIntent);
              finish();
            }
          }
        }
      }
      else if (nPlayMode == ContentType.SPEAK.getValue()) {

        resetPlayData();
        showEngSubtitle = true;
        showKorSubtitle = true;
        updateSubtitleButton();

        touchWindows.setVisibility(View.GONE);
        speakTopTouch.setVisibility(View.GONE);
        speakBottomTouch.setVisibility(View.GONE);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_place, EmptyFragment.newInstance(), "FragmentEmpty");
        transaction.commit();

        if (nextLecno == null) {
          returnIntent = new Intent();
          returnIntent.putExtra("action", 2002);
          setResult(RESULT_OK, returnIntent);
          finish();
        } else {

          // Same decision as the learn branch with the test inverted: a non-empty nextLecno loads
          // or ends with 2001, an empty one ends with 2002.
          if(nextLecno.length() > 0) {
            AppLog.debug(TAG, "lecnoTotal = " + lecnoTotal + ", nLecnoPosition : " + lecnoPosition);
            lecnoPosition++;
            if(lecnoPosition < lecnoTotal) {
              loadNextLesson();
            } else {
              returnIntent = new Intent();
              returnIntent.putExtra("action", 2001);
              setResult(RESULT_OK, returnIntent);
              finish();
            }
          } else {
            returnIntent = new Intent();
            returnIntent.putExtra("action", 2002);
            setResult(RESULT_OK, returnIntent);
            finish();
          }
        }
      }
      else if (nPlayMode == ContentType.KOREA.getValue()) {

        resetPlayData();
        showEngSubtitle = true;
        showKorSubtitle = true;
        updateSubtitleButton();

        touchWindows.setVisibility(View.GONE);
        speakTopTouch.setVisibility(View.GONE);
        speakBottomTouch.setVisibility(View.GONE);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_place, EmptyFragment.newInstance(), "FragmentEmpty");
        transaction.commit();

        if (nextLecno == null) {
          returnIntent = new Intent();
          returnIntent.putExtra("action", 2002);
          setResult(RESULT_OK, returnIntent);
          finish();
        } else {
          if(nextLecno.length() > 0) {
            AppLog.debug(TAG, "lecnoTotal = " + lecnoTotal + ", nLecnoPosition : " + lecnoPosition);
            lecnoPosition++;
            if(lecnoPosition < lecnoTotal) {
              loadNextLesson();
            } else {
              returnIntent = new Intent();
              returnIntent.putExtra("action", 2001);
              setResult(RESULT_OK, returnIntent);
              finish();
            }
          } else {
            returnIntent = new Intent();
            returnIntent.putExtra("action", 2002);
            setResult(RESULT_OK, returnIntent);
            finish();
          }
        }
      }
    }
  }

  // SpeechPracticeFragment.AssessmentListener implementation
  @Override
  public void onAssessmentReady(View view, int nPlayMode, PlayerState result) {
    // The speech fragment has an assessment ready: the feedback overlay opens on top with the
    // retry count, previous score, lecno and new result.
    AppLog.debug(TAG, "OnFragmentSpeakReconition = " + result.getIndex() + " : " + result.getRetryCount());

    speakState = SpeakState.SPEAK_FEEDBACK;

    speakFeedbackLayout.setVisibility(View.VISIBLE);
    AppLog.debug(TAG, "strLecno = " + lecno);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    // speakResult holds the previous attempt's result, or the reset placeholder on the first try.
    // Its total score is passed as the previous score.
    transaction.replace(R.id.fragment_speak_feedback_window, SpeakFeedbackFragment.newInstance(speakRetryCount, speakResult.getScore(), lecno, result), "SpeakFeedback");
    transaction.commit();

  }

  // SpeakFeedbackFragment.OnFeedbackListener implementation
  @Override
  public void onFeedbackAction(View view, int index, PlayerState result) {
    // Feedback buttons. Retry seeks back to lastCaptionMs, keeps this result as the previous one
    // and waits for the block again in the retry stage; it does nothing when no speaking block is
    // counted ahead of lastCaptionMs. Next stores the result and either shows the final result or
    // resumes.
    AppLog.debug(TAG, "OnFragmentSpeakFeedback");
    // retry
    if (view.getId() == R.id.retry_button) {

      speakFeedbackLayout.setVisibility(View.GONE);
      updateSubtitleButton();

      if(hasSpeakReadyAt(lastCaptionMs)) {
        speakState = SpeakState.SPEAK_PLAY_READY_RETRY;
        currentSpeak = getSpeakAt(lastCaptionMs);
        speakResult = result;
        speakRetryCount++;

        player.seekTo(Math.max(lastCaptionMs, 0));
        player.setPlayWhenReady(true);
        updatePlayPauseButton();
        touchWindows.setVisibility(View.GONE);
        speakTopTouch.setVisibility(View.GONE);
        speakBottomTouch.setVisibility(View.GONE);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_place, PlayReadyFragment.newInstance(ContentType.SPEAK.getValue()), "SpeakReconition");
        transaction.commit();
      }
    }
    // complete
    else if (view.getId() == R.id.speak_next_button) {

      // Marking the current position as the last transition stops the ready check from firing
      // again at the caption just answered.
      long durationMs = player == null ? 0 : player.getDuration();
      long bufferedPosition = player == null ? 0 : player.getBufferedPosition();
      lastSeekMs = bufferedPosition;

      speakFeedbackLayout.setVisibility(View.GONE);
      speakTopTouch.setVisibility(View.GONE);
      speakBottomTouch.setVisibility(View.GONE);
      updateSubtitleButton();

      // The index reported by the fragment must be below the speaking-block count used to size
      // speakResults.
      speakResults.set(index, result);

      int nCount = countSpeakCaptions();
      int nIndex = currentSpeak == null ? 0 : currentSpeak.getIndex();

      // The result opens here only for the last block with the play head at the very end;
      // otherwise playback resumes and the end of the media in PLAY_SPEAK_REPEAT opens it. With 3
      // blocks, index 2 at a buffered position equal to the duration opens it.
      if (nIndex == nCount-1 && bufferedPosition == durationMs) {
        showSpeakResult(playMode);
      } else {
        onPlay(view, ContentType.SPEAK.getValue());
      }
      AppLog.debug(TAG, "playMode = " + playMode);

    }
  }

  // QuizQuestionFragment.QuizAnswerListener implementation
  @Override
  public void onNavigate(View view, int nPlayMode, int index, boolean bAnswer, String result) {
    // Question buttons for learn and quiz: retry rewinds to lastCaptionMs into the retry stage,
    // the solution button opens the quiz explanation, and next records 1 for a correct answer or 0
    // otherwise, then shows the result or resumes. Submit returns without acting.
    AppLog.debug(TAG, "OnFragmentQuestion nPlayMode = " + nPlayMode + " : " + index + "  : " + bAnswer);

    // retry
    if (view.getId() == R.id.retry_button) {
      if (nPlayMode == ContentType.LEARN.getValue()) {
        // Retry needs a learn block counted ahead of lastCaptionMs; otherwise the tap does
        // nothing.
        if(hasLearnStartAt(lastCaptionMs)) {
          learnState = LearnState.LEARN_PLAY_READY_RETRY;
          currentLearn = findLearnStock(lastCaptionMs);
          learnRetryCount++;

          player.seekTo(Math.max(lastCaptionMs, 0));
          player.setPlayWhenReady(true);
          updatePlayPauseButton();
          touchWindows.setVisibility(View.GONE);
          speakTopTouch.setVisibility(View.GONE);
          speakBottomTouch.setVisibility(View.GONE);

          FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
          transaction.replace(R.id.fragment_place, PlayReadyFragment.newInstance(ContentType.LEARN.getValue()), "LearnQuestion");
          transaction.commit();
        }
      }
      else if(nPlayMode == ContentType.QUIZ.getValue()) {
        if(hasQuizReadyAt(lastCaptionMs)) {
          quizState = QuizState.QUIZ_PLAY_READY_RETRY;
          currentQuiz = getQuizAt(lastCaptionMs);
          AppLog.debug(TAG, "bCaptionQuiz = " + currentQuiz.getIndex());
          player.seekTo(Math.max(lastCaptionMs, 0));
          player.setPlayWhenReady(true);
          updatePlayPauseButton();
          touchWindows.setVisibility(View.GONE);
          speakTopTouch.setVisibility(View.GONE);
          speakBottomTouch.setVisibility(View.GONE);

          FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
          transaction.replace(R.id.fragment_place, PlayReadyFragment.newInstance(ContentType.QUIZ.getValue()), "QuizPlayReady");
          transaction.commit();
        }
      }
    }
    // submit
    else if (view.getId() == R.id.submit_button) {
      return;
    }
    // quiz solve
    else if (view.getId() == R.id.quiz_solution_button) {

      // The solution fragment receives the result text from the question fragment; learn questions
      // have no solution view.
      if (nPlayMode == ContentType.QUIZ.getValue()) {
        quizSolveLayout.setVisibility(View.VISIBLE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_problem_solve_place, QuestionSolveFragment.newInstance(result), "QuestionSolve");
        transaction.commit();
      }
    }
    // next
    else if (view.getId() == R.id.next_button) {
      if (nPlayMode == ContentType.LEARN.getValue()) {

        long durationMs = player == null ? 0 : player.getDuration();
        long bufferedPosition = player == null ? 0 : player.getBufferedPosition();
        lastSeekMs = bufferedPosition;

        String dLearnResult = "0";
        if(bAnswer)
          dLearnResult = "1";
        learnResults.set(index, dLearnResult);

        int nCount = countLearnCaptions();
        int nIndex = currentLearn == null ? 0 : currentLearn.getIndex();
        // Same end test as the speaking next button: last learn index and play head at the
        // duration.
        if (nIndex == nCount-1 && bufferedPosition == durationMs) {
          showLearnResult(playMode);
        } else {
          onPlay(view, ContentType.LEARN.getValue());
        }
      }
      else if (nPlayMode == ContentType.QUIZ.getValue()) {

        long durationMs = player == null ? 0 : player.getDuration();
        long bufferedPosition = player == null ? 0 : player.getBufferedPosition();
        lastSeekMs = bufferedPosition;

        String dLearnResult = "0";
        if(bAnswer)
          dLearnResult = "1";
        quizResults.set(index, dLearnResult);

        int nCount = countQuizCaptions();
        int nIndex = currentQuiz == null ? 0 : currentQuiz.getIndex();

        if (nIndex == nCount-1 && bufferedPosition == durationMs) {
          showQuizResult(playMode);
        } else {
          onPlay(view, ContentType.QUIZ.getValue());
        }
      }
    }
  }

  /**
   * onLoadingChanged
   */
  @Override
  public void onIsLoadingChanged(boolean isLoading) {
    // Only logs.
    AppLog.debug(TAG,"onLoadingChanged isLoading = " + isLoading);
  }

  /**
   * onPlayerStateChanged
   */
  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    // Hides the play image once ready. On STATE_ENDED while playWhenReady is set, a watch mode
    // starts its practice and a practice or lecture mode shows its result; an end reached while
    // paused changes nothing. Every call then refreshes the play button and restarts the tick
    // chain.
    AppLog.debug(TAG,"onPlayerStateChanged playWhenReady = " + playWhenReady + " : " + playbackState);

    if(playbackState == Player.STATE_IDLE || playbackState == Player.STATE_BUFFERING) {
      // idle or buffering: nothing to update here
    } else if(playbackState == Player.STATE_READY) {
      playImage.setVisibility(View.GONE);
    } else if(playbackState == Player.STATE_ENDED) {
      AppLog.debug(TAG, "onPlayerStateChanged STATE_ENDED = " + playWhenReady + " : " + playbackState);
      AppLog.debug(TAG, "playMode = " + playMode);
      if(playWhenReady) {
        if(playMode == PlayMode.PLAY_LEARN_WATCH) {
          startPlayMode(ContentType.LEARN);
        }
        else if(playMode == PlayMode.PLAY_LEARN_LEARN) {
          showLearnResult(playMode);
        }
        else if(playMode == PlayMode.PLAY_QUIZ_WATCH) {
          startPlayMode(ContentType.QUIZ);
        }
        else if(playMode == PlayMode.PLAY_QUIZ_QUIZ) {
          showQuizResult(playMode);
        }
        else if(playMode == PlayMode.PLAY_SPEAK_WATCH) {
          startPlayMode(ContentType.SPEAK);
        }
        else if(playMode == PlayMode.PLAY_SPEAK_REPEAT) {
          showSpeakResult(playMode);
        }
        else if(playMode == PlayMode.PLAY_KOREA_WATCH) {
          showLectureResult(playMode);
        }
      }
    }
    onPlayerPrepared();
    updateProgress();
  }

  @Override
  public void onVisibilityChange(int visibility) {
  }

  @Override
  public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
    AppLog.debug(TAG,"onPositionDiscontinuity");
  }

  @Override
  public void onTimelineChanged(Timeline timeline, int reason) {
    AppLog.debug(TAG,"onTimelineChanged");
  }

  @Override
  public void onTracksChanged(Tracks tracks) {
  }

  @Override
  public void onRenderedFirstFrame() {

  }

  /**
   * onPlayerError
   */
  @Override
  public void onPlayerError(PlaybackException error) {
    // The error is cast to ExoPlaybackException to read its type and renderer cause.
    ExoPlaybackException e = (ExoPlaybackException) error;

    AppLog.debug(TAG,"onPlayerError e.type = " + e.type);
    String errorString = null;
    // Only an error whose type is 1 and whose cause is that decoder exception type gets a message;
    // every other error is only logged.
    if (e.type == ExoPlaybackException.TYPE_RENDERER) {
      Exception cause = e.getRendererException();
      if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
        // Special case for decoder initialization failures.
        MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
            (MediaCodecRenderer.DecoderInitializationException) cause;
        // Without codecInfo no decoder could be set up: the message names a query failure, a
        // missing secure decoder or a missing decoder for the MIME type; with codecInfo it names
        // the decoder that failed to start.
        if (decoderInitializationException.codecInfo == null) {
          if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
            errorString = getString(R.string.error_querying_decoders);
          } else if (decoderInitializationException.secureDecoderRequired) {
            errorString = getString(R.string.error_no_secure_decoder,
                decoderInitializationException.mimeType);
          } else {
            errorString = getString(R.string.error_no_decoder,
                decoderInitializationException.mimeType);
          }
        } else {
          errorString = getString(R.string.error_instantiating_decoder,
              decoderInitializationException.codecInfo.name);
        }
      }
    }
    if (errorString != null) {
      showToast(errorString);
    }
    // The play button is brought back in line with the play state after an error.
    onPlayerPrepared();
    showControls();
  }

  /**
   * Starts a practice stage: pauses, rewinds to 0, shows both subtitle lines, raises touchWindows,
   * fills that type's results with one placeholder per block and shows its start screen. Playback
   * resumes when the start screen calls onPlay.
   */
  public void startPlayMode(ContentType contentType) {
    AppLog.debug(TAG, "watchStart");
    watchModeButton.setVisibility(View.GONE);

    player.setPlayWhenReady(false);
    player.seekTo(0);
    updatePlayPauseButton();

    showEngSubtitle = true;
    showKorSubtitle = true;
    updateSubtitleButton();
    touchWindows.setVisibility(View.VISIBLE);
    setCaptionTimes();

    if(contentType == ContentType.LEARN) {
      int nCount = countLearnCaptions();
      learnResults.clear();

      // A fresh list of nCount "0" entries, so onNavigate's set(index) finds a slot for each
      // block.
      learnResults = new ArrayList<String>(nCount);
      for(int i = 0; i < nCount; i++) {
        learnResults.add("0");
      }
      playMode = PlayMode.PLAY_LEARN_LEARN;
      learnState = LearnState.LEARN_START;
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.replace(R.id.fragment_place, StartFragment.newInstance(ContentType.LEARN.getValue()), "LearnStart");
      transaction.commit();
    }
    else if(contentType == ContentType.QUIZ) {
      int nCount = countQuizCaptions();
      quizResults.clear();

      quizResults = new ArrayList<String>(nCount);
      for(int i = 0; i < nCount; i++) {
        quizResults.add("0");
      }
      playMode = PlayMode.PLAY_QUIZ_QUIZ;
      quizState = QuizState.QUIZ_START;
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.replace(R.id.fragment_place, StartFragment.newInstance(ContentType.QUIZ.getValue()), "QuizStart");
      transaction.commit();
    }
    else if(contentType == ContentType.SPEAK) {
      int nCount = countSpeakCaptions();
      speakResults.clear();

      // Each speaking slot starts as a zero-scored result with its own index and grade D.
      speakResults = new ArrayList<PlayerState>(nCount);
      for(int i = 0; i < nCount; i++) {
        PlayerState status = new PlayerState();
        status.setIndex(i);
        status.setRetryCount(0);
        status.setAccent(0);
        status.setAccuracy(0);
        status.setIntonation(0);
        status.setPronunciation(0);
        status.setScore(0);
        status.setSpeed(0);
        status.setScoreData("D");

        speakResults.add(status);
      }
      playMode = PlayMode.PLAY_SPEAK_REPEAT;
      speakState = SpeakState.SPEAK_START;
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      transaction.replace(R.id.fragment_place, StartFragment.newInstance(ContentType.SPEAK.getValue()), "SpeakStart");
      transaction.commit();
    }
    AppLog.debug(TAG, "playMode = " + playMode);
  }

  /**
   * Skip button. In a watch mode it clears practice state and starts the practice stage at once;
   * in a practice or lecture mode it pauses and offers the skip dialog, whose continue button ends
   * the lesson. PLAY_NONE does nothing.
   */
  public void changePlayModeUI(final PlayMode playModeUi) {
    AppLog.debug(TAG, "changePlayModeUI playModeUI = " + playModeUi);
    if(playModeUi == PlayMode.PLAY_LEARN_WATCH) {
      resetPlayState();
      startPlayMode(ContentType.LEARN);
    }
    else if(playModeUi == PlayMode.PLAY_QUIZ_WATCH) {
      resetPlayState();
      startPlayMode(ContentType.QUIZ);
    }
    else if(playModeUi == PlayMode.PLAY_SPEAK_WATCH) {
      resetPlayState();
      startPlayMode(ContentType.SPEAK);
    }
    else if(playModeUi == PlayMode.PLAY_KOREA_WATCH) {
      if(player == null) {
        return;
      }
      player.setPlayWhenReady(false);
      updatePlayPauseButton();
      resultDialog = new StudySkipDialog(WatchModeActivity.this, resultDismissListener, resultContinueListener);
      resultDialog.show();
    }
    else if(playModeUi == PlayMode.PLAY_LEARN_LEARN) {
      if(player == null) {
        return;
      }
      player.setPlayWhenReady(false);
      updatePlayPauseButton();
      resultDialog = new StudySkipDialog(WatchModeActivity.this, resultDismissListener, resultContinueListener);
      resultDialog.show();
    }
    else if(playModeUi == PlayMode.PLAY_QUIZ_QUIZ) {
      if(player == null) {
        return;
      }
      player.setPlayWhenReady(false);
      updatePlayPauseButton();
      resultDialog = new StudySkipDialog(WatchModeActivity.this, resultDismissListener, resultContinueListener);
      resultDialog.show();
    }
    else if(playModeUi == PlayMode.PLAY_SPEAK_REPEAT) {
      if(player == null) {
        return;
      }
      player.setPlayWhenReady(false);
      updatePlayPauseButton();
      resultDialog = new StudySkipDialog(WatchModeActivity.this, resultDismissListener, resultContinueListener);
      resultDialog.show();
    }
  }

  /**
   * Long toast on the application context.
   */
  public void showToast(String message) {
    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
  }

  /**
   * Connects the on-screen PlayerView to the player the controller created.
   */
  @Override
  public void onPlayerCreated() {
    playerView.setPlayer(player.getPlayer());
  }

  /**
   * Also called from onPlayerStateChanged and onPlayerError to keep the play button in step.
   */
  @Override
  public void onPlayerPrepared() {
    AppLog.debug(TAG, "updateButtonVisibilities");
    if(player == null) {
      return;
    }
    updatePlayPauseButton();
  }

  /**
   * Shows the lecture result over the video with touches blocked.
   */
  public void showLectureResult(PlayMode playModeUi) {
    AppLog.debug(TAG, "onLectureResult playModeUI = " + playModeUi);

    resultLayout.setVisibility(View.VISIBLE);
    touchWindows.setVisibility(View.VISIBLE);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.fragment_result_place, LectureResultFragment.newInstance(titleVideo), "FragmentLectureResult");
    transaction.commit();
  }

  /**
   * Shows the learn result with the per-block list of 0 and 1 entries.
   */
  public void showLearnResult(PlayMode playModeUi) {
    AppLog.debug(TAG, "onLearnResult playModeUI = " + playModeUi);

    resultLayout.setVisibility(View.VISIBLE);
    touchWindows.setVisibility(View.VISIBLE);
    for(int i = 0; i < learnResults.size(); i++) {
      AppLog.debug(TAG, "mLearnResult nIndex = " + i + " : " + learnResults.get(i));
    }
    AppLog.debug(TAG, "strLecno = " + lecno);

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.fragment_result_place, LearnResultFragment.newInstance(titleVideo, learnResults, lecno), "LearnResult");
    transaction.commit();
  }

  /**
   * Posts the lesson score as a form body of lecno and a JSON data field, then ends the activity
   * through finishWithNext in onPostExecute whatever the reply. Without a network the no-network
   * dialog shows instead and nothing is posted.
   */
  public void submitLessonScore(final int nScore) {
    AppLog.debug(TAG, "setCheckClear nScore = " + nScore);

    if(!NetworkUtil.isConnected(this)) {
      networkDialog = new WirelessDialog(this, dialogRetryListener, dialogExitListener);
      networkDialog.show();
    } else {
      checkTask = new BackgroundTask(this);
      checkTask.setListener(new BackgroundTask.BackgroundTaskListener() {

        @Override
        public void onPreExecute(BackgroundTask task) {
          AppLog.debug(TAG, "Quiz setCheckClear onAsyncTaskPreExecute");
        }

        @Override
        public void doInBackground(BackgroundTask task) {
          AppLog.debug(TAG, "Quiz setCheckClear onAsyncTaskDoInBackground");

          try {
            URL url = new URL(AppConfig.serverUrl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");

            conn.setDoInput(true);
            conn.setDoOutput(true);

            String uId = AppPrefs.getToken();
            // The score goes in as a quoted string, so score 0 gives "score":"0".
            String data = String.format("{\"token\":\"%s\", \"score\":\"%d\"}", uId, nScore);

            // With no stored token nothing is sent, yet onPostExecute still finishes the activity.
            if (uId != null) {
              // Form-encoded body: each name and value URL-encoded as UTF-8 and joined as
              // lecno=...&data=...
              String postData = URLEncoder.encode("lecno", "UTF-8") + "=" + URLEncoder.encode(lecno, "UTF-8") + "&" +
                  URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(data, "UTF-8");
              OutputStream os = conn.getOutputStream();
              //BufferedWriter 생성자에 OutputStreamWriter 객체로 인코딩 설정하여 생성
              BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
              writer.write(postData);
              writer.flush();
              writer.close();

              InputStream is = conn.getInputStream();
              BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
              String line = null;
              String result = "";
              while ((line = reader.readLine()) != null) {
                result = result + line;
              }
              AppLog.debug(TAG, "setCheckClear response = " + result);

              try {
                // The reply is parsed only when it contains the word result; a JSON error is
                // printed and the task carries on.
                if (result.indexOf("result") > -1) {
                  JSONObject obj = new JSONObject(result.toString());
                  obj.getString("result").equalsIgnoreCase("ok");
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }

              reader.close();
              is.close();
              conn.disconnect();
              os.close();
            }
          } catch (MalformedURLException e) {
            e.printStackTrace();
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onProgressUpdate(BackgroundTask task) {
          AppLog.debug(TAG, "Quiz setCheckClear onAsyncTaskProgressUpdate");
        }

        @Override
        public void onPostExecute(BackgroundTask task) {
          AppLog.debug(TAG, "Quiz setCheckClear onAsyncTaskPostExecute");
          finishWithNext();
        }
      });
      checkTask.execute();
    }
  }

  /**
   * Shows the quiz result with the per-block list of 0 and 1 entries.
   */
  public void showQuizResult(PlayMode playModeUi) {
    AppLog.debug(TAG, "onQuizResult playModeUI = " + playModeUi);

    resultLayout.setVisibility(View.VISIBLE);
    touchWindows.setVisibility(View.VISIBLE);
    for(int i = 0; i < quizResults.size(); i++) {
      AppLog.debug(TAG, "mQuizResult nIndex = " + i + " : " + quizResults.get(i));
    }
    AppLog.debug(TAG, "strLecno = " + lecno);

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.fragment_result_place, QuizResultFragment.newInstance(titleVideo, quizResults, lecno), "QuestionResult");
    transaction.commit();
  }

  /**
   * Marks the speak stage finished and shows the speaking results.
   */
  public void showSpeakResult(PlayMode playModeUi) {
    AppLog.debug(TAG, "onSpeakResult playModeUI = " + playModeUi);

    speakState = SpeakState.SPEAK_RESULT;
    resultLayout.setVisibility(View.VISIBLE);
    touchWindows.setVisibility(View.VISIBLE);
    AppLog.debug(TAG, "strLecno = " + lecno);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.fragment_result_place, SpeakResultFragment.newInstance(titleVideo, speakResults, lecno), "SpeakResult");
    transaction.commit();
  }

  /**
   * Dispatches taps on the video area, play image, skip, subtitles, language buttons and the five
   * player controls by view id. Subtitle taps and the four repeat controls do nothing in the
   * lecture mode.
   */
  @Override
  public void onClick(View v) {
    long position;
    long durationMs;
    long bufferedPosition;

    switch (v.getId()) {
      // Tapping the video or the centre image toggles playback.
      case R.id.frame_video_touch:
        AppLog.debug(TAG, "frame_video_touch");
        if(player == null) {
          return;
        }
        player.setPlayWhenReady(!player.isPlaying());
        updatePlayPauseButton();
        break;
      case R.id.watch_play_image:
        AppLog.debug(TAG, "watch_play_image");
        if(player == null) {
          return;
        }
        player.setPlayWhenReady(!player.isPlaying());
        updatePlayPauseButton();
        break;
      case R.id.watch_skip_image:
        if(player != null) {
          AppLog.debug(TAG, "watch_skip_image");
          changePlayModeUI(playMode);
        }
        break;
      // A subtitle tap on a caption that has voca or pattern text pauses playback and opens the
      // pattern window for the caption under the play head.
      case R.id.text_subtitle_eng:
      case R.id.text_subtitle_kor:
        if(playMode != PlayMode.PLAY_KOREA_WATCH) {
          if(player == null) {
            return;
          }
          bufferedPosition = player == null ? 0 : player.getBufferedPosition();
          if(!hasCaptionAt(bufferedPosition)) {
            return;
          }
          CouponList.CouponDetail.Category category = getVocaAt(bufferedPosition);
          CouponList.CouponDetail.Merchant merchant = getPatternAt(bufferedPosition);

          String categoryName = null;
          String categoryGroup = null;
          String merchantName = null;
          String merchantAddress = null;
          if(category != null) {
            categoryName = category.getEng();
            categoryGroup = category.getKor();
          }
          if(merchant != null) {
            merchantName = merchant.getEng();
            merchantAddress = merchant.getKor();
          }

          // Opens only when at least one of the four texts exists.
          if (categoryName != null || categoryGroup != null || merchantName != null || merchantAddress != null) {
            patternWindows.setVisibility(View.VISIBLE);
            touchWindows.setVisibility(View.VISIBLE);
            player.setPlayWhenReady(false);
            updatePlayPauseButton();

            AppLog.debug(TAG, "strLecno = " + lecno);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_pattern_windows, PatternFragment.newInstance(lecno, categoryName, categoryGroup, merchantName, merchantAddress), "FragmentPattern");
            transaction.commit();
          }
        }
        break;
      case R.id.watch_eng_button:

        // During a speech prompt the eng button toggles the speak-only flag, otherwise the normal
        // subtitle flag; the kor button below works the same way.
        AppLog.debug(TAG, "showSubtitleEng = " + showEngSubtitle + " : " + speakState);
        if(speakState == SpeakState.SPEAK_RECONITION) {
          showSpeakEng = !showSpeakEng;
          updateSpeakSubtitleButton();
        } else {
        showEngSubtitle = !showEngSubtitle;
        updateSubtitleButton();
        }
        break;
      case R.id.watch_kor_button:
        AppLog.debug(TAG, "showSubtitleKor =" + showKorSubtitle + " : " + speakState);
        if(speakState == SpeakState.SPEAK_RECONITION) {
          showSpeakKor = !showSpeakKor;
          updateSpeakSubtitleButton();
        } else {
        showKorSubtitle = !showKorSubtitle;
        updateSubtitleButton();
        }
        break;
      case R.id.watch_control_play_pause:
        AppLog.debug(TAG, "watch_control_play_pause");
        if(player == null) {
          return;
        }
        player.setPlayWhenReady(!player.isPlaying());
        updatePlayPauseButton();
        break;
      case R.id.watch_control_repeat_previous:
        if(playMode != PlayMode.PLAY_KOREA_WATCH) {
          if (player == null || !hasCaptionAt(player.getBufferedPosition())) {
            return;
          }
          AppLog.debug(TAG, "watch_control_repeat_previous");
          // getPreviousStepMs searches only while isPlaying() is true and otherwise returns 0, a
          // seek to the start; when paused, playback is requested first.
          if (player != null && player.isPlaying()) {
            position = getPreviousStepMs();
            AppLog.debug(TAG, "rewindMs = " + position);
          } else {
            player.setPlayWhenReady(true);
            updatePlayPauseButton();
            position = getPreviousStepMs();
            AppLog.debug(TAG, "rewindMs = " + position);
          }
          // Negative results are clamped to 0.
          player.seekTo(Math.max(position, 0));
        }
        break;
      case R.id.watch_control_repeat_now:
        if(playMode != PlayMode.PLAY_KOREA_WATCH) {
          if (player == null || !hasCaptionAt(player.getBufferedPosition())) {
            return;
          }
          AppLog.debug(TAG, "watch_control_repeat_now");
          // Toggles the one-shot jump back to the current caption's start and its button image;
          // updateRepeatStep then sets rewindMs for the next tick.
          if (player != null && player.isPlaying()) {
            rewindEnabled = !rewindEnabled;
            if(!rewindEnabled) {
              repeatNowButton.setImageResource(R.drawable.watch_player_o);
            } else {
              repeatNowButton.setImageResource(R.drawable.watch_player_o_active);
            }
          } else {
            player.setPlayWhenReady(true);
            updatePlayPauseButton();
            rewindEnabled = !rewindEnabled;
            if(!rewindEnabled) {
              repeatNowButton.setImageResource(R.drawable.watch_player_o);
            } else {
              repeatNowButton.setImageResource(R.drawable.watch_player_o_active);
            }
          }
          updateRepeatStep();
        }
        break;
      case R.id.watch_control_repeat_next:
        if(playMode != PlayMode.PLAY_KOREA_WATCH) {
          if (player == null || !hasCaptionAt(player.getBufferedPosition())) {
            return;
          }
          AppLog.debug(TAG, "watch_control_repeat_next");
          if (player != null && player.isPlaying()) {
            position = getNextStepMs();
            AppLog.debug(TAG, "fastForwardMs = " + position);
            // -1 stands for no next caption, a lesson's last caption or a paused player, and no
            // seek happens.
            if (position < 0) {
              return;
            }
          } else {
            player.setPlayWhenReady(true);
            updatePlayPauseButton();
            position = getNextStepMs();
            AppLog.debug(TAG, "fastForwardMs = " + position);
            if (position < 0) {
              return;
            }
          }
          // The seek is capped at the duration.
          player.seekTo(Math.min(position, player.getDuration()));
        }
        break;
      case R.id.watch_control_repeat:
        if(playMode != PlayMode.PLAY_KOREA_WATCH) {
          if (player == null || !hasCaptionAt(player.getBufferedPosition())) {
            return;
          }
          Animation animation;
          AppLog.debug(TAG, "watch_control_repeat");
          // First tap marks A at the buffered position and slides pointer A there, keeping it
          // transparent until the slide ends.
          if (repeatState == RepeatState.REPEAT_NONE) {
            repeatState = RepeatState.REPEAT_A;
            repeatButton.setImageResource(R.drawable.watch_player_repeat_a);
            repeatAMs = player == null ? 0 : player.getBufferedPosition();
            durationMs = player == null ? 0 : player.getDuration();
            // Fraction of the bar for the pointer: A at 45000 of 180000 gives 0.25.
            float fDelta = (float) repeatAMs / durationMs;
            AppLog.debug(TAG, "fDelta = " + fDelta);
            pointerA.setAlpha(0.0F);
            pointerA.setVisibility(View.VISIBLE);
            animation = createSlideAnimation(fDelta);
            animation.setAnimationListener(new Animation.AnimationListener() {
              @Override
              public void onAnimationStart(Animation animation) {
                AppLog.debug(TAG, "onAnimationStart");
              }
              @Override
              public void onAnimationEnd(Animation animation) {
                AppLog.debug(TAG, "onAnimationEnd");
                pointerA.setAlpha(1.0F);
              }
              @Override
              public void onAnimationRepeat(Animation animation) {
              }
            });
            pointerA.setAnimation(animation);
            pointerA.startAnimation(animation);
          }
          else if (repeatState == RepeatState.REPEAT_A) {
            repeatBMs = player == null ? 0 : player.getBufferedPosition();
            // B must lie after A; otherwise the repeat is cancelled and both pointers cleared.
            if (repeatAMs < repeatBMs) {
              repeatState = RepeatState.REPEAT_A_B;
              repeatButton.setImageResource(R.drawable.watch_player_repeat_b);
              durationMs = player == null ? 0 : player.getDuration();
              float fDelta = (float) repeatBMs / durationMs;
              AppLog.debug(TAG, "fDelta = " + fDelta);
              pointerB.setAlpha(0.0F);
              pointerB.setVisibility(View.VISIBLE);
              animation = createSlideAnimation(fDelta);
              animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                  AppLog.debug(TAG, "onAnimationStart");
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                  AppLog.debug(TAG, "onAnimationEnd");
                  pointerB.setAlpha(1.0F);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
              });
              pointerB.setAnimation(animation);
              pointerB.startAnimation(animation);
            } else {
              repeatState = RepeatState.REPEAT_NONE;
              repeatAMs = 0;
              repeatBMs = 0;
              pointerA.clearAnimation();
              pointerB.clearAnimation();
              pointerA.setVisibility(View.GONE);
              pointerB.setVisibility(View.GONE);
              repeatButton.setImageResource(R.drawable.watch_player_repeat);
            }
          } else if (repeatState == RepeatState.REPEAT_A_B) {
            repeatState = RepeatState.REPEAT_NONE;
            repeatAMs = 0;
            repeatBMs = 0;
            pointerA.clearAnimation();
            pointerB.clearAnimation();
            pointerA.setVisibility(View.GONE);
            pointerB.setVisibility(View.GONE);
            repeatButton.setImageResource(R.drawable.watch_player_repeat);
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Sets up the player, checks the login token, reads the lesson extras, binds views and
   * listeners, resets the play data and starts loading the lesson.
   */
  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    appContext = getBaseContext();

    AppLog.debug(TAG, "onCreate");
    player.initialize();

    String userId = AppPrefs.getToken();
    if (userId != null) {

      // A missing or empty token opens the login screen and calls finish(), but finish() does not
      // return, so the rest of onCreate still runs.
      if (userId.length() <= 0) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
      }
    } else {
      Intent intent = new Intent(this, LoginActivity.class);
      startActivity(intent);
      finish();
    }

    telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    // Clears three stored login texts on entry.
    AppPrefs.setLoginIdText("");
    AppPrefs.setLoginPushText("");
    AppPrefs.setLoginUserText("");

    Intent intent = getIntent();
    // getExtras() must be non-null and the launching intent is expected to carry lecno,
    // titleVideo, lecnoTotal, lecnoPosition and kormov; kormov must be present when
    // AppConfig.useServer is set, as loading calls equalsIgnoreCase on it.
    lecno = intent.getExtras().getString("lecno");
    AppLog.debug(TAG, "strLecno = " + lecno);
    titleVideo = intent.getExtras().getString("titleVideo");
    lecnoTotal = intent.getExtras().getInt("lecnoTotal");
    lecnoPosition = intent.getExtras().getInt("lecnoPosition");
    kormov = intent.getExtras().getString("kormov");
    AppLog.debug(TAG, "strLecno = " + lecno + ", strTitleVideo : " + titleVideo + ", nLecnoTotal : " + lecnoTotal
            + ", nLecnoPosition : " + lecnoPosition + ", strKormov : " + kormov);
    AppLog.debug(TAG, "lecnoTotal = " + lecnoTotal + ", nLecnoPosition : " + lecnoPosition);

    // Installs the shared cookie store only when it is not already the default.
    if (CookieHandler.getDefault() != cookieManager) {
      CookieHandler.setDefault(cookieManager);
    }

    setContentView(R.layout.watch_mode);

    View root = findViewById(R.id.root);
    root.setOnClickListener(this);

    playerView = (PlayerView) findViewById(R.id.player_view);
    playerView.setControllerVisibilityListener(this);
    playerView.requestFocus();
    // The PlayerView's own controller is off; the buttons bound below drive playback.
    playerView.setUseController(false);

    timeBuilder = new StringBuilder();
    timeFormatter = new Formatter(timeBuilder, Locale.getDefault());

    watchModeButton = (ImageView) findViewById(R.id.watch_mode_button);

    playImage = (ImageView) findViewById(R.id.watch_play_image);
    playImage.setOnClickListener(this);

    pointerA = (ImageView) findViewById(R.id.image_watch_timelab_pointer_a);
    pointerB = (ImageView) findViewById(R.id.image_watch_timelab_pointer_b);

    patternLayer = (LinearLayout) findViewById(R.id.pattern_layer_windows);
    patternLayer.setOnClickListener(this);

    skipImage = (ImageView) findViewById(R.id.watch_skip_image);
    skipImage.setOnClickListener(this);

    subtitleEng = (TextView) findViewById(R.id.text_subtitle_eng);
    subtitleEng.setOnClickListener(this);
    subtitleKor = (TextView) findViewById(R.id.text_subtitle_kor);
    subtitleKor.setOnClickListener(this);

    engButton = (ImageView)findViewById(R.id.watch_eng_button);
    engButton.setOnClickListener(this);
    korButton = (ImageView)findViewById(R.id.watch_kor_button);
    korButton.setOnClickListener(this);

    progressSlider = (SeekBar) findViewById(R.id.slider_video);
    progressSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {

        // Only user drags seek, and only while playing, so a drag while paused moves the thumb but
        // not playback; the next tick puts the thumb back at the play position.
        if (fromUser) {
          if(player != null && player.isPlaying()) {
            player.seekTo(Math.max(progressToPosition(value), 0));
          }
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        // Starting a drag drops any ready or retry stage back to PLAY and reshows the play
        // fragment, so the block is searched for again from wherever the drag ends.
        isSeeking = true;
        if(speakState == SpeakState.SPEAK_PLAY_READY || speakState == SpeakState.SPEAK_PLAY_READY_RETRY) {
          speakState = SpeakState.SPEAK_PLAY;
          FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
          transaction.replace(R.id.fragment_place, PlayFragment.newInstance(ContentType.SPEAK.getValue()), "SpeakPlay");
          transaction.commit();
        }
        else if(learnState == LearnState.LEARN_PLAY_READY || learnState == LearnState.LEARN_PLAY_READY_RETRY) {
          learnState = LearnState.LEARN_PLAY;
          FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
          transaction.replace(R.id.fragment_place, PlayFragment.newInstance(ContentType.LEARN.getValue()), "LearnPlay");
          transaction.commit();
        }
        else if(quizState == QuizState.QUIZ_PLAY_READY || quizState == QuizState.QUIZ_PLAY_READY_RETRY) {
          quizState = QuizState.QUIZ_PLAY;
          FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
          transaction.replace(R.id.fragment_place, PlayFragment.newInstance(ContentType.QUIZ.getValue()), "QuizPlay");
          transaction.commit();
        }
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        isSeeking = false;
      }
    });
    // 1000 is the scale that progressToPosition and progressToBar convert with.
    progressSlider.setMax(1000);

    speedSpinner = (Spinner) findViewById(R.id.spinner_speeds);
    // Labels and values are parallel arrays: the label at a position is shown, and the value at
    // the same position is parsed as the speed.
    final String[] speedsData = getResources().getStringArray(R.array.arraySpeeds);
    final String[] speedsDataVal = getResources().getStringArray(R.array.arraySpeedsValues);

    ArrayAdapter ad = new ArrayAdapter<>(WatchModeActivity.this, R.layout.spinner_drop_item, speedsData);
    ad.setDropDownViewResource(R.layout.spinner_dropdown_item);
    speedSpinner.setAdapter(ad);
    speedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        AppLog.debug(TAG, "onItemSelected position = " + position + " id = " + id);
        player.setSpeed(Float.valueOf(speedsDataVal[position]));
        decorView = getWindow().getDecorView();
        uiVisibility = getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
          uiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          uiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          uiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        // Each speed pick also reapplies the immersive flags.
        decorView.setSystemUiVisibility(uiVisibility);
      }
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        decorView = getWindow().getDecorView();
        uiVisibility = getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
          uiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          uiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
          uiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        decorView.setSystemUiVisibility(uiVisibility);
      }
    });
    // The sixth entry is the starting speed.
    speedSpinner.setSelection(5);

    repeatButton = (ImageView)findViewById(R.id.watch_control_repeat);
    repeatButton.setOnClickListener(this);
    playPauseButton = (ImageView)findViewById(R.id.watch_control_play_pause);
    playPauseButton.setOnClickListener(this);

    repeatPreviousButton = (ImageView)findViewById(R.id.watch_control_repeat_previous);
    repeatPreviousButton.setOnClickListener(this);
    repeatNowButton = (ImageView)findViewById(R.id.watch_control_repeat_now);
    repeatNowButton.setOnClickListener(this);
    repeatNextButton = (ImageView)findViewById(R.id.watch_control_repeat_next);
    repeatNextButton.setOnClickListener(this);

    playtimeText = (TextView) findViewById(R.id.text_control_playtime);
    totaltimeText = (TextView) findViewById(R.id.text_control_totaltime);

    quizSolveLayout = (LinearLayout) findViewById(R.id.quiz_problem_solve);

    speakFeedbackLayout = (LinearLayout) findViewById(R.id.speak_feedback_window);

    resultLayout = (LinearLayout) findViewById(R.id.linear_fragment_result);
    patternWindows = (LinearLayout) findViewById(R.id.pattern_windows);

    seekBarBackground = (LinearLayout) findViewById(R.id.ll_seekbar_background);

    touchFrame = (LinearLayout)findViewById(R.id.frame_video_touch);
    // No click sound for the video tap area.
    touchFrame.setSoundEffectsEnabled(false);
    touchFrame.setOnClickListener(this);

    touchWindows = (LinearLayout) findViewById(R.id.linear_touch_windows);
    // Returning true while visible consumes every touch, so the overlay blocks the views beneath
    // it; the same holds for the two speak overlays.
    touchWindows.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {

        return v.getVisibility() != View.GONE;
      }
    });

    speakTopTouch = (LinearLayout) findViewById(R.id.linear_touch_speak_top_windows);
    speakTopTouch.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {

        return v.getVisibility() != View.GONE;
      }
    });

    speakBottomTouch = (LinearLayout) findViewById(R.id.linear_touch_speak_bottom_windows);
    speakBottomTouch.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {

        return v.getVisibility() != View.GONE;
      }
    });

    // resetPlayData needs the views bound above; loadLessonData then starts the fetch.
    resetPlayData();
    loadLessonData();
  }

  /**
   * Request code 102 is the microphone request from requestRecordPermission; a denial shows a
   * toast and closes the activity.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    AppLog.debug(TAG, "onRequestPermissionsResult");

    if(requestCode == 102 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
      Toast.makeText(WatchModeActivity.this, getString(R.string.permission_reject_text), Toast.LENGTH_LONG).show();
      finish();
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * Below Android M permissions are granted at install, so nothing is asked there.
   */
  @TargetApi(Build.VERSION_CODES.M)
  public void requestRecordPermission() {
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return;
    }
    int recordPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO);
    if(recordPermission != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 102);
    }
  }

  /**
   * Above SDK 23 the player is prepared here.
   */
  @Override
  public void onStart() {
    AppLog.debug(TAG, "onStart");
    super.onStart();

    startPlayerOnStart();
  }

  /**
   * Prepares the player as resumePlayer decides, listens for calls again and reapplies the
   * immersive flags.
   */
  @Override
  public void onResume() {
    AppLog.debug(TAG, "onResume");
    super.onResume();
    resumePlayer();

    if (telephonyManager != null) {
      telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    decorView = getWindow().getDecorView();
    uiVisibility = getWindow().getDecorView().getSystemUiVisibility();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      uiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      uiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      uiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    decorView.setSystemUiVisibility(uiVisibility);
  }

  /**
   * Releases the player and drops its resume position before storing the new intent, so getIntent
   * returns the new one from now on.
   */
  @Override
  public void onNewIntent(Intent intent) {
    AppLog.debug(TAG, "onNewIntent");
    releasePlayer();
    player.resetResumePosition();
    setIntent(intent);
  }

  /**
   * At SDK 23 or below the player is released here; call-state listening stops either way.
   */
  @Override
  public void onPause() {
    AppLog.debug(TAG, "onPause");
    super.onPause();
    releaseOnPause();

    if (telephonyManager != null) {
      telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }
  }

  @Override
  public void onStop() {
    AppLog.debug(TAG, "onStop");
    super.onStop();

    stopPlayerOnStop();
  }

  /**
   * Stops the tick chain first so no update runs against a released player, then cancels the
   * loading and start tasks, releases the player and stops call-state listening.
   */
  @Override
  public void onDestroy() {
    AppLog.debug(TAG, "onDestroy");
    super.onDestroy();
    handler.removeCallbacks(updateRunnable);
    if(loadTask != null) {
      loadTask.cancel(true);
    }
    if(nextLoadTask != null) {
      nextLoadTask.cancel(true);
    }
    if(checkStartTask != null) {
      checkStartTask.cancel(true);
    }

    releasePlayer();

    if (telephonyManager != null) {
      telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }
  }

  // Activity input
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The headset button toggles playback; the key still goes on to the superclass.
    switch (keyCode) {
      case KeyEvent.KEYCODE_HEADSETHOOK:
        if(player != null) {
          player.setPlayWhenReady(!player.isPlaying());
          updatePlayPauseButton();
        }
        break;
     default:
                break;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Fetches and parses the lecture XML in the background. With no network the no-network dialog
   * shows at once; if lessons is still null afterwards it shows from onPostExecute. Otherwise
   * onPostExecute takes the next-lecture fields and lecno from the first lesson, prepares the
   * player, sets the play mode and builds the seek-bar bars.
   */
  public void loadLessonData() {
    AppLog.debug(TAG, "getData");
    if(!NetworkUtil.isConnected(this)) {
      networkDialog = new WirelessDialog(this, dialogRetryListener, dialogExitListener);
      networkDialog.show();
    } else {
      loadTask = new BackgroundTask(this);
      loadTask.setListener(new BackgroundTask.BackgroundTaskListener() {

        @Override
        public void onPreExecute(BackgroundTask task) {
          AppLog.debug(TAG, "WatchModeActivity getData onAsyncTaskPreExecute");
        }

        @Override
        public void doInBackground(BackgroundTask task) {
          AppLog.debug(TAG, "WatchModeActivity getData  onAsyncTaskDoInBackground");

          if (AppConfig.useServer) {

            HttpFetcher httpFetcher = new HttpFetcher();
            InputStream source;

            String strKor = "";
            if(kormov.equalsIgnoreCase("Y")) {
              strKor = "&kormov=Y";
            }

            if(AppConfig.useAltLectureUrl) {
              String userId = AppPrefs.getToken();
              AppLog.debug(TAG, "strLecno = " + lecno);
              // The format receives lecno and then the user token; in this branch kormov itself is
              // appended to the format string.
              String strLectureURL = String.format(AppConfig.altLectureUrl + kormov, lecno, userId);
                source = httpFetcher.fetch(strLectureURL);
                // A failed fetch returns early and leaves lessons unchanged; onPostExecute still
                // runs afterwards and shows the network dialog while lessons is null.
                if(source == null)
                  return;
              } else {
              String userId = AppPrefs.getToken();
              AppLog.debug(TAG, "strLecno = " + lecno);
              // The standard URL also takes lecno and then the token, plus the kormov suffix when
              // set.
              source = httpFetcher.fetch(String.format(AppConfig.lectureUrl + strKor, lecno, userId));
                  if(source == null)
                    return;
              AppLog.debug(TAG, "source = " + source.toString());
            }

            // lessons is written on the background thread and read in onPostExecute.
            lessons = parseLectures(source);
          }
          AppLog.debug(TAG, "getMovurl = l = " + lessons.get(0).getLecno() +  "m = " + lessons.get(0).getMovurl());
        }

        @Override
        public void onProgressUpdate(BackgroundTask task) {
          AppLog.debug(TAG, "WatchModeActivity getData onAsyncTaskProgressUpdate");
        }

        @Override
        public void onPostExecute(BackgroundTask task) {
          AppLog.debug(TAG, "WatchModeActivity getData onAsyncTaskPostExecute");
          if(lessons == null) {
            networkDialog = new WirelessDialog(WatchModeActivity.this, dialogRetryListener, dialogExitListener);
            networkDialog.show();
            return;
          }

          // nextLecno and nextKor come from the first lesson only, and become null when it lacks
          // them.
          if(lessons.get(0).getNextLecno() != null) {
            nextLecno = lessons.get(0).getNextLecno();
            AppLog.debug(TAG, "strNextLecno = " + nextLecno);
          } else {
            nextLecno = null;
          }
          if(lessons.get(0).getNextKor() != null) {
            nextKor = lessons.get(0).getNextKor();
            AppLog.debug(TAG, "strNextKor = " + nextKor);
          } else {
            nextKor = null;
          }

          if(lessons.get(0).getLecno() != null) {
            lecno = lessons.get(0).getLecno();
            AppLog.debug(TAG, "strLecno = " + lecno);
          }

          // The player opens before the play mode is chosen; both read the first lesson.
          preparePlayer();

          setPlayModeFromLesson();

          AppLog.debug("playMode = ", "l = " + playMode);

          // Bars are built only once per lesson load, guarded by seekBarInitialized.
          if(seekBarInitialized == false) {
            setSeekBarBackground();
            seekBarInitialized = true;
          }
        }
      });
      loadTask.execute();
    }
  }

  /**
   * Loads the lecture named by nextLecno, using nextKor as its kormov flag, and restarts playback
   * state on it. A failed fetch leaves lessons as the current lecture's list, which onPostExecute
   * then reloads from the start.
   */
  public void loadNextLesson() {
    AppLog.debug(TAG, "getDataNextLecture");
    if(!NetworkUtil.isConnected(this)) {
      networkDialog = new WirelessDialog(this, dialogRetryListener, dialogExitListener);
      networkDialog.show();
    } else {
      nextLoadTask = new BackgroundTask(this);
      nextLoadTask.setListener(new BackgroundTask.BackgroundTaskListener() {

        @Override
        public void onPreExecute(BackgroundTask task) {
          AppLog.debug(TAG, "getDataNextLecture onAsyncTaskPreExecute");
        }

        @Override
        public void doInBackground(BackgroundTask task) {
          AppLog.debug(TAG, "onAsyncTaskDoInBackground");

          if (AppConfig.useServer) {

            HttpFetcher httpFetcher = new HttpFetcher();
            InputStream source;

            String userId = AppPrefs.getToken();
            String strKor = "";
            // nextKor must be non-null here, since equalsIgnoreCase is called on it.
            if(nextKor.equalsIgnoreCase("Y")) {
              strKor = "&kormov=Y";
            }
            source = httpFetcher.fetch(String.format(AppConfig.lectureUrl + strKor, nextLecno, userId));
            if(source == null)
              return;

            lessons = parseLectures(source);
          }
        }

        @Override
        public void onProgressUpdate(BackgroundTask task) {
          AppLog.debug(TAG, "getDataNextLecture onAsyncTaskProgressUpdate");
        }

        @Override
        public void onPostExecute(BackgroundTask task) {
          AppLog.debug(TAG, "getDataNextLecture onAsyncTaskPostExecute");

          if(lessons.get(0).getNextLecno() != null) {
            nextLecno = lessons.get(0).getNextLecno();
            AppLog.debug(TAG, "strNextLecno = " + nextLecno);
          } else {
            nextLecno = null;
          }
          if(lessons.get(0).getNextKor() != null) {
            nextKor = lessons.get(0).getNextKor();
            AppLog.debug(TAG, "strNextKor = " + nextKor);
          } else {
            nextKor = null;
          }

          if(lessons.get(0).getLecno() != null) {
            lecno = lessons.get(0).getLecno();
            AppLog.debug(TAG, "strLecno = " + lecno);
          }
          // The title shown on the result screens is taken from the new lesson.
          titleVideo = lessons.get(0).getTitle();

          // Order matters: the old player is released, play state reset (clearing
          // seekBarInitialized), and the player reopened on the new movurl before the mode is
          // chosen.
          releasePlayer();
          resetPlayData();
          preparePlayer();

          setPlayModeFromLesson();

          // Rewinds to 0 so the new lecture does not resume at the old position.
          player.resetResumePosition();
          player.seekTo(0);
          AppLog.debug(TAG, "playMode = l = " + playMode);

          if(seekBarInitialized == false) {
            setSeekBarBackground();
            seekBarInitialized = true;
          }
        }
      });
      nextLoadTask.execute();
    }
  }

  /**
   * Lights the bar of each caption covering time and dims the rest. It walks the background's
   * children in order, skipping the plain gap views, and pairs each bar image with the next
   * caption; with bars for [1000,3000] and [3000,5000], time 3000 lights both because the ranges
   * are inclusive.
   */
  public void updateSeekBarHighlight(long time) {
    if (lessons != null) {
      ArrayList<CouponList.CouponDetail> coupons = lessons.get(0).getCoupons();
      lessons.get(0).getLastCaptionEnd();
      coupons.size();

      int nIndex = 0;
      int nChild = 0;
      for(int j = 0; j < lessons.size(); j++) {
        ArrayList<CouponList.CouponDetail> coupons1 = lessons.get(j).getCoupons();
        LinearLayout layout = (LinearLayout) findViewById(R.id.ll_seekbar_background);
        // Each lesson's captions take the bars after the previous lesson's, from its first caption.
        for (nIndex = 0; nChild < layout.getChildCount() && nIndex < coupons1.size(); nChild++) {
          View childAt = layout.getChildAt(nChild);
          if (childAt instanceof ImageView) {
            ImageView barView = (ImageView) childAt;
            if (barView != null) {
              CouponList.CouponDetail caption = coupons1.get(nIndex);
              barView.setBackgroundResource(caption.getStart() <= time && time <= caption.getEnd()
                  ? R.drawable.watch_watch_timelab_bar_active
                  : R.drawable.watch_timelab_bar);
              nIndex++;
            }
          }
        }
      }
    }
  }

  /**
   * Returns the start of the caption after the one under the play head, within the same lesson; -1
   * when paused, between captions or on a lesson's last caption. Every caption visited must carry
   * a voca block, since the debug text reads it.
   */
  public long getNextStepMs() {
    AppLog.debug(TAG, "getNextStep");

    if (player != null && player.isPlaying()) {

      long lPlaying = player == null ? 0 : player.getBufferedPosition();

      for(int j = 0; j < lessons.size(); j++) {
        ArrayList<CouponList.CouponDetail> coupons = lessons.get(j).getCoupons();
        for (int i = 0; i < coupons.size(); i++) {

          CouponList.CouponDetail caption = coupons.get(i);

          String strCaption = "s = " + caption.getStart() + ", e = " + caption.getEng() + ", k = " + caption.getKor()
              + ", e = " + caption.getEnd() + ", p = " + caption.getMerchant() + ", caption e = " + caption.getCategory().getEng()
              + ", caption k = " + caption.getCategory().getKor();
          AppLog.debug(TAG, "strCaption = " + strCaption);
          if (caption.getStart() <= lPlaying && lPlaying <= caption.getEnd()) {

            if (i < coupons.size() - 1) {

              caption = coupons.get(i+1);
              if (caption != null) {
                return caption.getStart();
              }
            }
          }
        }
      }
    }
    return -1;
  }

  /**
   * Returns the start of the caption before the one under the play head, within the same lesson; 0
   * when paused, between captions or on the first caption, which seeks to the start.
   */
  public long getPreviousStepMs() {
    AppLog.debug(TAG, "getPreviousStep");
    long lStart = 0;

    if (player != null && player.isPlaying()) {

      long lPlaying = player == null ? 0 : player.getBufferedPosition();

      for(int j = 0; j < lessons.size(); j++) {
        ArrayList<CouponList.CouponDetail> coupons = lessons.get(j).getCoupons();
        for (int i = 0; i < coupons.size(); i++) {

          CouponList.CouponDetail caption = coupons.get(i);

          String strCaption = "s = " + caption.getStart() + ", e = " + caption.getEng() + ", k = " + caption.getKor()
              + ", e = " + caption.getEnd() + ", p = " + caption.getMerchant() + ", caption e = " + caption.getCategory().getEng()
              + ", caption k = " + caption.getCategory().getKor();
          AppLog.debug(TAG, "strCaption = " + strCaption);
          if (caption.getStart() <= lPlaying && lPlaying <= caption.getEnd()) {
            if (i > 0) {

              caption = coupons.get(i-1);
              if(caption != null) {
                return caption.getStart();
              }
            }
          }
        }
      }
    }
    return lStart;
  }

  /**
   * Clears practice state before changePlayModeUI starts a new stage: unlike resetPlayData it also
   * clears currentLearn, currentSpeak and lastSeekMs and resets the repeat button, but leaves
   * playMode and the stage fields for startPlayMode to set.
   */
  public void resetPlayState() {
    isSeeking = false;
    showEngSubtitle = true;
    showKorSubtitle = true;
    showSpeakEng = false;
    showSpeakKor = false;
    lastCaptionMs = 0;
    learnRetryCount = 0;
    speakRetryCount = 0;
    lastSeekMs = 0;
    rewindEnabled = false;
    seekBarInitialized = false;

    currentQuiz = null;
    currentLearn = null;
    currentSpeak = null;

    speakResult = new PlayerState();
    speakResult.setIndex(0);
    speakResult.setRetryCount(0);
    speakResult.setAccent(0);
    speakResult.setAccuracy(0);
    speakResult.setIntonation(0);
    speakResult.setPronunciation(0);
    speakResult.setScore(0);
    speakResult.setSpeed(0);
    speakResult.setScoreData("D+");

    speakResults.clear();
    quizResults.clear();
    learnResults.clear();
    captionTimes.clear();

    subtitleEng.setText(" ");
    subtitleKor.setText(" ");
    repeatState = RepeatState.REPEAT_NONE;
    repeatAMs = 0;
    repeatBMs = 0;
    pointerA.clearAnimation();
    pointerB.clearAnimation();
    pointerA.setVisibility(View.GONE);
    pointerB.setVisibility(View.GONE);
    repeatButton.setImageResource(R.drawable.watch_player_repeat);
    updateSubtitleButton();
  }

  /**
   * Posts the lesson-start form of lecno and a token-only JSON data field; the reply is only
   * logged and onPostExecute does nothing, so playback does not wait for it. When offline the
   * no-network dialog shows instead.
   */
  public void checkStartLesson() {
    AppLog.debug(TAG, "setCheckStartLesson");
    if(!NetworkUtil.isConnected(this)) {
      networkDialog = new WirelessDialog(this, dialogRetryListener, dialogExitListener);
      networkDialog.show();
    } else {

      checkStartTask = new BackgroundTask(this);
      checkStartTask.setListener(new BackgroundTask.BackgroundTaskListener() {

        @Override
        public void onPreExecute(BackgroundTask task) {
          AppLog.debug(TAG, "setCheckStartLesson onAsyncTaskPreExecute");
        }

        @Override
        public void doInBackground(BackgroundTask task) {
          AppLog.debug(TAG, "setCheckStartLesson onAsyncTaskDoInBackground");

          try {
            URL url = new URL(AppConfig.startLessonUrl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");

            conn.setDoInput(true);
            conn.setDoOutput(true);

            String uId = AppPrefs.getToken();
            String data = String.format("{\"token\":\"%s\"}", uId);

            // Nothing is sent without a stored token.
            if (uId != null) {

              AppLog.debug(TAG, "strLecno = " + lecno);

              String postData = URLEncoder.encode("lecno", "UTF-8") + "=" + URLEncoder.encode(lecno, "UTF-8") + "&" +
                  URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(data, "UTF-8");

              OutputStream os = conn.getOutputStream();
              //BufferedWriter 생성자에 OutputStreamWriter 객체로 인코딩 설정하여 생성
              BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
              writer.write(postData);
              writer.flush();
              writer.close();

              InputStream is = conn.getInputStream();
              BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
              String line = null;
              String result = "";
              while ((line = reader.readLine()) != null) {
                result = result + line;
              }
              AppLog.debug(TAG, "setCheckStartLesson response = " + result);

              try {
                if (result.indexOf("result") > -1) {
                  JSONObject obj = new JSONObject(result.toString());
                  obj.getString("result").equalsIgnoreCase("ok");
                }
              } catch (JSONException e) {
                e.printStackTrace();
              }

              reader.close();
              is.close();
              conn.disconnect();
              os.close();
            }
          } catch (MalformedURLException e) {
            e.printStackTrace();
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        @Override
        public void onProgressUpdate(BackgroundTask task) {
          AppLog.debug(TAG, "setCheckStartLesson onAsyncTaskProgressUpdate");
        }

        @Override
        public void onPostExecute(BackgroundTask task) {
          AppLog.debug(TAG, "setCheckStartLesson onAsyncTaskPostExecute");
        }
      });
      checkStartTask.execute();
    }
  }

  /**
   * Sets rewindMs to the start of the caption under the play head: at 12500 inside [10000,14000]
   * it becomes 10000. When paused or between captions rewindMs keeps its previous value.
   */
  public void updateRepeatStep() {
    AppLog.debug(TAG, "setRepeatStep");
    if (player != null && player.isPlaying()) {

      long lPlaying = player == null ? 0 : player.getBufferedPosition();

      for(int j = 0; j < lessons.size(); j++) {
        ArrayList<CouponList.CouponDetail> coupons = lessons.get(j).getCoupons();
        for (int i = 0; i < coupons.size(); i++) {

          CouponList.CouponDetail caption = coupons.get(i);

          String strCaption = "s = " + caption.getStart() + ", e = " + caption.getEng() + ", k = " + caption.getKor()
              + ", e = " + caption.getEnd() + ", p = " + caption.getMerchant() + ", caption e = " + caption.getCategory().getEng()
              + ", caption k = " + caption.getCategory().getKor();
          AppLog.debug(TAG, "strCaption = " + strCaption);
          if (caption.getStart() <= lPlaying && lPlaying <= caption.getEnd()) {
            rewindMs = caption.getStart();
            break;
          }
        }
      }
    }
  }
}
