/*
 * Shows the lecture list for one class, lets a logged-in user pick a lecture and start it in
 * WatchModeActivity, and loops background music while the screen is open. While a reload is
 * pending, onResume posts the stored token to the token-check service. An OK reply leads to the
 * pay check, and each pay result goes on to loadLectures, which fetches lecture XML, parses it
 * into MediaInfo objects and fills the grid adapter and the detail panel. Worker threads in
 * BackgroundTask report back through loginHandler and checkHandler messages. The start button goes
 * through permissionHandler, which requests permissions and then launches playback with request
 * code 1003; its result can trigger another list load.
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

import app.ui.WirelessDialog;
import app.dictation.learn.EmptyVolumeFragment;
import app.dictation.learn.VolumeFragment;
import app.model.MediaInfo;
import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPrefs;
import app.net.HttpFetcher;
import app.util.NetworkUtil;
import app.task.BackgroundTask;

import com.libraries.imageview.MGImageView;
import com.obvelio.realplayer.permission.PermissionListener;
import com.obvelio.realplayer.permission.PermissionRequester;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Serves as the click listener for its own buttons, receives VolumeFragment callbacks and gets
 * MediaPlayer completion events to switch music tracks.
 */
public class LectureMovieActivity extends androidx.appcompat.app.AppCompatActivity 
		implements View.OnClickListener, VolumeFragment.VolumeCallback, MediaPlayer.OnCompletionListener {

	private final static String TAG = LectureMovieActivity.class.getSimpleName();
	/**
	 * Static, so it outlives this activity instance; it is written when a lecture is launched and
	 * read in onPostExecute to restore the grid selection when the screen is opened again.
	 */
	private static int lastSelectItem = 0;
	/**
	 * Pairs with lastSelectItem: the saved index is reused only when the classno of the new screen
	 * equals this value.
	 */
	private static String lastClassNo = "";
	
	com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
	private String loginToken;
	/**
	 * These four values come from the launching intent's extras in onCreate, fill the header texts
	 * and are copied into every MediaInfo that parseLectures creates.
	 */
	private String cateno = null;
	private String classno = null;
	private String level = null;
	private String title = null;
	
	private WirelessDialog errorDialog;
	private Context appContext;

	private Button noticeButton;
	private Button soundButton;
	private Button exitButton;
	
	private LectureProgressAdapter adapter;
	private GridView gridView;

	/**
	 * Set when the list is reloaded after returning from playback; the exit button then returns
	 * RESULT_OK instead of RESULT_CANCELED, so the caller can tell something changed.
	 */
	private boolean needTopUpdate;
	/**
	 * True from onCreate until checkHandler handles a pay result, so each onResume before that
	 * repeats the token check; case 11 with AppConfig.loggedIn false leaves it true.
	 */
	private boolean needReload;
	
	private LinearLayout volumeWindows;

	/**
	 * Holds the two raw music resources set in onCreate; soundIndex is 0 or 1 and selects the
	 * track that is playing.
	 */
	int[] soundIds = new int[2];
	int soundIndex = 0;
	private MediaPlayer mediaPlayer = null;
	
	/**
	 * Accumulates the immersive-mode flags; they are only computed here and in the dialog
	 * listeners, and onWindowFocusChanged applies them to decorView.
	 */
	private int uiVisibility;
	private View decorView;
	private TextView detailTitle;
	private MGImageView detailThumb;
	private TextView statusText;
	private TextView typeText;
	
	private Button startButton;
	private BackgroundTask lectureTask;
	private BackgroundTask tokenTask;
	private BackgroundTask payTask;
	
	/**
	 * Replaced as a whole by the list worker and read by the grid click handler, onPostExecute and
	 * permissionHandler; it stays null until a fetch returns a stream.
	 */
	private ArrayList<MediaInfo> lectures;
	private TelephonyManager telephonyManager;

	/**
	 * Recomputes the immersive flags from the current decor view before closing the network
	 * dialog, so the next focus gain puts the window back into full screen.
	 */
	private View.OnClickListener dismissListener = new View.OnClickListener( ) {

		@Override
		public void onClick(View v) {
			// Starts from the window's current flags and ORs in hide-navigation on API 14+,
			// fullscreen on API 16+ and sticky immersive on API 19+; nothing is applied until
			// onWindowFocusChanged.
			decorView = getWindow().getDecorView();
			uiVisibility = getWindow().getDecorView().getSystemUiVisibility();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				uiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				uiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				uiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
			errorDialog.dismiss();
		}
		
	};
	
	/**
	 * Does the same flag work as dismissListener, then also closes the activity; WirelessDialog
	 * receives both listeners and decides which button uses which.
	 */
	private View.OnClickListener finishListener = new View.OnClickListener( ) {

		@Override
		public void onClick(View v) {
			decorView = getWindow().getDecorView();
			uiVisibility = getWindow().getDecorView().getSystemUiVisibility();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				uiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				uiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				uiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
			errorDialog.dismiss();
			finish();
		}
		
	};

	/**
	 * Pauses the music when a call rings and restarts it when the line goes idle; it is registered
	 * in onCreate and onResume and removed in onPause and onDestroy.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
		    	if(mediaPlayer != null && mediaPlayer.isPlaying()){
			    	AppLog.debug(TAG, "phoneStateListener CALL_STATE_RINGING");
		    		mediaPlayer.pause();
		    	}
		    } else if(state == TelephonyManager.CALL_STATE_IDLE) {
		    	AppLog.debug(TAG, "phoneStateListener CALL_STATE_IDLE");
		    	// On idle, any existing player that is not playing is started, whether or not the
		    	// ringing branch paused it.
		    	if(mediaPlayer != null && mediaPlayer.isPlaying() == false){
			    	AppLog.debug(TAG, "phoneStateListener CALL_STATE_OFFHOOK");
		    		mediaPlayer.start();
		    	}
		    } 
		    super.onCallStateChanged(state, incomingNumber);
		}

	};

	/**
	 * Built with the no-argument Handler constructor, so it runs messages on the thread that
	 * created the activity; checkToken's worker sends it 1 for a valid token and 2 otherwise.
	 */
	public Handler loginHandler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	        Intent intentLogin = null;
	        switch (msg.what)
	        {
	        case 1:
	            // 1 means show current user, logged in successfully, already have token
	        	String strToken = AppPrefs.getToken();
    			// The token is read again from preferences rather than taken from the message, so
    			// a null or empty token here still sends the user to the login screen.
    			if(strToken != null){
        			if(strToken.length() > 0){
        	        	checkPayOrFree(strToken);
        			} else {
        				intentLogin = new Intent(LectureMovieActivity.this, LoginActivity.class);
        				startActivity(intentLogin );
        				finish();
        			}
    			} else {
    				intentLogin = new Intent(LectureMovieActivity.this, LoginActivity.class);
    				startActivity(intentLogin );
    				finish();
    			}
	            break;
	        case 2:
	            // 2 means show log in screen
	            intentLogin = new Intent(LectureMovieActivity.this, LoginActivity.class);
				startActivity(intentLogin );
				finish();
	            break;
	        }
	    }
	};

	/**
	 * Receives the pay-check outcome from checkPayOrFree's worker: 10 when the server answered ok,
	 * 11 for any other result value.
	 */
	public Handler checkHandler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	        switch (msg.what)
	        {
	        case 10:
	        	// 10 means a paying user
	        	loadLectures();
	        	needReload = false;
	            break;
	        // 11 loads the list only while AppConfig.loggedIn is true; otherwise it opens the
	        // login screen and returns before needReload is cleared.
	        case 11:
	        	if(AppConfig.loggedIn == false){
	        		Intent intent2 = new Intent(LectureMovieActivity.this, LoginActivity.class);
					startActivity(intent2 );
					finish();
					return;
	        	} else {
		        	loadLectures();
	        	}
	        	needReload = false;
	        	break;
	        }
	    }
	};

	/**
	 * Streams the XML with a pull parser and builds one MediaInfo per lecture element. For
	 * example, <lecture><lecno>5</lecno><title>A</title></lecture> gives one item with lecno "5",
	 * title "A", the class fields of this screen and kormov "N". On a parser, encoding or I/O
	 * exception the items completed before the failure are returned, and the result is a list even
	 * when nothing was parsed.
	 */
	private ArrayList<MediaInfo> parseLectures(InputStream is) {
		ArrayList<MediaInfo> mediaList = new ArrayList<>();
		XmlPullParserFactory factory = null;
		XmlPullParser parser = null;
		int eventType;
		try {
			factory = XmlPullParserFactory.newInstance();
			parser = factory.newPullParser();
			// The stream is decoded as UTF-8 whatever encoding the XML declaration names, because
			// the parser is handed a Reader rather than the raw stream.
			parser.setInput(new InputStreamReader(is, "UTF-8"));
			
			MediaInfo info = null;
			// Starts as a non-null placeholder so TEXT events before the first START_TAG can call
			// equalsIgnoreCase. It holds the last opened element name and is cleared at END_TAG,
			// so whitespace between tags matches no field name.
			String tag = " ";
			eventType = parser.getEventType();
			
			// Event 이 END_DOCUMENT, 즉 xml 문서의 끝이 아닐 때까지 반복한다.
			while (eventType != XmlPullParser.END_DOCUMENT) {
			    switch (eventType) {
			    case XmlPullParser.START_DOCUMENT:
			    	break;
			    case XmlPullParser.START_TAG:
			    	tag = parser.getName();
			        // Element names are compared without case, so LECTURE and Lecture also open a
			        // new item; other elements only change tag.
			        if (tag.equalsIgnoreCase("lecture")) {
						info = new MediaInfo();
						info.setClassno(classno);
						info.setCateno(cateno);
						info.setLevel(level);
						info.setClassTitle(title);
						// kormov defaults to "N" and keeps that value unless the lecture contains
						// its own kormov element.
						info.setKormov("N");
			        }
					break;
			    case XmlPullParser.TEXT:
					// These checks are independent ifs, but tag holds a single name, so at most
					// one setter runs for a given text event.
					if(tag.equalsIgnoreCase("lecno")){
			            info.setLecno(parser.getText());
					}
					if (tag.equalsIgnoreCase("thumbnail")) {
						info.setThumbnail(parser.getText());
					}		
					if (tag.equalsIgnoreCase("title")) {
			            info.setTitle(parser.getText());
					}	
					if (tag.equalsIgnoreCase("type")) {
						info.setType(parser.getText());
					}	
					if (tag.equalsIgnoreCase("description")) {
			            info.setDescription(parser.getText());
					}	
					if (tag.equalsIgnoreCase("status")) {
			            info.setStatus(parser.getText());
					}	
					if (tag.equalsIgnoreCase("kormov")) {
			            info.setKormov(parser.getText());
					}
					break;
			        case XmlPullParser.END_TAG:
			            tag = " ";
			            if (parser.getName().equalsIgnoreCase("lecture")) {
			                // An item is added only when its lecture element closes, so a lecture
			                // cut off by a parse error is not in the result.
			                mediaList.add(info);
			            }
			            break;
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
			
		// Reached after the loop finishes or after any caught exception, returning the items
		// gathered until then.
		return mediaList;

	}

    // Volume Callback
    @Override
    public void OnVolumeExit(View v) {
    	// Hides the overlay and swaps in an empty fragment under a different tag, so later lookups
    	// of "FragmentVolume" in onKeyDown and onPause find nothing.
    	AppLog.debug(TAG, "OnVolumeExit");
    	volumeWindows.setVisibility(View.GONE);
		FragmentTransaction transactionEmpty = getSupportFragmentManager().beginTransaction();
		transactionEmpty.replace(R.id.fragment_volume_windows, EmptyVolumeFragment.newEmptyInstance(), "FragmentVolumeEmpty");
		transactionEmpty.commit();
    }
	
	/**
	 * With no connection it only shows the network dialog. Otherwise a worker POSTs the token to
	 * AppConfig.payCheckUrl and stores the paid flag in AppPrefs. It then sends message 10 or 11
	 * to checkHandler; when the reply has no result text, fails to parse, or the request throws,
	 * it sends no message and the list is not loaded.
	 */
	public void checkPayOrFree(String token) {
		AppLog.debug(TAG, "checkLoginID");
        if (!NetworkUtil.isConnected(this)) {
        	errorDialog = new WirelessDialog(this, dismissListener, finishListener);
            errorDialog.show();
            return;
        }

        // The anonymous listener runs later on another thread, so it captures the token through
        // this final copy.
        final String token2 = token;
        payTask = new BackgroundTask(this);
        payTask.setListener(new BackgroundTask.BackgroundTaskListener() {

			@Override
			public void onPreExecute(BackgroundTask task) {
				AppLog.debug(TAG, "checkPayorFreeID onAsyncTaskPreExecute");
			}

			@Override
			public void doInBackground(BackgroundTask task) {
				AppLog.debug(TAG, "checkPayorFreeID onAsyncTaskDoInBackground");
				try {
					String full = String.format(AppConfig.payCheckUrl);
					URL url;
					String data;
				    //Create and open Connection
				    url = new URL(full);
				    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				    //Server Read Time-out
				    urlConnection.setReadTimeout(10000 /* milliseconds */);
				    //Server Connection Timeout
				    urlConnection.setConnectTimeout(15000 /* milliseconds */);
				    urlConnection.setRequestMethod("POST");
				    urlConnection.setDoInput(true);
				    urlConnection.setDoOutput(true);
			         
			        //Collection of Params
			        data = URLEncoder.encode("token", "UTF-8") + "=" +URLEncoder.encode(token2, "UTF-8");
			        //Sending data to  server
			        OutputStream os = urlConnection.getOutputStream();
			        // Writes the form-encoded body built above; for a token "a b" it is token=a+b,
			        // because URLEncoder turns spaces into plus signs.
			        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			        writer.write(data);
			        writer.flush();
			        writer.close();
			         
			        //Get the Response from server
			        InputStream is = urlConnection.getInputStream();
			        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			    
			        String line = null;
			        String result = "";
			         
			        // readLine drops line breaks, so a reply spread over several lines is joined
			        // into one string before the JSON parse.
			        while((line = reader.readLine()) != null){
			            result += line;
			        }
			        try {
		                // A plain text search acts as a guard before parsing; if the text appears
		                // but no result key exists, getString throws and the catch below sends no
		                // message.
		                if (result.indexOf("result") > -1) {
		                    JSONObject json = new JSONObject(result.toString());

		                    // The comparison ignores case, so "OK" and "ok" both count as paid.
		                    if (json.getString("result").equalsIgnoreCase("ok"))
		                    {
		                        AppPrefs.setPaid(true);
		         	        	checkHandler.sendEmptyMessage(10);
		                    }

		                    else
		                    {
		                    	AppPrefs.setPaid(false);
		         	        	checkHandler.sendEmptyMessage(11);
		                    }
		                }
		            } catch (JSONException e) {
		                e.printStackTrace();
		            }

			        //Close the writer, reader
			        reader.close();
			        is.close();
			        urlConnection.disconnect();
			        os.close();
			    } catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onProgressUpdate(BackgroundTask tasl) {
				AppLog.debug(TAG, "checkPayorFreeID onAsyncTaskProgressUpdate");
				
			}

			@Override
			public void onPostExecute(BackgroundTask task) {
				AppLog.debug(TAG, "checkPayorFreeID onAsyncTaskPostExecute");
			}
        	
        });
        payTask.execute();
	}

	/**
	 * Same request shape as checkPayOrFree, but sent to AppConfig.tokenCheckUrl, and the outcome
	 * goes to loginHandler instead of changing preferences.
	 */
	public void checkToken(String token) {
        if (!NetworkUtil.isConnected(this)) {
        	errorDialog = new WirelessDialog(this, dismissListener, finishListener);
            errorDialog.show();
            return;
        }
        
        final String token2 = token;
        tokenTask = new BackgroundTask(this);
        tokenTask.setListener(new BackgroundTask.BackgroundTaskListener() {

			@Override
			public void onPreExecute(BackgroundTask task) {
				AppLog.debug(TAG, "checkToken onAsyncTaskPreExecute");
			}

			@Override
			public void doInBackground(BackgroundTask task) {
				AppLog.debug(TAG, "checkToken onAsyncTaskDoInBackground");
				try {
					String full = String.format(AppConfig.tokenCheckUrl);
					URL url;
					String data;
				    //Create and open Connection
				    url = new URL(full);
				    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				    //Server Read Time-out
				    urlConnection.setReadTimeout(10000 /* milliseconds */);
				    //Server Connection Timeout
				    urlConnection.setConnectTimeout(15000 /* milliseconds */);
				    urlConnection.setRequestMethod("POST");
				    urlConnection.setDoInput(true);
				    urlConnection.setDoOutput(true);
			         
			        //Collection of Params
			        data = URLEncoder.encode("token", "UTF-8") + "=" +URLEncoder.encode(token2, "UTF-8");
			        //Sending data to  server
			        OutputStream os = urlConnection.getOutputStream();
			        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			        writer.write(data);
			        writer.flush();
			        writer.close();
			         
			        //Get the Response from server
			        InputStream is = urlConnection.getInputStream();
			        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			    
			        String line = null;
			        String result = "";
			         
			        while((line = reader.readLine()) != null){
			            result += line;
			        }
			        try {
		                // Unlike the pay check, a reply without the result text or with bad JSON
		                // still sends 2, so the user lands on the login screen; only an I/O
		                // failure sends nothing.
		                if (result.indexOf("result") > -1) {
		                    JSONObject json = new JSONObject(result.toString());

		                    if (json.getString("result").equalsIgnoreCase("OK"))
		                    {
		         	        	loginHandler.sendEmptyMessage(1);
		                    }

		                    else
		                    {
		                    	loginHandler.sendEmptyMessage(2);
		                    }
		                }
		                else {
		                	loginHandler.sendEmptyMessage(2);
		                }
		            } catch (JSONException e) {
		                e.printStackTrace();
	                	loginHandler.sendEmptyMessage(2);
		            }

			        //Close the writer, reader
			        reader.close();
			        is.close();
			        urlConnection.disconnect();
			        os.close();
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
				AppLog.debug(TAG, "checkToken onAsyncTaskProgressUpdate");
				
			}

			@Override
			public void onPostExecute(BackgroundTask task) {
				AppLog.debug(TAG, "checkToken onAsyncTaskPostExecute");
			}
        	
        });
        tokenTask.execute();
	}

    // Volume Callback
    @Override
    public void onCouponAccepted() {
    	// Closes the volume overlay the same way as OnVolumeExit, then leaves this screen for
    	// MainLevelActivity.
    	AppLog.debug(TAG, "OnCouponHttpOkExit");
    	volumeWindows.setVisibility(View.GONE);
		FragmentTransaction transactionEmpty = getSupportFragmentManager().beginTransaction();
		transactionEmpty.replace(R.id.fragment_volume_windows, EmptyVolumeFragment.newEmptyInstance(), "FragmentVolumeEmpty");
		transactionEmpty.commit();
		
		Intent intent = new Intent(this, MainLevelActivity.class);
		startActivity(intent );
		
		finish();
    }

	/**
	 * Only RESULT_OK replies to request 1003, the code used when permissionHandler launches
	 * WatchModeActivity, are read for their action extra; any other result code, whatever the
	 * request code, marks the list as changed and reloads it.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		AppLog.debug(TAG, "onActivityResult = " + resultCode + " : " + requestCode);
	    super.onActivityResult(requestCode, resultCode, data);
	    if( resultCode == RESULT_OK )
    	{
			int nAction = 0;
			switch (requestCode) {
			case 1003:
				// A missing action extra yields 0, which matches neither case, so nothing happens
				// for it.
				nAction = data.getIntExtra("action", 0);
				switch (nAction) {
				case 2001:
					AppLog.debug(TAG, "onActivityResult = REQUEST_CODE_SUB_BACK : REQUEST_CODE_GO_SUB");
					// 2001 passes RESULT_OK on to this screen's caller and closes this screen as
					// well.
					setResult(RESULT_OK, new Intent());
					finish();
					return;
				// 2002 keeps the screen open, marks it changed for the exit button and fetches the
				// list again, which skips the token and pay checks.
				case 2002:
					AppLog.debug(TAG, "onActivityResult = REQUEST_CODE_SUB_BACK : REQUEST_CODE_UPDATE_LECTURE");
					needTopUpdate = true;
			        loadLectures();
					break;
				}
				break;
			}
    	}
    	else
    	{
			AppLog.debug(TAG, "onActivityResult = RESULT_FAILED");
			needTopUpdate = true;
	        loadLectures();
    	}
	}

	/**
	 * Dispatches by view id for the exit, notice, sound and start buttons registered in onCreate;
	 * other ids do nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_title_exit:
			AppLog.debug(TAG, "main_title_exit bNeedTopUpdate = " + needTopUpdate);
			// needTopUpdate becomes true only in onActivityResult, so RESULT_OK goes back only
			// after a playback screen has returned here.
			if( needTopUpdate ) {
				setResult(RESULT_OK, new Intent());
			}
			else{
				setResult(RESULT_CANCELED);
			}
			finish();
			break;
		case R.id.main_title_notice:
			AppLog.debug(TAG, "main_title_notice");
			startActivity(new Intent(
					Intent.ACTION_VIEW, 
					Uri.parse("http://m.academy.example/?s=notice")));
			break;
		case R.id.main_title_sound:
			AppLog.debug(TAG, "main_title_sound");
			// Makes the overlay visible and puts a new VolumeFragment under the tag
			// "FragmentVolume", which onKeyDown and onPause use to find it.
			volumeWindows.setVisibility(View.VISIBLE);
			FragmentTransaction transactionVolume = getSupportFragmentManager().beginTransaction();
			transactionVolume.replace(
				R.id.fragment_volume_windows, 
				VolumeFragment.newInstance(), 
				"FragmentVolume");
			transactionVolume.commit();
			break;
		case R.id.video_detail_start:
			AppLog.debug(TAG, "video_detail_start selectedItem = " + adapter.selectedPosition);
			// Nothing starts while the adapter is empty; otherwise the permission flow is posted
			// to run 10 ms later on permissionHandler's thread.
			if (adapter.getCount() > 0) permissionHandler.sendEmptyMessageDelayed(0, 10);
			break;
		default:
			break;
		}
	}

	/**
	 * Releases the finished player and builds a new one for the other track, registering this
	 * activity again, so the two tracks play one after another until the activity releases the
	 * player.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
			mediaPlayer.release();
			mediaPlayer = null;
			// The ternary switches soundIndex to the other track (0 becomes 1, 1 becomes 0), so the
			// two tracks alternate each time one ends.
			soundIndex = (soundIndex == 0) ? 1 : 0;
			AppLog.debug(TAG, "onCompletion = " + soundIndex);
			// MediaPlayer.create returns an already prepared player, so start can be called right
			// away.
			mediaPlayer = MediaPlayer.create(getApplicationContext(), soundIds[soundIndex]);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.start();
	}

	/**
	 * Checks that a token is stored, registers the call listener, starts music and reads the class
	 * values from the intent, then wires buttons, the overlay and the grid; the list itself is
	 * loaded later from onResume through the token and pay checks.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.debug(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		
		appContext = getBaseContext();
		setContentView(R.layout.lecture_movie);
		loginToken = AppPrefs.getToken();
		needTopUpdate = false;
		needReload = true;
		Intent intentLogin = null;
		
		// finish only schedules the close, so with no token the login screen is opened and the
		// rest of this setup still runs.
		if(loginToken != null){
			if(loginToken.length() <= 0){
				intentLogin = new Intent(LectureMovieActivity.this, LoginActivity.class);
				startActivity(intentLogin );
				finish();
			}
		} else {
			intentLogin = new Intent(LectureMovieActivity.this, LoginActivity.class);
			startActivity(intentLogin );
			finish();
		}
		
		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null) {
			// 전화 상태를 체크하기 위해 Listener 설정
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		soundIds[0] = R.raw.thejazzpiano;
		soundIds[1] = R.raw.jazzcomedy;
		
		Random rand = new Random();
		// nextInt(20) yields 0 to 19 and the remainder by 2 gives 0 or 1, for example 13 gives 1,
		// so the starting track is picked at random.
		soundIndex = rand.nextInt(20) % 2;
		mediaPlayer = MediaPlayer.create(getApplicationContext(), soundIds[soundIndex]);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.start();
			
		// Only stores the immersive flags; they take effect when onWindowFocusChanged reports
		// focus.
		decorView = getWindow().getDecorView();
		uiVisibility = getWindow().getDecorView().getSystemUiVisibility();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			uiVisibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			uiVisibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			uiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		
	    Intent intent = getIntent();
		// getExtras is read without a null check, so the launching intent has to carry extras;
		// keys that are absent give null values, which show as "null" in the header texts.
		cateno = intent.getExtras().getString("cateno");	
		classno = intent.getExtras().getString("classno");	
		level = intent.getExtras().getString("level");	
		title = intent.getExtras().getString("title");	
		AppLog.debug(TAG, "strCateno = " + cateno + ", strClassno : " + classno + ", strLevel : " + level + ", strTitle : " + title);

		noticeButton = (Button)this.findViewById(R.id.main_title_notice);
		noticeButton.setOnClickListener(this);
		soundButton = (Button)this.findViewById(R.id.main_title_sound);
		soundButton.setOnClickListener(this);
		exitButton = (Button)this.findViewById(R.id.main_title_exit);
		exitButton.setOnClickListener(this);

		volumeWindows = (LinearLayout)this.findViewById(R.id.volume_windows);
		// While the overlay is visible it consumes every touch, so views beneath it cannot be
		// tapped until it is hidden.
		volumeWindows.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {  	
		    	return v.getVisibility() != View.GONE;
		    }
		});
		// The adapter starts empty and gets its rows when loadLectures finishes.
		ArrayList<MediaInfo> lectureList = new ArrayList<>();
		adapter = new LectureProgressAdapter(this, lectureList);
		
		// 레벨
		TextView textView = (TextView)this.findViewById(R.id.text_lecture_level);
		textView.setText("[" + level + "]");

		// 강의 제목
		textView = (TextView)this.findViewById(R.id.text_lecture_title);
		textView.setText(title);
		
		// 클래스 번호
		textView = (TextView)this.findViewById(R.id.text_sub_detail_title);
		textView.setText(classno);

		gridView = (GridView)this.findViewById(R.id.gridview_lecture);
		gridView.setAdapter(adapter);
		
		exitButton = (Button)this.findViewById(R.id.main_title_exit);
		exitButton.setOnClickListener(this);
		detailTitle = (TextView)this.findViewById(R.id.movie_detail_title);
		detailThumb = (MGImageView)this.findViewById(R.id.movie_detail_thumb);
		statusText = (TextView)this.findViewById(R.id.text_lecture_status);
		typeText = (TextView)this.findViewById(R.id.text_lecture_type);
		
		startButton = (Button)this.findViewById(R.id.video_detail_start);
		startButton.setOnClickListener(this);
		// Fills the detail panel from the tapped lecture and marks it as selected; positions past
		// the end of lectures are ignored.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(
						AdapterView<?> parent, View view, int position, long id) {
                	if(position < lectures.size()) {
                		String title = lectures.get(position).getTitle();
                		String thumbnail = lectures.get(position).getThumbnail();
                		String status = lectures.get(position).getStatus();
                		String type = lectures.get(position).getType();
        				detailTitle.setText(title);
        	        	if(thumbnail != null){
        	    			ObvelioApplication.getImageLoader(LectureMovieActivity.this).displayImage(
        	    					thumbnail, detailThumb, imageOptions);
        	            }

        				if(status != null){
        					// A status of "75" is shown as " 75 / 100"; a missing status leaves a
        					// single space.
        					statusText.setText(" " + status + " / 100");
        				} else {
        					statusText.setText(" ");
        				}
        				typeText.setText(type);
        				adapter.selectedPosition = position;
        		        // The adapter is refreshed 10 ms later through a Handler on this thread
        		        // rather than inside the click callback.
        		        final Handler handler = new Handler();
        		        handler.postDelayed(new Runnable() {
        		          @Override
        		          public void run() {
        		        	  adapter.notifyDataSetChanged();
        		          }
        		        }, 10);
                	}
                }
            });
	}

	/**
	 * Releases the shared image loader, stops and frees the music player, cancels any running
	 * network tasks and removes the call listener.
	 */
	@Override
	public void onDestroy() {
		AppLog.debug(TAG, "onDestroy");
		super.onDestroy();

		ObvelioApplication.releaseImageLoader();
		try{
			if(mediaPlayer != null) {
				AppLog.debug(TAG, "release onDestroy");
				// Stopping a player in a state that does not allow it throws
				// IllegalStateException, which the catch below absorbs.
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		// cancel(true) asks each task to stop; the fields are cleared so no later code reuses a
		// cancelled task.
		if (lectureTask != null) {
			lectureTask.cancel(true);
			lectureTask = null;
		}
		if (tokenTask != null) {
			tokenTask.cancel(true);
			tokenTask = null;
		}
		if (payTask != null) {
			payTask.cancel(true);
			payTask = null;
		}
		if(telephonyManager != null) {
			// 전화 상태 Listener 해제
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}
	
	/**
	 * Volume keys are passed on to the volume fragment when it is showing, and the superclass
	 * result is still returned, so the key keeps its default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    if((keyCode == KeyEvent.KEYCODE_VOLUME_UP) ||
	    	(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) 
	    {
			AppLog.debug(TAG, "onKeyDown = " + keyCode);
			VolumeFragment fragmentVolume =
				(VolumeFragment)getSupportFragmentManager().findFragmentByTag("FragmentVolume");
			if (fragmentVolume != null) {
				AppLog.debug(TAG, "fragmentVolume = " + fragmentVolume.toString());
		    	fragmentVolume.onKeyDown(keyCode, event);
			}
	    }
	    return super.onKeyDown(keyCode, event);
	} 

	/**
	 * Removes the call listener so calls no longer restart music while the screen is hidden,
	 * pauses the music and closes the volume overlay if it is open.
	 */
	@Override
	public void onPause() {
		AppLog.debug(TAG, "onPause");
		super.onPause();
		if(telephonyManager != null) {
			// 전화 상태 Listener 해제
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}

		try{
			if(mediaPlayer != null && mediaPlayer.isPlaying() == true) {
				AppLog.debug(TAG, "pause onPause");
				mediaPlayer.pause();
			}			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		
		// Looking up the fragment by tag shows whether the overlay is open, since closing it swaps
		// the fragment for one with another tag.
		androidx.fragment.app.Fragment fragmentVolume =
			getSupportFragmentManager().findFragmentByTag("FragmentVolume");
		if (fragmentVolume != null) {
			AppLog.debug(TAG, "fragmentVolume = " + fragmentVolume.toString());

	    	volumeWindows.setVisibility(View.GONE);
			FragmentTransaction transactionEmpty = getSupportFragmentManager().beginTransaction();
			transactionEmpty.replace(R.id.fragment_volume_windows, EmptyVolumeFragment.newEmptyInstance(), "FragmentVolumeEmpty");
			transactionEmpty.commit();
		}	
		
 	}

	/**
	 * Registers the call listener again and resumes the music; while a reload is pending it starts
	 * the token, pay and list chain, and with no stored token that chain does not start.
	 */
	@Override
	protected void onResume() {
		AppLog.debug(TAG, "onResume");
		super.onResume();
		if(telephonyManager != null) {
			// 전화 상태를 체크하기 위해 Listener 설정
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}

		try{
			if(mediaPlayer != null && mediaPlayer.isPlaying() == false) {
				AppLog.debug(TAG, "start onResume");
				mediaPlayer.start();
			}			
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		
		if(needReload == true) {
			String strToken = AppPrefs.getToken();
			if(strToken != null){
				if(strToken.length() > 0){
					checkToken(strToken);
				}
			}			
		}
	}
	
	/**
	 * Applies the immersive flags each time the window regains focus, for example after a dialog
	 * closes; decorView is set in onCreate, before any focus change.
	 */
	@Override 
	public void onWindowFocusChanged(boolean hasFocus){ 
		if(hasFocus){
	        decorView.setSystemUiVisibility(uiVisibility);
		} 
	}

	/**
	 * With no connection it only shows the network dialog. Otherwise a worker fetches and parses
	 * the list and posts the adapter rebuild to the UI thread. onPostExecute then picks the
	 * selected lecture and fills the detail panel.
	 */
	public void loadLectures() {
        if (!NetworkUtil.isConnected(this)) {
        	errorDialog = new WirelessDialog(this, dismissListener, finishListener);
            errorDialog.show();
            return;
        }
        
    	lectureTask = new BackgroundTask(this);
    	lectureTask.setListener(new BackgroundTask.BackgroundTaskListener() {
			@Override
			public void onPreExecute(BackgroundTask task) {
				AppLog.debug(TAG, "LectureMovieActivity getData onAsyncTaskPreExecute");
			}
			@Override
			public void doInBackground(BackgroundTask task) {
				AppLog.debug(TAG, "LectureMovieActivity getData onAsyncTaskDoInBackground");
				try {
				    // With AppConfig.useServer false no request is made, and lectures keeps
				    // whatever value it had before.
				    if (AppConfig.useServer) {
			        	HttpFetcher client = new HttpFetcher();
				    	// When useAltLectureApi is true the request goes to lectureListUrl, and
				    	// when it is false it goes to lectureListAltUrl.
				    	if(AppConfig.useAltLectureApi) {
				    		// The format arguments are cateno, the classno escaped by Uri.encode
				    		// (a class number "A 1" becomes "A%201") and the login token read in
				    		// onCreate.
				    		String full = String.format(AppConfig.lectureListUrl, cateno, Uri.encode(classno), loginToken);
							InputStream is = client.fetch(full);
							// A null stream returns before lectures is assigned, so a first fetch
							// that fails leaves it null for onPostExecute.
							if(is == null){
								return;
							}
						    lectures = parseLectures(is);	
				    	} else {
				    		String full = String.format(AppConfig.lectureListAltUrl, cateno, Uri.encode(classno), loginToken);
							InputStream is = client.fetch(full);
							if(is == null){
								return;
							}
						    lectures = parseLectures(is);	
				    	}
					}		         
					// Adapter changes are posted to the UI thread; the adapter is cleared and
					// refilled from every parsed lecture, in the same order as lectures, so a grid
					// position is also an index into lectures.
					runOnUiThread(new Runnable() { public void run() {
					adapter.clear();
					for(int i=0; i<lectures.size(); i++) {
						adapter.addLecture(
								lectures.get(i).getClassno(), 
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
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			@Override
			public void onProgressUpdate(BackgroundTask task) {
				AppLog.debug(TAG, "LectureMovieActivity getData onAsyncTaskProgressUpdate");
			}
			// Chooses which lecture to select: a lecture number stored in AppPrefs takes priority;
			// otherwise the index saved when a lecture was launched is reused for the same class,
			// or item 0 for another class.
			@Override
			public void onPostExecute(BackgroundTask task) {
				AppLog.debug(TAG, "LectureMovieActivity getData onAsyncTaskPostExecute");
				// A failed first fetch leaves lectures null; the network dialog is shown instead.
				if(lectures == null) {
					errorDialog = new WirelessDialog(LectureMovieActivity.this, dismissListener, finishListener);
					errorDialog.show();
					return;
				}
				// The loop does not stop at the first match, so if several lectures share the
				// stored number the last one is selected; with no match the selection and the
				// detail panel are left as they were.
				String strLastLectureNo = AppPrefs.getLectureNo();
				if(strLastLectureNo.length() > 0) {
					for(int i = 0; i < lectures.size(); i++){
						if(strLastLectureNo.equalsIgnoreCase(lectures.get(i).getLecno())) {
		            		String title = lectures.get(i).getTitle();
		            		String thumbnail = lectures.get(i).getThumbnail();
		            		String status = lectures.get(i).getStatus();
		            		String type = lectures.get(i).getType();
	        				detailTitle.setText(title);
		                	if(thumbnail != null){
		                		ObvelioApplication.getImageLoader(LectureMovieActivity.this).displayImage(
		                				thumbnail, detailThumb, imageOptions);
		                    }
	        				if(status != null){
	        					statusText.setText(" " + status + " / 100");
	        				} else {
	        					statusText.setText(" ");
	        				}
	        				typeText.setText(type);
	        				adapter.selectedPosition = i;
						}
					}
				}
				else{
					int nCurrentItem = 0;
					// The saved index must be smaller than the list size even when item 0 would be
					// used. For example, with lastSelectItem 3 and 5 lectures in the same class,
					// item 3 is shown; in another class, item 0. With only 2 lectures the detail
					// panel is not filled at all.
					if(lastSelectItem < lectures.size()){
						if(lastClassNo.equals(classno) == true){
							nCurrentItem = lastSelectItem;
						}
	            		String title = lectures.get(nCurrentItem).getTitle();
	            		String thumbnail = lectures.get(nCurrentItem).getThumbnail();
	            		String status = lectures.get(nCurrentItem).getStatus();
	            		String type = lectures.get(nCurrentItem).getType();
        				detailTitle.setText(title);
                    	if(thumbnail != null){
                    		ObvelioApplication.getImageLoader(LectureMovieActivity.this).displayImage(
                				thumbnail, detailThumb, imageOptions);
                        }
        				if(status != null){
        					statusText.setText(" " + status + " / 100");
        				} else {
        					statusText.setText(" ");
        				}
        				typeText.setText(type);
        				adapter.selectedPosition = nCurrentItem;
					}
				}
				// The grid is redrawn 10 ms later so the highlighted cell follows the new
				// selectedPosition.
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
		          @Override
		          public void run() {
		        	  adapter.notifyDataSetChanged();
		          }
		        }, 10);
			}
			
    	});
    	lectureTask.execute();
	}

	/**
	 * Runs when the start button posts message 0; each message builds a new PermissionRequester
	 * that asks for storage, microphone and phone-state permissions before the lecture is
	 * launched.
	 */
	Handler permissionHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The granted path launches the selected lecture, and the denied path shows a toast
			// that lists the permissions refused.
			PermissionListener permissionListener = new PermissionListener() {
				@Override
				public void onPermissionGranted() {
					AppLog.info(TAG, "onPermissionGranted");

					// selectedPosition is used as an index into lectures because loadLectures
					// fills the adapter in the same order.
					int selectedPosition = adapter.selectedPosition;
					lastSelectItem = selectedPosition;
					lastClassNo = classno;
					AppLog.info(TAG, "nLastSelectItem = " + lastSelectItem);
					
					// Before launching, the selection and class are saved in the static fields so
					// that returning to this class restores the same item.
					MediaInfo info = lectures.get(selectedPosition);
					Intent i = new Intent(LectureMovieActivity.this, WatchModeActivity.class);
					i.putExtra("cateno", info.getCateno());
					i.putExtra("classno", info.getClassno());
					i.putExtra("level", info.getLevel());
					i.putExtra("title", info.getClassTitle());
					i.putExtra("lecno", info.getLecno());
					i.putExtra("titleVideo", info.getTitle());
					// lecnoTotal and lecnoPosition tell the playback screen the list size and
					// where the chosen lecture sits in it, for example 10 and 4 for the fifth of
					// ten.
					i.putExtra("lecnoTotal", lectures.size());
					i.putExtra("lecnoPosition", selectedPosition);
					i.putExtra("kormov", info.getKormov());
					startActivityForResult(i, 1003);
				}
				@Override
				public void onPermissionDenied(ArrayList<String> deniedPermissions) {
					Toast.makeText(LectureMovieActivity.this, getString(R.string.permission_reject_text) + deniedPermissions.toString(), Toast.LENGTH_LONG).show();
				}
			};
			
			//권한 요청하기.
			PermissionRequester permissionRequester = new PermissionRequester(appContext);
			permissionRequester.setPermissionListener(permissionListener);
			permissionRequester.setDeniedMessage(appContext.getString(R.string.permission_reject_text));
			// All four permissions go in one request; the grant callback runs only if the
			// requester reports them all granted, and otherwise the denied callback receives the
			// refused ones.
			permissionRequester.setPermissions(
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
					android.Manifest.permission.READ_EXTERNAL_STORAGE,
					android.Manifest.permission.RECORD_AUDIO, 
					android.Manifest.permission.READ_PHONE_STATE);
			permissionRequester.check();			
		}
	};

 }
