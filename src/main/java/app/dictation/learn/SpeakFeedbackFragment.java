/*
 * Shows the speaking-practice feedback for one recording: five star ratings, a score sent to the
 * server and the result text the server returns. newInstance packs the scores into arguments and
 * onCreate copies them into fields. onViewCreated then draws the stars and starts checkStudy.
 * checkStudy posts the score on a background task and hands the parsed reply to two Handlers,
 * which update the text views. The retry and next buttons rebuild a PlayerState from the stored
 * fields and pass it to the host activity through OnFeedbackListener. Call order matters: onAttach
 * must set context and listener, and onCreate must fill the fields, before onViewCreated or
 * onClick use them.
 */
package app.dictation.learn;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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

import androidx.fragment.app.Fragment;
import app.model.PlayerState;
import app.task.BackgroundTask;
import app.util.NetworkUtil;
import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPrefs;

import com.obvelio.realplayer.activity.R;

public class SpeakFeedbackFragment extends Fragment implements OnClickListener {

	private final static String TAG = SpeakFeedbackFragment.class.getSimpleName();

    /**
     * Must be implemented by the host activity; onAttach rejects any other context.
     */
    public interface OnFeedbackListener {
        void onFeedbackAction(View view, int what, PlayerState playerData);
    }
	private  OnFeedbackListener listener;
    private View rootView;
    private Context context;

	private ImageView retryButton, nextButton;
    private ImageView pronunciationStar, accentStar, speedStar, accuracyStar, intonationStar;
    private TextView scoreText;

    /**
     * Holds the most recent server request so it stays referenced while it runs; each call to
     * checkStudy replaces it.
     */
    BackgroundTask studyTask = null;

	private TextView resultView;

    /**
     * Copied from the fragment arguments in onCreate; they stay 0 if the fragment was created
     * without arguments.
     */
    private int index,  score, pronunciation, accent, speed, accuracy, intonation;
	/**
	 * Sent as pre_score only when retry is non-zero.
	 */
	private int prevScore;  
	/**
	 * Zero selects the first-attempt URL and a two-field body; any other value selects the retry
	 * URL and adds pre_score.
	 */
	private int retry;

	private String lecNo;
	/**
	 * Starts as the argument value but is replaced by the server's score string once scoreHandler
	 * runs, so onClick may forward either one.
	 */
	private String strScore;
	
	/**
	 * Flattens the PlayerState into a Bundle so the values come back from getArguments in
	 * onCreate, including after the system recreates the fragment.
	 */
	public static SpeakFeedbackFragment newInstance(int retry, int prevScore, String lecNo, PlayerState data) {		
		Bundle arguments = new Bundle();
		arguments.putInt("ARGUMENT_RETRY", retry);
		arguments.putInt("ARGUMENT_PREVSCORE", prevScore);
		arguments.putString("ARGUMENT_LECNO", lecNo);
				
		arguments.putInt("ARGUMENT_INDEX", data.getIndex());
		arguments.putInt("ARGUMENT_SCORE", data.getScore());
		arguments.putInt("ARGUMENT_PRONUNCIATION", data.getPronunciation());
		arguments.putInt("ARGUMENT_ACCENT", data.getAccent());
		arguments.putInt("ARGUMENT_SPEED", data.getSpeed());
		arguments.putInt("ARGUMENT_ACCURACY", data.getAccuracy());
		arguments.putInt("ARGUMENT_INTONATION", data.getIntonation());
		arguments.putString("ARGUMENT_STRSCORE", data.getScoreData());
		
		SpeakFeedbackFragment fragment = new SpeakFeedbackFragment();
		fragment.setArguments(arguments);

		return fragment;
	}	
	
	public SpeakFeedbackFragment() {
		// Required empty public constructor
	}

	@Override
	public void onDestroyView() {		
		AppLog.d(TAG, "onDestroyView");
		super.onDestroyView();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflated without a parent, so no parent layout params are applied; the returned root is
		// the view that onViewCreated later receives.
		rootView = inflater.inflate(R.layout.fragment_speak_feedback, null);
		
		return rootView;
	}
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        // Both the listener and the context are needed later, by onClick and by the network check
        // in checkStudy.
        if(context instanceof OnFeedbackListener) listener = (OnFeedbackListener) context;
        else throw new ClassCastException(context.toString() + " must implement OnRageComicSelected.");
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

		// rootView is the same view passed in as view, because onCreateView returned it.
		retryButton = (ImageView) rootView.findViewById(R.id.retry_button);
		retryButton.setOnClickListener(this);
		
		nextButton = (ImageView) rootView.findViewById(R.id.speak_next_button);
		nextButton.setOnClickListener(this);
		
		pronunciationStar = (ImageView) rootView.findViewById(R.id.speak_feedback_pronunciation);
		setStarImage(pronunciationStar, pronunciation);
		accentStar = (ImageView) rootView.findViewById(R.id.speak_feedback_accent);
        setStarImage(accentStar, accent);
		speedStar = (ImageView) rootView.findViewById(R.id.speak_feedback_speed);
        setStarImage(speedStar, speed);
		accuracyStar = (ImageView) rootView.findViewById(R.id.speak_feedback_accuracy);
        setStarImage(accuracyStar, accuracy);
		intonationStar = (ImageView) rootView.findViewById(R.id.speak_feedback_intonation);
        setStarImage(intonationStar, intonation);

		scoreText = (TextView) rootView.findViewById(R.id.repeat_feedback_result);
		resultView = (TextView)rootView.findViewById(R.id.resultText);
		
		// Starts the server request as soon as the view exists, so every new view of this fragment
		// posts the score again.
		checkStudy(scoreText.getText().toString());		
	}

	/**
	 * Maps a 0 to 100 score onto five bands of 20, for example 75 falls in 60 to 79 and gives four
	 * stars. Negative values and values above 100 fall through to the one-star image.
	 */
	public void setStarImage(ImageView starImage, int score) {

		int img = R.drawable.feedback_star_5;
 
		if ((80 <= score) && (score <= 100)) {
			img = R.drawable.feedback_star_5;
		} else if ((60 <= score) && (score < 80)) {
			img = R.drawable.feedback_star_4;
		} else if ((40 <= score) && (score < 60)) {
			img = R.drawable.feedback_star_3;
		} else if ((20 <= score) && (score < 40)) {
			img = R.drawable.feedback_star_2;
		} else {
			img = R.drawable.feedback_star_1;
		}
		starImage.setImageResource(img);
	}

	public void checkStudy(String strRetry) {

		// network check
		if (!NetworkUtil.isConnected(context)) {
            // With no connection the request is skipped entirely and the result and score views
            // keep their layout text.
            NetworkUtil.showAlert(getActivity(), R.string.network_error, R.string.no_network_connection);
			return;
		}

		studyTask = new BackgroundTask(getActivity());
		studyTask.setListener(
                new BackgroundTask.BackgroundTaskListener() {
                @Override
                public void onPreExecute(BackgroundTask task) {
                    AppLog.d(TAG, "checkStudyCompare onAsyncTaskPreExecute");
                }
                @Override
                public void doInBackground(BackgroundTask task) {
                    AppLog.d(TAG, "checkStudyCompare onAsyncTaskDoInBackground");
                    AppLog.d(TAG, "mRetry = " + retry + " : " + prevScore);
                    URL url = null;
                    try {
                        // Connect to server
                        if (retry == 0) {
                            // Both URLs receive the same form-encoded POST; only the body differs
                            // by retry.
                            url = new URL(AppConfig.CHECK_STUDY_URL);
                        } else {
                            url = new URL(AppConfig.CHECK_STUDY_RETRY_URL);
                        }
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                        conn.setReadTimeout(10 * 1000); // milliseconds
                        conn.setConnectTimeout(15 * 1000); // milliseconds
                        conn.setRequestMethod("POST");
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        // Without a stored token nothing is written or read, so no message reaches
                        // either handler.
                        if (AppPrefs.getToken() != null) {
                            OutputStream os = conn.getOutputStream();
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                            String data = "";
                            // For example lecNo "L3" and score 85 give "lecno=L3&score=85". A
                            // retry with prevScore 70 appends "&pre_score=70".
                            if (retry == 0) {
                                String strScore = String.format("%d", score);
                                data = URLEncoder.encode("lecno", "UTF-8") + "=" + URLEncoder.encode(lecNo, "UTF-8")
                                        + "&" + URLEncoder.encode("score", "UTF-8") + "=" + URLEncoder.encode(strScore, "UTF-8");
                            } else {
                                String preStrScore = String.format("%d", prevScore);
                                String strScore = String.format("%d", score);
                                data = URLEncoder.encode("lecno", "UTF-8") + "=" + URLEncoder.encode(lecNo, "UTF-8")
                                        + "&" + URLEncoder.encode("score", "UTF-8") + "=" + URLEncoder.encode(strScore, "UTF-8")
                                        + "&" + URLEncoder.encode("pre_score", "UTF-8") + "=" + URLEncoder.encode(preStrScore, "UTF-8");
                            }

                            // Closing the writer finishes the request body before getInputStream
                            // waits for the reply.
                            writer.write(data);
                            writer.flush();
                            writer.close();

                            InputStream is = conn.getInputStream();
                            BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                            String line;
                            StringBuffer query = new StringBuffer();
                            // Lines are joined without separators, which keeps a JSON reply
                            // parseable but merges multi-line text.
                            while ((line = in.readLine()) != null) {
                                query.append(line);
                            }

                            try {
                                // A plain substring test decides whether to parse, so a reply
                                // mentioning result anywhere is parsed as JSON.
                                if (query.indexOf("result") > -1) {
                                    JSONObject jo = new JSONObject(query.toString());
                                    String result = jo.getString("result");
                                    Message msg = new Message();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("result", result);
                                    msg.setData(bundle);
                                    // Results cross to the handler's thread because views cannot
                                    // be touched from the background task.
                                    resultHandler.sendMessage(msg);
                                }
                                // Shares the try block above, so a JSONException while reading
                                // result also skips the score message.
                                if (query.indexOf("score") > -1) {
                                    JSONObject jo = new JSONObject(query.toString());
                                    String getScore = jo.getString("score");
                                    Message msg1 = new Message();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("score", getScore);
                                    msg1.setData(bundle);
                                    scoreHandler.sendMessage(msg1);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            in.close();
                            is.close();
                            conn.disconnect();
                            os.close();
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        // Timeouts from the 15 s connect or 10 s read limits land here as
                        // IOExceptions; they are only logged and the views keep their previous
                        // text.
                        e.printStackTrace();
                    }
                }
                @Override
                public void onProgressUpdate(BackgroundTask task) {
                    AppLog.d(TAG, "checkStudyCompare onAsyncTaskProgressUpdate");
                }
                @Override
                public void onPostExecute(BackgroundTask task) {
                    AppLog.d(TAG, "checkStudyCompare onAsyncTaskPostExecute");
                }
            });
		studyTask.execute();
	}		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Keys must match those written in newInstance; a missing int key reads as 0 and a missing
		// string as null.
		if (getArguments() != null) {			
			retry = getArguments().getInt("ARGUMENT_RETRY");
			prevScore = getArguments().getInt("ARGUMENT_PREVSCORE");
			lecNo = getArguments().getString("ARGUMENT_LECNO");
			
			index = getArguments().getInt("ARGUMENT_INDEX");
			score = getArguments().getInt("ARGUMENT_SCORE");
			pronunciation = getArguments().getInt("ARGUMENT_PRONUNCIATION");
			accent = getArguments().getInt("ARGUMENT_ACCENT");
			speed = getArguments().getInt("ARGUMENT_SPEED");
			accuracy = getArguments().getInt("ARGUMENT_ACCURACY");
			intonation = getArguments().getInt("ARGUMENT_INTONATION");
			strScore = getArguments().getString("ARGUMENT_STRSCORE");
		}

	}
	
	/**
	 * Created with the no-argument constructor, so messages run on the looper of the thread that
	 * constructs the fragment. Once scoreHandler runs, that text is what scoreText and strScore
	 * hold.
	 */
	public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
                Bundle bundle = message.getData();
                String result = bundle.getString("result");
                resultView.setText(result);
                                       
        }
	};

	 public Handler scoreHandler = new Handler() {
		    @Override
		    public void handleMessage(Message msg3) {
		            Bundle bundle = msg3.getData();
		            String scores = bundle.getString("score");
		            scoreText.setText(scores);
		            // Saved so that a later button press forwards the server's score string as
		            // scoreData.
		            strScore = scores;
		            
		            String strScore1 = strScore.toUpperCase();		            
		    		AppLog.d(TAG, "strScore : " + scores);
		    }
		};
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

        PlayerState data = null;
        // Both buttons build the same PlayerState; the listener tells them apart by the view it
        // receives, and any other view is ignored.
        switch (id) {
            case R.id.retry_button :
                data = new PlayerState();
                break;
            case R.id.speak_next_button :
                data = new PlayerState();
                break;
            default :
                return;
        }
        // Each value goes back into the PlayerState slot newInstance read it from.
        data.setIndex(index);
        data.setAccent(accent);
        data.setAccuracy(accuracy);
        data.setIntonation(intonation);
        data.setPronunciation(pronunciation);
        data.setScore(score);
        data.setSpeed(speed);
        data.setScoreData(strScore);
        // The lesson index from the arguments is passed as the what code, not a button identifier.
        listener.onFeedbackAction(v, index, data);
    }

}
