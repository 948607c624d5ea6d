/*
 * Shows the music stream's volume on a bar and sends coupon codes to the server. onAttach must run
 * first: it records the host as the VolumeCallback and gets the AudioManager, and onCreateView
 * reads the stream's range from that manager. The bar and the volume keys both end in
 * setStreamVolume. A submitted coupon goes to sendCoupon, which POSTs on a BackgroundTask; the
 * listener's accepted field carries the outcome from the background step to onPostExecute on the
 * UI thread.
 */
package app.dictation.learn;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.fragment.app.Fragment;
import app.task.BackgroundTask;
import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPrefs;
import com.obvelio.realplayer.activity.R;

/**
 * The volume panel behind the sound button of the list screens: a bar for the music stream's
 * volume, an exit control and a coupon field. The host activity implements VolumeCallback.
 */
public class VolumeFragment extends Fragment {

    /**
     * Log tag, the simple class name.
     */
    private static final String TAG = VolumeFragment.class.getSimpleName();

    // rootView
    private View rootView;
    /**
     * Kept from onAttach; the coupon toast in onPostExecute uses it.
     */
    private Context context;
    /**
     * The host activity, set in onAttach; the exit control and an accepted coupon call it.
     */
    private VolumeCallback volumeCallback;
    /**
     * Set in onAttach; onCreateView and onKeyDown both read and set the music stream through it.
     */
    private AudioManager audioManager;

    /**
     * Null until onCreateView runs, which is why onKeyDown checks it before moving it.
     */
    private SeekBar volumeSeekBar;
    private EditText couponEdit;
    /**
     * Each coupon submit replaces this with a new task.
     */
    private BackgroundTask couponTask;

    /**
     * The host activity must implement this interface; onAttach throws if it does not.
     */
    public interface VolumeCallback {
        /**
         * Receives the exit view that was tapped.
         */
        void OnVolumeExit(View v);

        /**
         * Called on the UI thread only when the server's reply says "ok".
         */
        void onCouponAccepted();
    }

    public static VolumeFragment newInstance() {
        return new VolumeFragment();
    }

    @Override
    public void onAttach(Context context) {
        AppLog.debug(TAG, "onAttach");
        super.onAttach(context);

        this.context = context;

        // Fails at once when the host lacks the callback, rather than later on the first tap.
        if (context instanceof VolumeCallback) {
            volumeCallback = (VolumeCallback) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement VolumeCallback.");
        }
        // Must be set before onCreateView, which reads the stream's limits from it.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    // creates the fragment view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_volume, container, false);

        volumeSeekBar = (SeekBar) rootView.findViewById(R.id.seekbar_volume);
        // The bar uses the stream's own steps from 0 to max, so progress is a volume index with no
        // scaling. For example, with max 15 and volume 7 the thumb sits at 7 of 15.
        volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only a drag by the user sets the volume; onKeyDown moves the bar itself.
                if (fromUser) {
                    // Flag 0 changes the level without showing the system volume UI or playing a
                    // sound.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        rootView.findViewById(R.id.image_volume_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.debug(TAG, "image_volume_exit");
                // The panel does not close itself; the host decides what exit means.
                volumeCallback.OnVolumeExit(v);
            }
        });

        couponEdit = (EditText) rootView.findViewById(R.id.edit_coupon);
        rootView.findViewById(R.id.button_coupon_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.debug(TAG, "button_coupon_submit");
                // Sends the text exactly as typed, without trimming.
                sendCoupon(couponEdit.getText().toString());
            }
        });

        return rootView;
    }

    /**
     * Called by the host activity for the volume keys: each press moves the music stream's volume
     * one step, and the bar shows the new value.
     */
    public void onKeyDown(int keyCode, KeyEvent event) {
        // Each press is clamped to the stream's range. Volume 15 of max 15 stays at 15 on UP, and
        // 0 stays at 0 on DOWN. Any other key code leaves the value unchanged but still writes it
        // back and moves the bar.
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volume = Math.min(volume + 1, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volume = Math.max(volume - 1, 0);
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        // The host may forward a key before the view exists.
        if (volumeSeekBar != null) {
            volumeSeekBar.setProgress(volume);
        }
    }

    /**
     * POSTs the user key and the coupon code. A reply whose result is "ok" tells the host that the
     * coupon was accepted; any other reply or failure shows a short toast.
     */
    private void sendCoupon(final String coupon) {
        // The key is read on the UI thread, before the task starts.
        final String token = AppPrefs.getToken();
        couponTask = new BackgroundTask(getActivity());
        couponTask.setListener(new BackgroundTask.BackgroundTaskListener() {
            // Written in doInBackground and read in onPostExecute. It starts false, so any failure
            // leads to the rejection toast.
            private boolean accepted = false;

            @Override
            public void onPreExecute(BackgroundTask task) {
                AppLog.debug(TAG, "sendCoupon onAsyncTaskPreExecute");
            }

            @Override
            public void doInBackground(BackgroundTask task) {
                AppLog.debug(TAG, "sendCoupon onAsyncTaskDoInBackground");
                try {
                    //Create and open Connection
                    URL url = new URL(AppConfig.couponUrl);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    //Server Read Time-out
                    urlConnection.setReadTimeout(10000 /* milliseconds */);
                    //Server Connection Timeout
                    urlConnection.setConnectTimeout(15000 /* milliseconds */);
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    // POST with a request body, and a response that is read back.
                    urlConnection.setDoOutput(true);

                    //Collection of Params
                    String data = URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(token, "UTF-8")
                            + "&" + URLEncoder.encode("coupon", "UTF-8") + "=" + URLEncoder.encode(coupon, "UTF-8");
                    //Sending data to server
                    OutputStream os = urlConnection.getOutputStream();
                    // The body above is form-encoded in UTF-8; for example, key "abc" and coupon
                    // "A B" become token=abc&coupon=A+B. It is sent in full before the response is
                    // read.
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(data);
                    writer.flush();
                    writer.close();

                    //Get the Response from server
                    InputStream is = urlConnection.getInputStream();
                    // getInputStream above throws IOException when the server answers with an
                    // error status, so such replies end in the outer catch with accepted still
                    // false.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                    String line = null;
                    String result = "";

                    // Lines are joined without their line breaks, which JSON parsing does not
                    // need.
                    while ((line = reader.readLine()) != null) {
                        result += line;
                    }
                    try {
                        // Only a reply that contains the text "result" is parsed; any other reply
                        // leaves accepted false.
                        if (result.indexOf("result") > -1) {
                            JSONObject json = new JSONObject(result);
                            // The comparison ignores case, so {"result":"OK"} is accepted while
                            // {"result":"fail"} is not. A reply that mentions "result" but has no
                            // such key throws JSONException, which is caught below.
                            accepted = json.getString("result").equalsIgnoreCase("ok");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //Close the writer, reader
                    reader.close();
                    is.close();
                    urlConnection.disconnect();
                    os.close();
                } catch (IOException e) {
                    // Connect and read timeouts (15 s and 10 s) also end here, leaving accepted
                    // false.
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgressUpdate(BackgroundTask task) {
                AppLog.debug(TAG, "sendCoupon onAsyncTaskProgressUpdate");
            }

            @Override
            public void onPostExecute(BackgroundTask task) {
                AppLog.debug(TAG, "sendCoupon onAsyncTaskPostExecute accepted = " + accepted);
                // Runs on the UI thread.
                if (accepted) {
                    volumeCallback.onCouponAccepted();
                } else {
                    // Uses the context saved in onAttach.
                    Toast.makeText(context, context.getString(R.string.volume_coupon_rejected), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // onPreExecute, doInBackground and onPostExecute then run through the listener set above.
        couponTask.execute();
    }
}
