/*
 * Gates start-up before the main screens. After a short delay it requests storage, audio and
 * phone-state permissions and unpacks speech-engine data once. It then stops on a warning dialog
 * if the device is rooted or the SHA-256 of the signing certificate differs from a remote-config
 * value; otherwise it checks the stored token. Each step posts to a Handler on the main thread:
 * token check, then pay check, then last-lecture lookup, then navigation, with the login screen as
 * the fallback. isPaidUser, set between the pay check and the last-lecture lookup, picks the final
 * screen, and onDestroy clears queued messages and cancels the running tasks.
 */
package com.obvelio.realplayer.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import app.task.BackgroundTask;
import app.util.NetworkUtil;
import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPrefs;
import app.device.RootDetector;
import app.ui.WirelessDialog;

import com.cylazo.stt.DioSDKcfg;
import com.cylazo.stt.common.CommonFunc;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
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
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SplashActivity
 * 
 * About Spash Layout Setting
 * 
 */
public class SplashActivity extends AppCompatActivity {

	private static final String TAG = SplashActivity.class.getSimpleName();
	private View decorView;
	private int systemUiFlags;
	private Context appContext;
	/**
	 * Written by payResultHandler just before the last-lecture request starts, and read later by
	 * navigationHandler to choose the destination.
	 */
	private boolean isPaidUser = false;
	/**
	 * Set in onCreate; the root check in the permission callback needs it as an Activity.
	 */
	private Activity activity;
	/**
	 * The three task references are kept only so onDestroy can cancel whatever is still running.
	 */
	private BackgroundTask tokenTask;
	private BackgroundTask payCheckTask;
	private BackgroundTask lastLectureTask;
	/**
	 * Replaced each time a check finds no network; both click listeners dismiss whichever dialog
	 * was shown last.
	 */
	private WirelessDialog errorDialog;
	private FirebaseRemoteConfig mRemoteConfig;

	/**
	 * Created with the activity on the main thread, so its messages run there. onCreate posts to
	 * it after 500 ms, and it builds and starts the permission request.
	 */
	Handler permissionHandler = new Handler(){
		
		public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
    		PermissionListener permissionlistener = new PermissionListener() {
    			@Override
    			public void onPermissionGranted() {
    				AppLog.d(TAG,"onPermissionGranted");
    				
    				// Unpacks only on the first run; the flag is set after the three archives are
    				// unpacked, so a process killed during unzip repeats it on the next start.
    				if (!AppPrefs.isUnzipped()) {
    	    			unzipEngineData();
    	    			AppPrefs.setUnzipped(true);
    				}

    		    	// A rooted device only gets the warning dialog and never reaches the
    		    	// remote-config or token steps.
    		    	if(RootDetector.isDeviceRooted(activity)){
    		    		fakeAppHandler.sendEmptyMessageDelayed(0, 10);
    		    	}else{
    		    		initRemoteConfig();
    		    	}
    			}

    			@Override
    			public void onPermissionDenied(ArrayList<String> deniedPermissions) {
    				// The denied names are appended through ArrayList.toString, e.g.
    				// "[android.permission.RECORD_AUDIO]", and the splash then closes.
    				Toast.makeText(SplashActivity.this, getString(R.string.permission_deny_text) +deniedPermissions.toString(), Toast.LENGTH_LONG).show();
    				finish();
    			}
    		};
    		PermissionRequester permissionRequester = new PermissionRequester(appContext);
    		permissionRequester.setPermissionListener(permissionlistener);
    		permissionRequester.setDeniedMessage(appContext.getString(R.string.permission_reject_text));
    		// All four must be granted for onPermissionGranted; a denial of any one ends the
    		// activity.
    		permissionRequester.setPermissions(
    				Manifest.permission.WRITE_EXTERNAL_STORAGE
    				, Manifest.permission.READ_EXTERNAL_STORAGE
    				, Manifest.permission.RECORD_AUDIO
    				, Manifest.permission.READ_PHONE_STATE
    				);
    		permissionRequester.check();
		}
	};


	/**
	 * Posted only after the certificate hash matches the remote value. A null or empty stored
	 * token goes straight to login; otherwise the token is sent to the server.
	 */
	Handler tokenHandler = new Handler(){
		public void handleMessage(Message msg) {
            super.handleMessage(msg);
        	
			String strToken = AppPrefs.getToken();
            
        	Intent intent;
			if (strToken != null) {
            	
	    		// 2.API에 토큰값 전달하여 확인
            	if (strToken.length() > 0) {
            		checkToken(strToken);
            	} else {
            		intent = new Intent(SplashActivity.this, LoginActivity.class);
            		startActivity(intent);
            		finish();	            		
            	}
            } else {
            	intent = new Intent(SplashActivity.this, LoginActivity.class);
        		startActivity(intent);
        		finish();	            		
            }
            
		}
        
    };

    /**
     * Shows a dialog that cannot be cancelled and whose only button closes the activity; it is
     * used both for rooted devices and for a certificate hash mismatch.
     */
    Handler fakeAppHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);


            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SplashActivity.this);

            alertDialog.setMessage(appContext.getString(R.string.fakeapp_check));
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(appContext.getString(R.string.app_confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            AlertDialog mAlertDialog = alertDialog.create();

            mAlertDialog.show();

        }
    };
    
	/**
	 * 1 means the server accepted the token, 2 means it did not. For 1, the pay check runs only if
	 * the user is logged in and the stored key is non-empty. Otherwise nothing is started.
	 * A token or last-lecture request that fails on the network also sends 2.
	 */
	public Handler tokenResultHandler = new Handler(){
		public void handleMessage(Message msg) {
			Intent intent;
			switch (msg.what) {
			case 1:
				// A valid token is not enough: without the logged-in flag the user still goes to
				// login.
				if(AppPrefs.isLoggedIn()){
					// The stored token serves as the login ID sent to the pay check.
					String checkLoginID = AppPrefs.getToken();
					
					if (checkLoginID != null) {
						if (checkLoginID.length() > 0) {
							// 2.checkPaidorFree API 호출
							checkPayOrFree(checkLoginID);
						}
					}
				}else{
					intent = new Intent(SplashActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
				}
				
				break;
			case 2:
				intent = new Intent(SplashActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();	            		
			break;
			}
		    
		}
        
    };
	
    /**
     * 10 means paid and 11 means unpaid, both posted from the pay-check task. Each case then runs
     * the last-lecture lookup with the stored token; they differ only in isPaidUser.
     */
    public Handler payResultHandler = new Handler(){
    	
		public void handleMessage(Message msg) {
			 
		    switch (msg.what) {
		    case 10:
		    	isPaidUser = true;
		    	// 1. 마지막 강좌 다시 오픈
		    	String strCheckLoginID = AppPrefs.getToken();
		    	checkLastLecture(strCheckLoginID);
		    	break;
		    case 11:
		    	isPaidUser = false;
		    	// 1. 마지막 강좌 다시 오픈
		    	String recheckLoginID = AppPrefs.getToken();
		    	checkLastLecture(recheckLoginID);
		    	break;
		    }
		}
    	
    };
    
    /**
     * msg.what is ignored. A paid user always goes to MainLevelActivity; an unpaid user goes there
     * only when AppConfig.isFreeVersion is set, and to FreeLectureMovieActivity otherwise.
     */
    public Handler navigationHandler = new Handler(){
    	
		public void handleMessage(Message msg) {
			
			Intent intent;
			
		    if (isPaidUser == true) {
				intent = new Intent(SplashActivity.this, MainLevelActivity.class);
			} else {
				if(AppConfig.isFreeVersion){
					intent = new Intent(SplashActivity.this, MainLevelActivity.class);
				}else{
					intent = new Intent(SplashActivity.this, FreeLectureMovieActivity.class);
				}
			}
			
			startActivity(intent);
			finish();
		}
    	
    };
    
    /**
     * Two lowercase hex digits per byte, e.g. {0x0A, 0xF3} gives "0af3"; the mask turns the signed
     * byte into an int from 0 to 255 before formatting.
     */
    private String toHex(byte[] bytes) {
        StringBuilder retString = new StringBuilder();
        for (byte aByte : bytes) {
            retString.append(String.format("%02x", aByte & 0xff));
        }
        return retString.toString();
    }

    /**
     * Case-insensitive, so an uppercase hex value in remote config still matches the lowercase
     * string from toHex; returns true when the two differ.
     */
    private Boolean isKeyHashMismatch(String realString){

        String mKeyHash = getKeyHash();

        if(mKeyHash.equalsIgnoreCase(realString)){
            return false;
        }else{
            return true;
        }
    }

    // 엔진 데이터 파일 압축 풀기.
    private void unzipEngineData() {
    	// Three raw archives are unpacked; the nomedia archive goes into the same folder as the
    	// engine database.
    	CommonFunc.UnZipRawData(getBaseContext(), R.raw.engine_db, DioSDKcfg.DIOSTT_EDU_ENG_API_RESOURCE_PATH, false);
    	CommonFunc.UnZipRawData(getBaseContext(), R.raw.ref_data, DioSDKcfg.REFERENCE_RESOURCE_PATH, false);
        CommonFunc.UnZipRawData(getBaseContext(), R.raw.nomedia, DioSDKcfg.DIOSTT_EDU_ENG_API_RESOURCE_PATH, false);
    }
    
    /**
     * A minimum fetch interval of 0 makes every launch fetch fresh values, and the XML defaults
     * apply to keys the server does not send. If fetchAndActivate fails, neither handler is
     * posted.
     */
    private void initRemoteConfig(){

        mRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0)
                .build();
        mRemoteConfig.setConfigSettings(remoteConfigSettings);

        mRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        // The listener is tied to this activity, so the Tasks API drops it when the activity
        // stops.
        mRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            // Expected to hold the hex SHA-256 of the release signing certificate,
                            // in the same form getKeyHash produces.
                            String sha256checksum = mRemoteConfig.getString("android_key_sha256_release");
                            Boolean bIsKeyHashMismatch = isKeyHashMismatch(sha256checksum);

                            // A mismatch shows the blocking dialog after 10 ms; a match starts the
                            // token check after 10 ms.
                            if(bIsKeyHashMismatch){
                                fakeAppHandler.sendEmptyMessageDelayed(0, 10);
                            }else{
                                tokenHandler.sendEmptyMessageDelayed(0, 10);
                            }
                        }
                    }
                });
    }

    /**
     * Hashes each signing certificate with SHA-256 and hex-encodes it. Returns "" if the package
     * lookup or digest fails.
     */
    private String getKeyHash() {
        PackageManager pm = appContext.getPackageManager();
        String packageName = appContext.getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;

        String keyHash = "";
        try {
            packageInfo = pm.getPackageInfo(packageName,flags);
            Signature[] signatures = packageInfo.signatures;

            // keyHash is overwritten on each pass, so with several signers only the last one's
            // hash is returned.
            for (int i = 0; i < packageInfo.signatures.length; i++) {
                MessageDigest md;

                md = MessageDigest.getInstance("SHA-256");
                md.update(signatures[i].toByteArray());
                byte[] hashKey = null;
                hashKey = md.digest();
                keyHash = toHex(hashKey);
            }
        }catch(Exception e){
            e.getStackTrace();
        }

        return keyHash;
    }
    
    /**
     * Offline, it shows the wireless dialog and sends no request. Online, it POSTs the token to
     * AppConfig.lastLectureUrl on a background task, stores the returned category, class and
     * lecture numbers, and then posts to navigationHandler.
     */
    public void checkLastLecture(final String token) {
    	AppLog.i(TAG, "checkLastLecture");
    	
    	if (!NetworkUtil.isConnected(this)){
			errorDialog = new WirelessDialog(this, dismissListener, closeListener);
			errorDialog.show();
          
    	}else{
    		
			lastLectureTask = new BackgroundTask(this);
	        lastLectureTask.setListener(new BackgroundTask.BackgroundTaskListener() {
	            // 배경 작업이 시작하기 직전에 호출된다.
	            // UI 작업을 진행하면 된다.
	            @Override
	            public void onPreExecute(BackgroundTask task) {
	                AppLog.i(TAG, "checkLastLecture onAsyncTaskPreExecute");
	             }
	            
	            // 배경 작업을 진행한다.
	            // 화면을 변경할 수 없다.
	            @Override
	            public void doInBackground(BackgroundTask task) {
	                AppLog.i(TAG, "checkLastLecture onAsyncTaskDoInBackground");
	                try {
						
						// With no format arguments this yields the configured URL unchanged.
						String strUrl = String.format(AppConfig.lastLectureUrl);
						URL url = new URL(strUrl);
						HttpURLConnection httpCon = (HttpURLConnection)url.openConnection();
						// Read timeout is 10 s and connect timeout is 15 s. A timeout ends in the
						// IOException catch, which sends the user to login.
						httpCon.setReadTimeout(10000);
						httpCon.setConnectTimeout(15000);
						httpCon.setRequestMethod("POST");
						httpCon.setDoInput(true);
						httpCon.setDoOutput(true);
						
						// 전송변수
						String data = URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(token, "UTF-8");
	
			            OutputStream outStream = httpCon.getOutputStream();
			            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outStream, "UTF-8"));
						writer.write(data);
						writer.flush();
						// The request body must be written and closed before getInputStream, which
						// sends it and waits for the reply.
						writer.close();
						
						// 서버에 결과 값 요청
						InputStream inStream = httpCon.getInputStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
						
						String line;
						String receiveVal = "";
						
						// Lines are joined without separators, which is harmless for a JSON body.
						while((line = reader.readLine()) != null) {
						    receiveVal += line;
						}
						
				        try {
							JSONObject json = new JSONObject(receiveVal.toString());
							
							// All three keys are read before anything is stored, so a missing key
							// throws before any preference changes and no navigation is posted.
							String cateno = json.getString("cateno");
							String classno = json.getString("classno");
							String lecno = json.getString("lecno");
							
							AppPrefs.setCategoryNo(cateno);
							AppPrefs.setClassNo(classno);
							AppPrefs.setLectureNo(lecno);

							// This runs on the background thread. The handler was created on the
							// main thread with the activity, so navigation happens there, unless the
							// screen is gone. The what value 12 is not read.
							if (!task.isCancelled()) navigationHandler.sendEmptyMessage(12);
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						reader.close();
						inStream.close();
						httpCon.disconnect();
						outStream.close();
						
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
						// Ends start-up on the login screen, as a rejected token does, unless the screen is gone.
						if (!task.isCancelled()) tokenResultHandler.sendEmptyMessage(2);
					} 
	                
	            }
	             
	            // 배경 작업이 끝난 후 호출된다.
	            @Override
	            public void onPostExecute(BackgroundTask task) {
	                AppLog.i(TAG, "checkLastLecture onAsyncTaskPostExecute");
	             }
	 
	            // 배경 작업 중간에 UI 작업이 필요할 경우 사용하면 된다.
	            @Override
	            public void onProgressUpdate(BackgroundTask task) {
	                AppLog.i(TAG, "checkLastLecture onAsyncTaskProgressUpdate");
	             }
	        });
	        lastLectureTask.execute();
	        
    	}
    }
    
    /**
     * Offline, it shows the wireless dialog. Online, it POSTs the token to AppConfig.payCheckUrl:
     * a "result" of "ok" in any case stores paid=true and posts 10, and any other value stores
     * false and posts 11.
     */
    public void checkPayOrFree(final String token) {
    	
    	AppLog.i(TAG, "checkLoginID = " +token);
    	
    	if (!NetworkUtil.isConnected(this)){
			errorDialog = new WirelessDialog(this, dismissListener, closeListener);
			errorDialog.show();
          
    	}else{
    		
	    	payCheckTask = new BackgroundTask(this);
	        payCheckTask.setListener(new BackgroundTask.BackgroundTaskListener() {
	            // 배경 작업이 시작하기 직전에 호출된다.
	            // UI 작업을 진행하면 된다.
	            @Override
	            public void onPreExecute(BackgroundTask task) {
	                AppLog.i(TAG, "checkPayorFreeID onAsyncTaskPreExecute");
	             }
	            
	            // 배경 작업을 진행한다.
	            // 화면을 변경할 수 없다.
	            @Override
	            public void doInBackground(BackgroundTask task) {
	                AppLog.i(TAG, "checkPayorFreeID onAsyncTaskDoInBackground");
	                try {
						
						String strUrl = String.format(AppConfig.payCheckUrl);
						URL url = new URL(strUrl);
						HttpURLConnection httpCon = (HttpURLConnection)url.openConnection();
						httpCon.setReadTimeout(10000);
						httpCon.setConnectTimeout(15000);
						httpCon.setRequestMethod("POST");
						httpCon.setDoInput(true);
						httpCon.setDoOutput(true);
						
						// 전송변수
						String data = URLEncoder.encode("token" , "UTF-8") + "=" + URLEncoder.encode(token , "UTF-8");
	
			            OutputStream outStream = httpCon.getOutputStream();
			            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(outStream, "UTF-8"));
						wr.write(data);
						wr.flush();
						wr.close();
						
						// 서버에 결과 값 요청
						InputStream inStream = httpCon.getInputStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(inStream , "UTF-8"));
						
						String line;
						String receiveVal = "";
						
						while((line = reader.readLine()) != null) {
						    receiveVal += line;
						}
						
				        try {
				        	// A plain substring test: a body without "result" anywhere posts
				        	// nothing, while "result" appearing only inside some value still
				        	// reaches the parser and can throw JSONException there.
				        	if(receiveVal.indexOf("result") > -1){
								JSONObject json = new JSONObject(receiveVal.toString());
								String paidorfree = json.getString("result");
								if (paidorfree.equalsIgnoreCase("ok")) {
									AppPrefs.setPaid(true);
									payResultHandler.sendEmptyMessage(10);												
								}else{
									AppPrefs.setPaid(false);
									payResultHandler.sendEmptyMessage(11);												
								}
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						reader.close();
						inStream.close();
						httpCon.disconnect();
						outStream.close();
						
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} 
	                
	            }
	             
	            // 배경 작업이 끝난 후 호출된다.
	            @Override
	            public void onPostExecute(BackgroundTask task) {
	                AppLog.i(TAG, "checkPayorFreeID onAsyncTaskPostExecute");
	             }
	 
	            // 배경 작업 중간에 UI 작업이 필요할 경우 사용하면 된다.
	            @Override
	            public void onProgressUpdate(BackgroundTask task) {
	                AppLog.i(TAG, "checkPayorFreeID onAsyncTaskProgressUpdate");
	             }
	        });
	        payCheckTask.execute();
	    
    	}
    }
    
    /**
     * Offline, it shows the wireless dialog. Online, it POSTs the token to AppConfig.tokenCheckUrl
     * and posts 1 to tokenResultHandler if "result" equals "OK" in any case. It posts 2 for any
     * other result or for a body without "result".
     */
    public void checkToken(final String token) {
    	AppLog.i(TAG, "checkToken strToken = " +token);
    	
    	if (!NetworkUtil.isConnected(this)){
			errorDialog = new WirelessDialog(this, dismissListener, closeListener);
			errorDialog.show();
          
    	}else{
    		
	    	tokenTask = new BackgroundTask(this);
	        tokenTask.setListener(new BackgroundTask.BackgroundTaskListener() {
	            // 배경 작업이 시작하기 직전에 호출된다.
	            // UI 작업을 진행하면 된다.
	            @Override
	            public void onPreExecute(BackgroundTask task) {
	                AppLog.i(TAG, "checkToken onAsyncTaskPreExecute");
	             }
	            
	            // 배경 작업을 진행한다.
	            // 화면을 변경할 수 없다.
	            @Override
	            public void doInBackground(BackgroundTask task) {
	                AppLog.i(TAG, "checkToken onAsyncTaskDoInBackground");
	                try {
						
						String strUrl = String.format(AppConfig.tokenCheckUrl);
						URL url = new URL(strUrl);
						HttpURLConnection httpCon = (HttpURLConnection)url.openConnection();
						httpCon.setReadTimeout(10000);
						httpCon.setConnectTimeout(15000);
						httpCon.setRequestMethod("POST");
						httpCon.setDoInput(true);
						httpCon.setDoOutput(true);
						
						// 전송변수
						String data = URLEncoder.encode("token" , "UTF-8") + "=" + URLEncoder.encode(token , "UTF-8");
	
			            OutputStream outStream = httpCon.getOutputStream();
			            BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(outStream, "UTF-8"));
						wr.write(data);
						wr.flush();
						wr.close();
						
						// 서버에 결과 값 요청
						InputStream inStream = httpCon.getInputStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
						
						String line;
						String receiveVal = "";
						
						while((line = reader.readLine()) != null) {
						    receiveVal += line;
						}
						// The full server response is written to the log.
						AppLog.i(TAG, "response = " +receiveVal);
						
				        try {
				        	
				        	if(receiveVal.indexOf("result") > -1){
								JSONObject json = new JSONObject(receiveVal.toString());
								String success = json.getString("result");
								
				            	if(success.equalsIgnoreCase("OK")) {
			            			//// 3-1. 유효한 토큰일 경우
				            		tokenResultHandler.sendEmptyMessage(1);
				            		
				            	} else {
				            		//// 3-2. 유효한 토큰이 아닐 경우
				            		if (!task.isCancelled()) tokenResultHandler.sendEmptyMessage(2);
				            		
				            	}
								
				        	}else{
				        		// A reply with no "result" text at all is treated like a rejected
				        		// token.
				        		if (!task.isCancelled()) tokenResultHandler.sendEmptyMessage(2);
				        	}
							
						} catch (JSONException e) {
							// Malformed JSON, or a body with "result" only outside the key, ends
							// here and no message is posted.
							e.printStackTrace();
						}
						
						reader.close();
						inStream.close();
						httpCon.disconnect();
						outStream.close();
						
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
						// Ends start-up on the login screen, as a rejected token does, unless the screen is gone.
						if (!task.isCancelled()) tokenResultHandler.sendEmptyMessage(2);
					} 
	                
	            }
	             
	            // 배경 작업이 끝난 후 호출된다.
	            @Override
	            public void onPostExecute(BackgroundTask task) {
	                AppLog.i(TAG, "checkToken onAsyncTaskPostExecute");
	             }
	 
	            // 배경 작업 중간에 UI 작업이 필요할 경우 사용하면 된다.
	            @Override
	            public void onProgressUpdate(BackgroundTask task) {
	                AppLog.i(TAG, "checkToken onAsyncTaskProgressUpdate");
	             }
	        });
	        tokenTask.execute();
    	
    	}
    }
    
    /**
     * Both buttons only dismiss the dialog; the check that found no network is not started again.
     */
    private View.OnClickListener dismissListener = new View.OnClickListener() {
		@Override
    	public void onClick(View v) {
			errorDialog.dismiss();
    	 }
    };
    
    private View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
    	public void onClick(View v) {
			errorDialog.dismiss();
    	}
    };
    
	/**
	 * Hides the navigation and status bars with immersive-sticky mode, which lets the bars
	 * reappear briefly on a swipe. It then starts the permission step after a 500 ms delay.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppLog.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		appContext = getBaseContext();
		
		//Change FullScreen Start
		decorView = getWindow().getDecorView();
        // Starts from the current flags and ORs in only those supported by the running API level.
        systemUiFlags = getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            systemUiFlags = systemUiFlags | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            systemUiFlags = systemUiFlags | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            systemUiFlags = systemUiFlags | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        
        activity = this;
        
        decorView.setSystemUiVisibility(systemUiFlags);
        //Change FullScreen End
        
        
        permissionHandler.sendEmptyMessageDelayed(0, 500);
        
		
	}

	/**
	 * Clears queued messages from five handlers and cancels the running tasks. The isCancelled
	 * checks in the tasks then stop most results from being posted to the closed screen.
	 */
	@Override
	public void onDestroy() {
		 
		AppLog.i(TAG, "onDestroy");
		super.onDestroy();
		
		permissionHandler.removeCallbacksAndMessages(null);
		tokenHandler.removeCallbacksAndMessages(null);
		tokenResultHandler.removeCallbacksAndMessages(null);
		payResultHandler.removeCallbacksAndMessages(null);
		navigationHandler.removeCallbacksAndMessages(null);
		
		if (tokenTask != null) {
			tokenTask.cancel(true);
		}
		
		if (payCheckTask != null) {
			payCheckTask.cancel(true);
		}
		
		if (lastLectureTask != null) {
			lastLectureTask.cancel(true);
		}
	}
}
