/*
 * A login screen that chains three background POST requests, each started only after the previous
 * one succeeds. The id and password go to the member endpoint, which returns a token. The token is
 * then sent to a payment check, whose result sets isPayor, and then to a last-lecture lookup. That
 * lookup stores category, class and lecture numbers and then opens the next screen. Each request
 * posts its outcome to a Handler field, and that handler starts the next step on the main thread.
 * onDestroy clears those handlers and cancels the tasks so no step runs once the activity is gone.
 */
package com.obvelio.realplayer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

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

import org.json.JSONException;
import org.json.JSONObject;

import app.task.BackgroundTask;
import app.util.NetworkUtil;
import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPrefs;
import app.ui.WirelessDialog;

public class LoginActivity extends Activity implements View.OnClickListener
{
	private static final String TAG = LoginActivity.class.getSimpleName();
	
	/**
	 * Each of the three task fields is replaced on every call of its starter method, so onDestroy
	 * can only cancel the most recent task of each kind.
	 */
	private BackgroundTask loginTask;
	private BackgroundTask payCheckTask;
	private BackgroundTask lastLectureTask;
	
	private EditText idEdit;
	private EditText passwordEdit;
	private ImageView loginButton;
	private ImageView registerButton;
	private ImageView naverButton;
	
	/**
	 * The dialog is created fresh each time a starter method finds no network, so this field
	 * always refers to the last one shown.
	 */
	private WirelessDialog confirmDialog;
	
	/**
	 * Written only by payCheckHandler, and read by navigateHandler to choose the next screen; it
	 * stays false until a payment check answers.
	 */
	private boolean isPayor = false;
	
	/**
	 * Both dialog buttons only dismiss the dialog; the user must press login again to retry.
	 */
	private View.OnClickListener dialogOkListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			confirmDialog.dismiss();
		}	
	};
	
	private View.OnClickListener dialogCancelListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			confirmDialog.dismiss();
		}
	};
	
	/**
	 * Third step of the chain, called from payCheckHandler. On success it posts message 12 to
	 * navigateHandler, which leaves this screen.
	 */
	public void checkLastLecture(final String token)
	{
		AppLog.debug(TAG, "checkLastLecture");
		
		// Without a connection the request is not made, and the login button is enabled again so
		// the user can retry after the dialog.
		if (!NetworkUtil.isConnected(this))
		{	
			confirmDialog = new WirelessDialog(this, dialogOkListener, dialogCancelListener);
			confirmDialog.show();
			
			loginButton.setEnabled(true);
			
			return; 
		}
		
		lastLectureTask = new BackgroundTask(this);
		lastLectureTask.setListener(new BackgroundTask.BackgroundTaskListener ()
		{
			@Override
			public void doInBackground(BackgroundTask backgroundTask)
			{
				AppLog.debug(TAG, "checkLastLecture onAsyncTaskDoInBackground");
				
				try
				{
					String urlString = String.format(AppConfig.lastLectureUrl);
					URL url = new URL (urlString);
					HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
					
					// Connecting may take up to 15 seconds, and each read may then wait up to 10
					// seconds; a timeout surfaces as an IOException below.
					httpCon.setReadTimeout(10000);
					httpCon.setConnectTimeout(15000);
					httpCon.setRequestMethod("POST");
					httpCon.setDoInput(true);
					httpCon.setDoOutput(true);
					
					// The token is form-encoded as the only field, so a token "a b" is sent as
					// token=a+b.
					String postData = URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(token, "UTF-8");

					OutputStream os = httpCon.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					writer.write(postData);
					writer.flush();
					writer.close();

					InputStream is = httpCon.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					String line = null;
					String receivData = "";
					// readLine drops line breaks, so a multi-line reply is joined into one string;
					// JSON still parses because the breaks were only whitespace.
					while((line = reader.readLine()) != null)
					{
						receivData += line;
					}
					
					try
					{	
						JSONObject jObj = new JSONObject(receivData.toString());
						
						// All three keys are read before anything is stored, so a reply missing
						// any of them throws JSONException and leaves the saved numbers unchanged.
						// Navigation then does not happen.
						String cateno = jObj.getString("cateno");
						String classno = jObj.getString("classno");
						String lecno = jObj.getString("lecno");
						
						AppPrefs.setCategoryNo(cateno);
						AppPrefs.setClassNo(classno);
						AppPrefs.setLectureNo(lecno);
						
						// Posting is skipped once the task is cancelled, which onDestroy does, so
						// a finished activity is not asked to navigate.
						if (!backgroundTask.isCancelled())
							navigateHandler.sendEmptyMessage(12);
						
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}	
			
					reader.close();
					is.close();
					httpCon.disconnect();
					os.close();
				}
				catch ( MalformedURLException e )
				{
					e.printStackTrace();
				}
				catch ( UnsupportedEncodingException e )
				{
					e.printStackTrace();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
			
			@Override
			public void onPreExecute(BackgroundTask backgroundTask)
			{
				AppLog.debug(TAG, "checkLastLecture onAsyncTaskPreExecute");
			}
			
			@Override
			public void onPostExecute(BackgroundTask backgroundTask)
			{
				AppLog.debug(TAG, "checkLastLecture onAsyncTaskPostExecute");
			}
			
			@Override
			public void onProgressUpdate(BackgroundTask backgroundTask)
			{
				AppLog.debug(TAG, "checkLastLecture onAsyncTaskProgressUpdate");
			}
		});
		
		// The listener's doInBackground runs through BackgroundTask; its results reach the UI only
		// through navigateHandler.
		lastLectureTask.execute();
	}
	
	/**
	 * Message 0 means login succeeded. Messages 1 to 3 show an alert for bad credentials, an empty
	 * id or an empty password, and re-enable the button.
	 * A failed login request or an unreadable answer also sends 1.
	 */
	public Handler loginHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Values other than 0 to 3 fall through the switch and do nothing.
			switch ( msg.what )
			{
			case 0:
				// The token is read back from AppPrefs instead of msg.obj; requestLogin saves it
				// before posting message 0.
				String token = AppPrefs.getToken();
				checkPayOrFree(token);
				break;
				
			case 1:
				loginButton.setEnabled(true);
				NetworkUtil.showAlert(LoginActivity.this, R.string.app_login_title, R.string.app_login_check_id_password);
				break;
				
			case 2:
				loginButton.setEnabled(true);
				NetworkUtil.showAlert(LoginActivity.this, R.string.app_login_title, R.string.app_login_id_hint);
				break;
				
			case 3:
				loginButton.setEnabled(true);
				NetworkUtil.showAlert(LoginActivity.this, R.string.app_login_title, R.string.app_login_password_hint);
				break;
			}
		}
	};
	
	/**
	 * First step of the chain, called from onClick after both fields are checked as non-empty.
	 * Success leads to loginHandler case 0, and any failure leads to case 1.
	 */
	public void requestLogin(final String id, final String password)
	{
		AppLog.debug(TAG, "checkLoginID");

		if (!NetworkUtil.isConnected(this))
		{	
			confirmDialog = new WirelessDialog(this, dialogOkListener, dialogCancelListener);
			confirmDialog.show();
			
			loginButton.setEnabled(true);
			
			return; 
		}
		
		loginTask = new BackgroundTask(this);
		loginTask.setListener(new BackgroundTask.BackgroundTaskListener ()
		{
			@Override
			public void doInBackground(BackgroundTask backgroundTask)
			{
				AppLog.debug(TAG, "checkLoginID onAsyncTaskDoInBackground");
				
				try
				{
					String urlString = String.format(AppConfig.memberUrl + "?s=loginproc");

					URL url = new URL (urlString);
					HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
					
					httpCon.setReadTimeout(10000);
					httpCon.setConnectTimeout(15000);
					httpCon.setRequestMethod("POST");
					httpCon.setDoInput(true);
					httpCon.setDoOutput(true);
					
					String ref = "rt";
					String ver = "api";
					// The model string is sent twice: it picks the ref value and also travels in
					// its own field.
					String model = Build.MODEL;

					// Only these five model names, matched ignoring case, switch ref to rt_tab;
					// every other device sends rt.
					if (model.equalsIgnoreCase("LG-V525S1") || model.equalsIgnoreCase("LG-V525S2") || model.equalsIgnoreCase("LG-V525S3") || model.equalsIgnoreCase("LG-V498S1") || model.equalsIgnoreCase("LG-V498S2"))
						ref = "rt_tab";
					
					// Example: id user1 and password "a b" on an unlisted device give
					// input_id=user1&input_pw=a+b&ref=rt&model=<model>&ver=api.
					String postData = URLEncoder.encode("input_id", "UTF-8") + "=" + URLEncoder.encode(id, "UTF-8") + "&"
							+ URLEncoder.encode("input_pw", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8") + "&"
							+ URLEncoder.encode("ref", "UTF-8") + "=" + URLEncoder.encode(ref, "UTF-8") + "&"
							+ URLEncoder.encode("model", "UTF-8") + "=" + URLEncoder.encode(Build.MODEL, "UTF-8") + "&"
							+ URLEncoder.encode("ver", "UTF-8") + "=" + URLEncoder.encode(ver, "UTF-8");
					
					OutputStream os = httpCon.getOutputStream();
					
					// the password is masked before the post data is logged
					String passwordField = URLEncoder.encode("input_pw", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8");
					AppLog.debug(TAG, "postData = " + postData.replace(passwordField, URLEncoder.encode("input_pw", "UTF-8") + "=****"));
					
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					writer.write(postData);
					writer.flush();
					writer.close();

					InputStream is = httpCon.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					String line = null;
					String receivData = "";
					while((line = reader.readLine()) != null)
					{
						receivData += line;
					}
					
					try
					{
						// This cheap substring test runs before JSON parsing. A body without
						// "result" counts as a rejected login (message 1), while a body that
						// mentions it but is not valid JSON or has no token is refused the same way.
						if (receivData.indexOf("result") > -1)
						{
							JSONObject jObj = new JSONObject(receivData.toString());
							
							// A result other than ok, in any letter case, is treated as a rejected
							// login.
							if ( jObj.getString("result").equalsIgnoreCase("ok") )
							{
								// getString throws if the token key is absent, which lands in the
								// JSONException handler and so sends message 1.
								String token = jObj.getString("token");
								AppPrefs.saveToken(token);
								
								Message msg = loginHandler.obtainMessage();
								msg.what = 0;
								msg.obj = token;
								loginHandler.sendMessage(msg);
							}
							else if (!backgroundTask.isCancelled())
							{
								loginHandler.sendEmptyMessage(1);
							}
						}
						else if (!backgroundTask.isCancelled())
						{
							loginHandler.sendEmptyMessage(1);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						if (!backgroundTask.isCancelled())
							loginHandler.sendEmptyMessage(1);
					}	
			
					reader.close();
					is.close();
					httpCon.disconnect();
					os.close();
				}
				catch ( MalformedURLException e )
				{
					e.printStackTrace();
				}
				catch ( UnsupportedEncodingException e )
				{
					e.printStackTrace();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
					// A timeout, a dropped network or an HTTP error status gets the same alert,
					// unless the screen is gone.
					if (!backgroundTask.isCancelled())
						loginHandler.sendEmptyMessage(1);
				}
			}
			
			@Override
			public void onPreExecute(BackgroundTask backgroundTask)
			{
				AppLog.debug(TAG, "checkLoginID onAsyncTaskPreExecute");
			}
			
			@Override
			public void onPostExecute(BackgroundTask backgroundTask)
			{
				AppLog.debug(TAG, "checkLoginID onAsyncTaskPostExecute");
			}
			
			@Override
			public void onProgressUpdate(BackgroundTask backgroundTask)
			{
				AppLog.debug(TAG, "checkLoginID onAsyncTaskProgressUpdate");
			}
		});
		
		loginTask.execute();
	}
	
	/**
	 * Second step's outcome: 10 marks a paying user and 11 marks a non-paying one. Both re-enable
	 * the button and go on to the last-lecture lookup with the saved token.
	 */
	public Handler payCheckHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch ( msg.what )
			{
			case 10:
				loginButton.setEnabled(true);
				isPayor = true;
				break;
			case 11:
				loginButton.setEnabled(true);
				isPayor = false;
				break;	
			// Any other value returns before the lookup, so only 10 and 11 continue the chain.
			default:
				return;
			}
			
			String token = AppPrefs.getToken();
			checkLastLecture(token);
		}
	};
	
	/**
	 * Second step, called from loginHandler case 0 with the token that the login reply provided.
	 */
	public void checkPayOrFree(final String token)
	{
		AppLog.debug(TAG, "checkLoginID");
		
		if (!NetworkUtil.isConnected(this))
		{	
			confirmDialog = new WirelessDialog(this, dialogOkListener, dialogCancelListener);
			confirmDialog.show();
			
			loginButton.setEnabled(true);
			
			return; 
		}
		
		payCheckTask = new BackgroundTask(this);
		payCheckTask.setListener(new BackgroundTask.BackgroundTaskListener ()
		{
			@Override
			public void doInBackground(BackgroundTask backgroundTask)
			{
				AppLog.debug(TAG, "checkPayorFreeID onAsyncTaskDoInBackground");
				
				try
				{
					String urlString = String.format(AppConfig.payCheckUrl);
					URL url = new URL (urlString);
					HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
					
					httpCon.setReadTimeout(10000);
					httpCon.setConnectTimeout(15000);
					httpCon.setRequestMethod("POST");
					httpCon.setDoInput(true);
					httpCon.setDoOutput(true);
					
					String postData = URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(token, "UTF-8");

					OutputStream os = httpCon.getOutputStream();
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					writer.write(postData);
					writer.flush();
					writer.close();

					InputStream is = httpCon.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					String line = null;
					String receivData = "";
					while((line = reader.readLine()) != null)
					{
						receivData += line;
					}
					
					try
					{
						// A reply without "result" posts nothing, and a JSON error posts nothing
						// either, so the last-lecture lookup is not started in those cases.
						if (receivData.indexOf("result") > -1)
						{
							JSONObject jObj = new JSONObject(receivData.toString());
							
							if ( jObj.getString("result").equalsIgnoreCase("ok") )
							{
								// The paid flag is stored in AppPrefs as well as being passed to
								// the handler. Other screens can then read it after this activity
								// has finished.
								AppPrefs.setPaid(true);
								payCheckHandler.sendEmptyMessage(10);
							}
							else
							{
								AppPrefs.setPaid(false);
								payCheckHandler.sendEmptyMessage(11);
							}
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}	
			
					reader.close();
					is.close();
					httpCon.disconnect();
					os.close();
				}
				catch ( MalformedURLException e )
				{
					e.printStackTrace();
				}
				catch ( UnsupportedEncodingException e )
				{
					e.printStackTrace();
				}
				catch ( IOException e )
				{
					e.printStackTrace();
				}
			}
			
			@Override
			public void onPreExecute(BackgroundTask backgroundTask)
			{
				AppLog.debug(TAG, "checkPayorFreeID onAsyncTaskPreExecute");
			}
			
			@Override
			public void onPostExecute(BackgroundTask backgroundTask)
			{
				AppLog.debug(TAG, "checkPayorFreeID onAsyncTaskPostExecute");
			}
			
			@Override
			public void onProgressUpdate(BackgroundTask backgroundTask)
			{
				AppLog.debug(TAG, "checkPayorFreeID onAsyncTaskProgressUpdate");
			}
		});
		
		payCheckTask.execute();
	}
	
	/**
	 * Final step, reached by message 12 from checkLastLecture. It ignores msg.what, so any message
	 * sent here navigates and finishes this activity.
	 */
	public Handler navigateHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Intent intent;

			// Paying users always go to MainLevelActivity. Other users go there only when
			// AppConfig.isFreeVersion is set, and otherwise to FreeLectureMovieActivity.
			if (isPayor == Boolean.TRUE)
			{
				// The button is re-enabled in both branches before the screen is left.
				loginButton.setEnabled(true);
				
				intent = new Intent(LoginActivity.this, MainLevelActivity.class);
			}
			else
			{
				loginButton.setEnabled(true);
				
				if (AppConfig.isFreeVersion)
					intent = new Intent(LoginActivity.this, MainLevelActivity.class);
				else
					intent = new Intent(LoginActivity.this, FreeLectureMovieActivity.class);		
			}
			
			startActivity(intent);
			
			finish();
		}
	};
	
	/**
	 * Hides the soft keyboard for whichever view has focus; with no focused view it does nothing.
	 */
	public void linearOnClick(View view)
	{
		AppLog.debug(TAG, "linearOnClick");

		View v = this.getCurrentFocus();
		if (v != null)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.image_login_button:
			AppLog.debug(TAG, "image_login_button");
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(idEdit.getWindowToken(), 0);
			
			// The id is checked before the password, so when both are empty only message 2, the id
			// alert, is shown.
			if ( idEdit.getText().toString() == null || idEdit.getText().toString().length() <= 0 )
			{
				loginHandler.sendEmptyMessage(2);
				loginButton.setEnabled(true);
				return;
			}
			else if ( passwordEdit.getText().toString() == null || passwordEdit.getText().toString().length() <= 0 )
			{	
				loginHandler.sendEmptyMessage(3);
				loginButton.setEnabled(true);
				return;
			}

			// The button stays disabled while requests are in flight; each failure path enables it
			// again, as do the handler cases for 1 to 3 and 10 to 11.
			loginButton.setEnabled(false);
			
			requestLogin(idEdit.getText().toString(), passwordEdit.getText().toString());
			break;
			
		case R.id.image_login_register:
			AppLog.debug(TAG, "image_login_register");
			Intent intent; 
			String model = Build.MODEL;
			
			// The same five model names as in requestLogin choose ref=rt_tab for the registration
			// page; any other device gets ref=rt.
			if (model.equalsIgnoreCase("LG-V525S1") || model.equalsIgnoreCase("LG-V525S2") || model.equalsIgnoreCase("LG-V525S3") || model.equalsIgnoreCase("LG-V498S1") || model.equalsIgnoreCase("LG-V498S2"))
			{
				intent = new Intent(ObvelioApplication.getAppContext(), RegisterWebActivity.class);
				// RegisterWebActivity receives the full page address in the registerURL extra.
				intent.putExtra("registerURL", AppConfig.memberUrl + "?s=join&ref=rt_tab");
			}
			else
			{
				intent = new Intent(ObvelioApplication.getAppContext(), RegisterWebActivity.class);
				intent.putExtra("registerURL", AppConfig.memberUrl + "?s=join&ref=rt");
			}
			
			startActivity(intent);
			break;
		
		case R.id.image_login_naver:
			AppLog.debug(TAG, "image_login_register");
			 
			// The model variable declared in the register case is reused here, because both cases
			// share the switch's scope.
			model = Build.MODEL;
			
			if (model.equalsIgnoreCase("LG-V525S1") || model.equalsIgnoreCase("LG-V525S2") || model.equalsIgnoreCase("LG-V525S3") || model.equalsIgnoreCase("LG-V498S1") || model.equalsIgnoreCase("LG-V498S2"))
			{
				intent = new Intent(ObvelioApplication.getAppContext(), RegisterWebActivity.class);
				// Unlike the registration address, this one also carries the device model, for
				// example ?s=login&ref=rt&model=<model>.
				intent.putExtra("registerURL", AppConfig.memberUrl + "?s=login&ref=rt_tab&model="+model);
			}
			else
			{
				intent = new Intent(ObvelioApplication.getAppContext(), RegisterWebActivity.class);
				intent.putExtra("registerURL", AppConfig.memberUrl + "?s=login&ref=rt&model="+model);
			}
			
			startActivity(intent);
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		AppLog.debug(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main_login);
		
		idEdit = (EditText)findViewById(R.id.login_edit_id);
		passwordEdit = (EditText)findViewById(R.id.login_edit_password);
		
		loginButton = (ImageView)findViewById(R.id.image_login_button);
		loginButton.setOnClickListener(this);
		
		registerButton = (ImageView)findViewById(R.id.image_login_register);
		registerButton.setOnClickListener(this);
		
		naverButton = (ImageView)findViewById(R.id.image_login_naver);
		naverButton.setOnClickListener(this);
		// The button keeps its click listener but is hidden, so this branch of onClick cannot be
		// reached from the screen.
		naverButton.setVisibility(View.GONE);
		
		CheckBox autoSave = (CheckBox)findViewById(R.id.check_auto_save);
		// The checkbox starts from the stored logged-in flag, and each change is written straight
		// back through AppPrefs.setLoggedIn.
		autoSave.setChecked(AppPrefs.isLoggedIn());
		autoSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				switch ( buttonView.getId() )
				{
					case R.id.check_auto_save:
						AppPrefs.setLoggedIn(isChecked);
						break;
				}
			}
		});
	}

	@Override
	public void onPause()
	{
		AppLog.debug(TAG, "onPause");

		super.onPause();

	}

	@Override
	public void onDestroy()
	{
		AppLog.debug(TAG, "onDestroy");

		super.onDestroy();
		
		// Removing queued messages stops a handler from touching views or starting the next
		// request after the activity is destroyed.
		loginHandler.removeCallbacksAndMessages(null);
		payCheckHandler.removeCallbacksAndMessages(null);
		navigateHandler.removeCallbacksAndMessages(null);

		// Cancelling makes backgroundTask.isCancelled() true inside the running requests. Their
		// guarded posts to loginHandler and navigateHandler are then skipped.
		if ( loginTask != null )
			loginTask.cancel(true);
		
		if ( payCheckTask != null )
			payCheckTask.cancel(true);
		
		if ( lastLectureTask != null )
			lastLectureTask.cancel(true);
		
		// The keyboard is hidden for whatever view still has focus, just as in linearOnClick.
		View v = this.getCurrentFocus();
		if (v != null)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

}
