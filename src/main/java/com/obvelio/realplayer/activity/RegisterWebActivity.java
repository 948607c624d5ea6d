/*
 * Hosts a registration page in a WebView and lets pages under AppConfig.serverBase report the
 * result through a JavaScript bridge named Android. onCreate clears history, form data and cache,
 * turns off caching and form saving, loads the URL from the registerURL extra, and installs the
 * bridge and a logging WebViewClient. Each bridge call posts its work to the main-thread handler,
 * which checks there that the current page is a server page before acting. A login or registration
 * stores the token, marks the user logged in and restarts at SplashActivity.
 */
package com.obvelio.realplayer.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPrefs;

@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
public class RegisterWebActivity extends Activity {

    private static final String TAG = RegisterWebActivity.class.getSimpleName();
    private String registerUrl;
    WebView webView;
    private final Handler handler = new Handler();

    /** The bridge answers only the pages of the app's own server (AppConfig.serverBase). */
    private boolean isServerPage() {
        String url = webView.getUrl();
        // The trailing slash in the prefix test means a URL that only begins with the same text,
        // such as serverBase followed by more letters, does not match.
        return url != null && url.startsWith(AppConfig.serverBase + "/");
    }

    private class AndroidBridge {
        @JavascriptInterface
        public void jsAlert(final String arg) {
            handler.post(new Runnable() {
                public void run() {
                    if (!isServerPage()) return;
                    new AlertDialog.Builder(RegisterWebActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getString(R.string.app_webview_title))
                    .setMessage(arg)
                    .setPositiveButton(getString(R.string.app_confirm), new  DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(getApplicationContext(), "jsAlert", Toast.LENGTH_LONG).show();
                        }
                    }).show();
                }
            });
        }

        @JavascriptInterface
        public void loginAndroid(final String arg) {
            handler.post(new Runnable() {
                public void run() {
                    if (!isServerPage()) return;
                    AppPrefs.setLoggedIn(true);
                    AppPrefs.saveToken(arg);
                    Intent intent = new Intent(RegisterWebActivity.this, SplashActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void showHTML(final String html) {
            // Only logs what it receives, with no server-page check.
            Log.i("TRACE", "showHTML = " + html);
        }

        @JavascriptInterface
        public void registerAndroid(final String arg) {
            handler.post(new Runnable() {
                public void run() {
                    if (!isServerPage()) return;
                    AppPrefs.setLoggedIn(true);
                    AppPrefs.saveToken(arg);
                    Intent intent = new Intent(RegisterWebActivity.this, SplashActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_webview);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The launching intent must carry the registerURL extra; otherwise there is no URL to
        // load.
        registerUrl = bundle.getString("registerURL");
        webView = (WebView) findViewById(R.id.webview);
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setSaveFormData(false);
        webView.loadUrl(registerUrl);
        // isServerPage reads the WebView's URL at the moment of each call, so the gate follows
        // whatever page is currently shown.
        webView.addJavascriptInterface(new AndroidBridge(), "Android");
        AppLog.log(TAG, "registerURL = " + this.registerUrl);
        // The client only logs page starts, page finishes and the hosts of auth requests, and
        // every override defers to super.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                AppLog.log(TAG, "check.... onPageFinished.." + url.toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                AppLog.log(TAG, "check.... onPageStarted.." + url.toString());
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
                AppLog.log(TAG, "host = " + host);
            }

            @Override
            public void onScaleChanged(WebView view, float oldScale, float newScale) {
                super.onScaleChanged(view, oldScale, newScale);
            }
        });
    }
}
