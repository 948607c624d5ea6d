/*
 * Shows the classes of one category as a list while looping background music, after sending the
 * user to login when no token is stored. On its first resume it fetches the class XML on a
 * background task, parses it into UserProfile entries, and refills SubLevelListAdapter on the UI
 * thread. The music pauses on onPause and on an incoming call, and resumes on onResume and when
 * the call ends. A sound button opens VolumeFragment in an overlay, and volume keys are forwarded
 * to that fragment. Exiting returns RESULT_OK only after a request 1002 result has refreshed the
 * list.
 */
package com.obvelio.realplayer.activity;

import androidx.fragment.app.FragmentTransaction;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPrefs;
import app.ui.WirelessDialog;
import app.dictation.learn.EmptyVolumeFragment;
import app.dictation.learn.VolumeFragment;
import app.model.UserProfile;
import app.net.HttpFetcher;
import app.util.NetworkUtil;
import app.task.BackgroundTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SubLevelActivity extends AppCompatActivity implements View.OnClickListener, VolumeFragment.VolumeCallback, MediaPlayer.OnCompletionListener
{
	private static final String TAG = SubLevelActivity.class.getSimpleName();

	/**
	 * Holds a single track, and soundIndex stays 0, so onCompletion always recreates the same
	 * track and the music loops.
	 */
	int soundIds[] = new int[1];
	int soundIndex = 0;

	private Button noticeButton;
	private Button exitButton;
	private Button soundButton;

	private String categoryNo;
	private String level;
	private String title;

	private MediaPlayer mediaPlayer = null;
	private LinearLayout volumeWindows;

	private String userId;

	private WirelessDialog confirmDialog;

	private ListView listView;
	private ArrayList<UserProfile> lectures;
	private SubLevelListAdapter adapter;
	/**
	 * Set only by a successful request 1002 result. The exit button reads it to choose the result
	 * sent back to the caller.
	 */
	private boolean needTopUpdate;
	/**
	 * True after onCreate and cleared after the first load in onResume, so later resumes do not
	 * refetch.
	 */
	private boolean needDataLoad;

	private TelephonyManager telephonyManager;
	private BackgroundTask dataTask;

	private View decorView;
	private int systemUiFlags;

	/**
	 * Rebuilds systemUiFlags from the decor's current visibility plus the immersive flags without
	 * applying them. onWindowFocusChanged applies them when focus returns after the dialog closes.
	 */
	private View.OnClickListener exitClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AppLog.log(TAG, "SubLevelActivity exitClickListener");
			decorView = getWindow().getDecorView();
			systemUiFlags =  getWindow().getDecorView().getSystemUiVisibility();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				systemUiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				systemUiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
			confirmDialog.dismiss();
		}
	};

	/**
	 * Does the same as the exit listener, so both dialog buttons only dismiss the dialog and
	 * restore the stored flags. No reload is attempted.
	 */
	private View.OnClickListener confirmClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AppLog.log(TAG, "SubLevelActivity confirmClickListener");
			decorView = getWindow().getDecorView();
			systemUiFlags =  getWindow().getDecorView().getSystemUiVisibility();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				systemUiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				systemUiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
			confirmDialog.dismiss();
		}
	};

	/**
	 * Tag names are matched case-insensitively. strData holds the name of the most recent start
	 * tag, so each text event is credited to that tag. A "class" start tag creates an entry
	 * stamped with categoryNo, and its end tag appends it. On a parse or I/O error, the entries
	 * collected so far are returned.
	 * Each end tag clears strData, so whitespace between elements is credited to no tag.
	 */
	private ArrayList<UserProfile> parseLectures(InputStream in) {
		ArrayList<UserProfile> result = new ArrayList<UserProfile>();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new InputStreamReader(in, "UTF-8"));

			int eventType = parser.getEventType();
			UserProfile lecture = null;
			String strData = " ";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						strData = parser.getName();
						// Each "class" start tag begins a fresh entry. The TEXT branch below fills
						// whichever entry was opened most recently.
						if (strData.equalsIgnoreCase("class")) {
							lecture = new UserProfile();
							lecture.setCateno(categoryNo);
						}
						break;
					case XmlPullParser.TEXT:
						if (strData.equalsIgnoreCase("classno")) {
							lecture.setClassno(parser.getText());
						}
						if (strData.equalsIgnoreCase("thumbnail")) {
							lecture.setThumbnail(parser.getText());
						}
						if (strData.equalsIgnoreCase("status")) {
							lecture.setStatus(parser.getText());
						}
						if (strData.equalsIgnoreCase("description")) {
							lecture.setDescription(parser.getText());
						}
						if (strData.equalsIgnoreCase("title")) {
							lecture.setTitle(parser.getText());
						}
						if (strData.equalsIgnoreCase("level")) {
							lecture.setLevel(parser.getText());
						}
						break;
					case XmlPullParser.END_TAG:
						if (parser.getName().equalsIgnoreCase("class")) {
							// An entry is added only when its closing "class" tag is read, so a
							// document cut off inside a class leaves that class out of the result.
							result.add(lecture);
						}
						strData = " ";
						break;
					default:
						break;
				}
				eventType = parser.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException exception) {
			exception.printStackTrace();
		}

		return result;
	}

	/**
	 * VolumeCallback interface
	 */
	@Override
	public void OnVolumeExit(View view) {
		AppLog.log(TAG, "OnVolumeExit");

		// Hides the overlay and replaces the fragment in the container with an empty one. After
		// this, lookups by the FragmentVolume tag in onKeyDown and onPause no longer find the
		// volume fragment.
		volumeWindows.setVisibility(View.GONE);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_volume_windows, EmptyVolumeFragment.newEmptyInstance(), "FragmentVolumeEmpty");
		transaction.commit();
	}

	@Override
	public void onCouponAccepted() {
		AppLog.log(TAG, "OnCouponHttpOkExit");

		volumeWindows.setVisibility(View.GONE);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_volume_windows, EmptyVolumeFragment.newEmptyInstance(), "FragmentVolumeEmpty");
		transaction.commit();

		// After a coupon is accepted, this screen is left for MainLevelActivity and is not kept on
		// the back stack.
		Intent intent = new Intent(SubLevelActivity.this, MainLevelActivity.class);
		startActivity(intent);

		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.log(TAG, "onActivityResult = " + resultCode + " : " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);

		if(resultCode == RESULT_OK) {
			// Only request 1002 coming back with RESULT_OK marks the caller for a refresh and
			// reloads the list here.
			if(requestCode == 1002) {
				needTopUpdate = true;
				loadLectures();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch( v.getId( ) )
		{
			case R.id.main_title_notice:
				AppLog.log(TAG, "main_title_notice");
				// Opens the notice page in whatever app handles ACTION_VIEW for that URI.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.academy.example/?s=notice"));
				startActivity(intent);
				break;

			case R.id.main_title_sound:
				AppLog.log(TAG, "main_title_sound");

				volumeWindows.setVisibility(View.VISIBLE);

				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.fragment_volume_windows, VolumeFragment.newInstance(), "FragmentVolume");
				transaction.commit();
				break;

			case R.id.main_title_exit:
				AppLog.log(TAG, "main_title_exit bNeedTopUpdate : " + needTopUpdate);
				// Tells the caller whether anything changed while this screen was open. RESULT_OK
				// is sent only after a request 1002 refresh.
				if(needTopUpdate)
					setResult(RESULT_OK, new Intent());
				else
					setResult(RESULT_CANCELED);
				finish();
				break;

		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Releases the finished player and creates a new one for the same track, so playback
		// repeats until onDestroy releases it.
		mediaPlayer.release();
		mediaPlayer = null;

		AppLog.log(TAG, "onCompletion = " + soundIndex);

		// Replay
		mediaPlayer = MediaPlayer.create(getApplicationContext(), soundIds[soundIndex]);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.log(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sub_level);

		userId = AppPrefs.getToken();
		needTopUpdate = false;
		needDataLoad = true;
		// A null or empty token opens LoginActivity. finish() does not return, so the rest of
		// onCreate still runs.
		if(userId != null) {
			if (!(userId.length() > 0)) {
				Intent intent = new Intent(SubLevelActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		}
		else {
			Intent intent = new Intent(SubLevelActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
		}

		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Starts call-state tracking here. onPause turns it off and onResume turns it back on.
		if(telephonyManager != null)
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		soundIds[0] =  R.raw.tenderness;
		// Music starts as soon as the screen is created, before the list loads.
		mediaPlayer = MediaPlayer.create(getApplicationContext(), soundIds[soundIndex]);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.start();

		// The immersive flags are applied now and kept in systemUiFlags so onWindowFocusChanged
		// can apply them again later.
		decorView = getWindow().getDecorView();
		systemUiFlags =  getWindow().getDecorView().getSystemUiVisibility();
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

		Intent intent = getIntent();
		// The launching intent must carry extras. categoryNo is later stamped on every parsed
		// entry and used in the fetch URL.
		categoryNo = intent.getExtras().getString("cateno");
		level = intent.getExtras().getString("level");
		title = intent.getExtras().getString("title");

		AppLog.log(TAG, "strCateno = " + categoryNo + " : " + level + " : " + title);

		noticeButton = (Button)findViewById(R.id.main_title_notice);
		noticeButton.setOnClickListener(this);

		soundButton = (Button)findViewById(R.id.main_title_sound);
		soundButton.setOnClickListener(this);

		exitButton = (Button)findViewById(R.id.main_title_exit);
		exitButton.setOnClickListener(this);

		volumeWindows = (LinearLayout) findViewById(R.id.volume_windows);
		// While the overlay is visible it consumes every touch, so rows underneath cannot be
		// tapped. When it is gone, touches pass through.
		volumeWindows.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if(v.getVisibility() != View.GONE)
					return true;
				else
					return false;
			}
		});

		// This local list hides the lectures field. The adapter starts with its own empty list,
		// and the field is filled later by parseLectures.
		ArrayList<UserProfile> lectures = new ArrayList<UserProfile>();
		adapter = new SubLevelListAdapter(this, lectures);
		listView = (ListView)findViewById(R.id.sub_listview);
		listView.setAdapter(adapter);

		exitButton = (Button)findViewById(R.id.main_title_exit);
		exitButton.setOnClickListener(this);
	}

	@Override
	public void onDestroy()
	{
		AppLog.log(TAG, "onDestroy");
		super.onDestroy();

		// Releases the application-wide image loader that the list adapters use for thumbnails.
		ObvelioApplication.releaseImageLoader();

		try {
			if(mediaPlayer != null) {
				AppLog.log(TAG, "release onDestroy");
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		// Cancels the list load if one was started, so it stops when the activity is destroyed.
		if(dataTask != null)
			dataTask.cancel(true);

		if(telephonyManager != null)
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Volume keys go to the volume fragment only while it is attached under its tag. The key
		// is still passed to super afterwards.
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				VolumeFragment fragmentVolume = (VolumeFragment) getSupportFragmentManager().findFragmentByTag("FragmentVolume");
				if (fragmentVolume != null)
				{
					AppLog.log(TAG, "fragmentVolume = " + fragmentVolume.toString());
					fragmentVolume.onKeyDown(keyCode, event);
				}
		}


		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause()
	{
		AppLog.log(TAG, "onPause");
		super.onPause();

		if(telephonyManager != null)
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		try {
			if(mediaPlayer != null && mediaPlayer.isPlaying()) {
				AppLog.log(TAG, "pause onPause");
				mediaPlayer.pause();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		// Leaving the screen closes an open volume overlay in the same way OnVolumeExit does.
		androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag("FragmentVolume");
		if(fragment != null)
		{
			AppLog.log(TAG, "fragmentVolume = " + fragment.toString());

			volumeWindows.setVisibility(View.GONE);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.fragment_volume_windows, EmptyVolumeFragment.newEmptyInstance(), "FragmentVolumeEmpty");
			transaction.commit();
		}
	}

	@Override
	protected void onResume() {
		AppLog.log(TAG, "onResume");
		super.onResume();

		if(telephonyManager != null)
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		try {
			// Restarts music that onPause, or a ringing call, paused.
			if(mediaPlayer != null && !mediaPlayer.isPlaying()) {
				AppLog.log(TAG, "start onResume");
				mediaPlayer.start();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}

		// Load the list only on the first resume
		if(needDataLoad) {
			loadLectures();
			needDataLoad = false;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Reapplies the stored immersive flags each time the window regains focus, for example
		// after the network dialog closes.
		if (hasFocus) {
			decorView.setSystemUiVisibility(systemUiFlags);
		}
	}

	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int callState, String incomingNumber) {
			// A ringing call pauses the music and the idle state restarts it. An off-hook state
			// changes nothing.
			if (callState == TelephonyManager.CALL_STATE_RINGING) {
				if(mediaPlayer != null && mediaPlayer.isPlaying()) {
					AppLog.log(TAG, "phoneStateListener CALL_STATE_RINGING");
					mediaPlayer.pause();
				}
			} else if (callState == TelephonyManager.CALL_STATE_IDLE) {
				AppLog.log(TAG, "phoneStateListener CALL_STATE_IDLE");
				if(mediaPlayer != null && !mediaPlayer.isPlaying()) {
					AppLog.log(TAG, "phoneStateListener CALL_STATE_OFFHOOK");
					mediaPlayer.start();
				}
			}
			super.onCallStateChanged(callState, incomingNumber);
		}
	};

	public void loadLectures() {
		AppLog.log(TAG, "SubLevelActivity getData");
		// With no connection, the dialog is shown, no task is started and the current rows stay as
		// they are.
		if (!NetworkUtil.isConnected(this)) {
			confirmDialog = new WirelessDialog(this, exitClickListener, confirmClickListener);
			confirmDialog.show();
			return;
		}
		else {
			dataTask = new BackgroundTask(this);
			dataTask.setListener(new BackgroundTask.BackgroundTaskListener() {
				@Override
				public void doInBackground(BackgroundTask task) {
					AppLog.log(TAG, "SubLevelActivity getData onAsyncTaskDoInBackground");
					try {
						InputStream data;
						// A fresh list is fetched and parsed only when useServer is set. Otherwise
						// the lectures field keeps whatever it last held.
						if (AppConfig.useServer) {
							HttpFetcher fetcher = new HttpFetcher();
							// The format receives the category number first and the user token
							// second.
							data = fetcher.fetch(String.format(AppConfig.LECTURE_URL_FORMAT, categoryNo, userId));

							// A null stream ends the work without touching the adapter.
							if (data == null) {
								return;
							}
							lectures = parseLectures(data);
						}

						// Adapter changes are posted to the UI thread, because views may only be
						// changed there.
						runOnUiThread(new Runnable() { public void run() {
						adapter.clear();
						for (int i = 0; i < lectures.size(); i++) {
							// Copies seven fields of each parsed entry into the adapter in this
							// argument order, with status and description last.
							adapter.addItem(lectures.get(i).getCateno(), lectures.get(i).getClassno(),
									lectures.get(i).getThumbnail(), lectures.get(i).getLevel(),
									lectures.get(i).getTitle(), lectures.get(i).getStatus(),
									lectures.get(i).getDescription());
						}
						}});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onPostExecute(BackgroundTask task) {
					AppLog.log(TAG, "SubLevelActivity getData onAsyncTaskPostExecute");
					// The redraw is scheduled 10 ms later, after the posted refill has had a
					// chance to run.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							adapter.notifyDataSetChanged();
						}
					}, 10);
				}

				@Override
				public void onPreExecute(BackgroundTask task) {
					AppLog.log(TAG, "SubLevelActivity getData onAsyncTaskPreExecute");
				}

				@Override
				public void onProgressUpdate(BackgroundTask task) {
					AppLog.log(TAG, "SubLevelActivity getData onAsyncTaskProgressUpdate");
				}
			});
			dataTask.execute();
		}
	}
}
