/*
 * Shows the outcome of a quiz and reports its score to a server before the host screen may
 * continue. newInstance packs the title, the per-answer result strings and the lecture number into
 * arguments, which onCreate restores. onViewCreated marks each shown answer row correct or wrong,
 * shows the correct and wrong counts, and derives a percentage score that also sizes a bar. Each
 * of the three buttons posts that score in a BackgroundTask. Only when the server replies with
 * result "ok" is the host, which onAttach requires to implement QuizResultListener, called;
 * otherwise a network alert is shown.
 */
package app.dictation.learn;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.fragment.app.Fragment;
import app.util.NetworkUtil;
import app.task.BackgroundTask;
import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPrefs;
import app.core.ContentType;
import com.obvelio.realplayer.activity.R;

public class QuizResultFragment extends Fragment implements View.OnClickListener
{
	private static final String TAG = QuizResultFragment.class.getSimpleName();

	/**
	 * Task of the latest submission; replaced on each tap and cancelled in onDestroyView.
	 */
	private BackgroundTask				mAsyncTask;
	/**
	 * Context from onAttach, used for the connectivity check before submitting.
	 */
	private Context						mContext;
	private View rootView;
	private ImageView					nImgResultSuccess;
	private ImageView					nImgResultFail;

	private String lectureNo;
	private String title;
	private ArrayList<String>	  		mArrayResult;

	private TextView 					titleView;
	private LinearLayout 				resultLayout1;
	private LinearLayout 				resultLayout2;
	private LinearLayout 				resultLayout3;
	private LinearLayout 				resultLayout4;
	private LinearLayout 				resultLayout5;

	private ImageView 					resultImg1;
	private ImageView 					resultImg2;
	private ImageView 					resultImg3;
	private ImageView 					resultImg4;
	private ImageView 					resultImg5;

	private ImageView 					mBarResult;
	private View 						mSpaceResult;

	/**
	 * Percentage from 0 to 100 computed in onViewCreated; it is what is posted and passed to the
	 * listener.
	 */
	private int 						score;
	// Set in the background step when the server answers that it saved the score.
	private boolean 					bScore;

	private ImageView                   mReviewButton;
	private ImageView                   mRetryButton;
	private ImageView                   mNextButton;

	/**
	 * Host set in onAttach; called only after the server accepts the score.
	 */
	private QuizResultListener resultListener;
	
	public interface QuizResultListener {
		/**
		 * Receives the tapped button, ContentType.QUIZ's value and the percentage score.
		 */
		void onResultSelected(View view, int playMode, int score);
	}

	/**
	 * These argument keys must match the ones read back in onCreate.
	 */
	public static QuizResultFragment newInstance(String title, ArrayList<String> mArrayResult,
												 String lectureNo)
	{
		Bundle args = new Bundle();
		args.putString("ARGUMENT_LECNO", lectureNo);
		args.putString("ARGUMENT_TITLE", title);
		args.putStringArrayList("ARGUMENT_RESULT", mArrayResult);

		QuizResultFragment fragment = new QuizResultFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onDestroyView()
	{
		AppLog.debug(TAG, "onDestroyView");
		super.onDestroyView();
		// A submission still in flight is cancelled, so its completion does not report or alert
		// once the screen is gone.
		if(mAsyncTask != null) mAsyncTask.cancel(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// rootView is the tree that onViewCreated searches for every view.
		rootView = inflater.inflate(R.layout.fragment_quiz_result, null);

		return rootView;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		mContext = context;

		// A host that does not implement the listener fails here at attach time rather than later
		// on a button tap.
		if (context instanceof QuizResultListener) {
			resultListener = (QuizResultListener) context;
		} else {
			throw new ClassCastException(context.toString() + " must implement OnRageComicSelected.");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		titleView = (TextView) rootView.findViewById(R.id.quiz_result_title);
		titleView.setText(title);

		resultLayout1 = (LinearLayout) rootView.findViewById(R.id.linear_result_1);
		resultLayout2 = (LinearLayout) rootView.findViewById(R.id.linear_result_2);
		resultLayout3 = (LinearLayout) rootView.findViewById(R.id.linear_result_3);
		resultLayout4 = (LinearLayout) rootView.findViewById(R.id.linear_result_4);
		resultLayout5 = (LinearLayout) rootView.findViewById(R.id.linear_result_5);

		resultImg1 = (ImageView) rootView.findViewById(R.id.image_result_1);
		resultImg2 = (ImageView) rootView.findViewById(R.id.image_result_2);
		resultImg3 = (ImageView) rootView.findViewById(R.id.image_result_3);
		resultImg4 = (ImageView) rootView.findViewById(R.id.image_result_4);
		resultImg5 = (ImageView) rootView.findViewById(R.id.image_result_5);

		mReviewButton = (ImageView) rootView.findViewById(R.id.repeat_review_button);
		mReviewButton.setOnClickListener(this);

		mRetryButton = (ImageView) rootView.findViewById(R.id.repeat_complete_button);
		mRetryButton.setOnClickListener(this);

		mNextButton = (ImageView) rootView.findViewById(R.id.repeat_next_button);
		mNextButton.setOnClickListener(this);

		mBarResult = (ImageView) rootView.findViewById(R.id.quiz_result_score_bar);
		mSpaceResult = rootView.findViewById(R.id.quiz_result_score_space);

		String strResult = "";

		// Expects onCreate to have restored a non-null result list from the arguments.
		AppLog.debug(TAG, "mArrayResult size = " + mArrayResult.size());

		int nSuccessCount = 0;
		int nFailCount = 0;

		// Only the first five answers have a row on screen
		for (int i = 0; i < mArrayResult.size(); i++) {
			// Entries past the fifth still add to the counts and to the score, though they get no
			// row.
			strResult = mArrayResult.get(i);
			AppLog.debug(TAG, "strResult Text = " + strResult);

			int nImgID = 0;

			if (i == 0) {
				resultLayout1.setVisibility(View.VISIBLE);
			}
			else if (i == 1) {
				resultLayout2.setVisibility(View.VISIBLE);
			}
			else if (i == 2) {
				resultLayout3.setVisibility(View.VISIBLE);
			}
			else if (i == 3) {
				resultLayout4.setVisibility(View.VISIBLE);
			}
			else if (i == 4) {
				resultLayout5.setVisibility(View.VISIBLE);
			}

			// Only the string "1" counts as correct; any other value, including an empty string,
			// counts as wrong.
			if (strResult.equalsIgnoreCase("1")) {
				nSuccessCount++;
				nImgID = R.drawable.result_correct_small;

				if (i == 0) {
					resultImg1.setImageResource(nImgID);
				}
				else if (i == 1) {
					resultImg2.setImageResource(nImgID);
				}
				else if (i == 2) {
					resultImg3.setImageResource(nImgID);
				}
				else if (i == 3) {
					resultImg4.setImageResource(nImgID);
				}
				else if (i == 4) {
					resultImg5.setImageResource(nImgID);
				}
			}
			else {
				nFailCount++;
				nImgID = R.drawable.result_wrong_small;

				if (i == 0) {
					resultImg1.setImageResource(nImgID);
				}
				else if (i == 1) {
					resultImg2.setImageResource(nImgID);
				}
				else if (i == 2) {
					resultImg3.setImageResource(nImgID);
				}
				else if (i == 3) {
					resultImg4.setImageResource(nImgID);
				}
				else if (i == 4) {
					resultImg5.setImageResource(nImgID);
				}
			}
		}

		nImgResultSuccess = (ImageView) rootView.findViewById(R.id.image_result_success);
		nImgResultFail = (ImageView) rootView.findViewById(R.id.image_result_fail);

		// Only counts from 0 to 5 have a number image. A larger count sets none, leaving whatever
		// the layout shows.
		if (nSuccessCount == 0) {
			nImgResultSuccess.setImageResource(R.drawable.result_number_0);
		}
		else if (nSuccessCount == 1) {
			nImgResultSuccess.setImageResource(R.drawable.result_number_1);
		}
		else if (nSuccessCount == 2) {
			nImgResultSuccess.setImageResource(R.drawable.result_number_2);
		}
		else if (nSuccessCount == 3) {
			nImgResultSuccess.setImageResource(R.drawable.result_number_3);
		}
		else if (nSuccessCount == 4) {
			nImgResultSuccess.setImageResource(R.drawable.result_number_4);
		}
		else if (nSuccessCount == 5) {
			nImgResultSuccess.setImageResource(R.drawable.result_number_5);
		}

		if (nFailCount == 0) {
			nImgResultFail.setImageResource(R.drawable.result_number_0);
		}
		else if (nFailCount == 1) {
			nImgResultFail.setImageResource(R.drawable.result_number_1);
		}
		else if (nFailCount == 2) {
			nImgResultFail.setImageResource(R.drawable.result_number_2);
		}
		else if (nFailCount == 3) {
			nImgResultFail.setImageResource(R.drawable.result_number_3);
		}
		else if (nFailCount == 4) {
			nImgResultFail.setImageResource(R.drawable.result_number_4);
		}
		else if (nFailCount == 5) {
			nImgResultFail.setImageResource(R.drawable.result_number_5);
		}

		float fWeight = 0.0f;
		float fSuccessCount = 0.0f;

		fSuccessCount = nSuccessCount;
		// The float numerator makes this a float division. For example, 3 correct of 5 gives 3.0 /
		// 5 * 100 = 60.0. An empty list gives 0.0 / 0 = NaN, which the int casts below turn into
		// 0.
		fWeight = fSuccessCount / mArrayResult.size() * 100.0f;

		// The cast truncates: 2 correct of 3 gives 66.67, shown and scored as 66.
		Integer nScore = (int) fWeight;
		String strscore = String.format("%d", nScore);

		titleView = (TextView) rootView.findViewById(R.id.quiz_result_title1);
		titleView.setText(strscore);

		// Kept in a field so the click handlers can submit it later.
		score = (int)fWeight;

		// Score bar and remaining space share a total weight of 100
		LinearLayout.LayoutParams pm = (LinearLayout.LayoutParams) mBarResult.getLayoutParams();
		pm.weight = fWeight;
		mBarResult.setLayoutParams(pm);

		LinearLayout.LayoutParams pm1 = (LinearLayout.LayoutParams) mSpaceResult.getLayoutParams();
		// For example, a score of 60 gives the bar weight 60 and the space weight 40.
		pm1.weight = 100 - fWeight;
		mSpaceResult.setLayoutParams(pm1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without arguments, lectureNo, title and mArrayResult stay null.
		if (getArguments() != null) {
			lectureNo = getArguments().getString("ARGUMENT_LECNO");
			title = getArguments().getString("ARGUMENT_TITLE");
			mArrayResult = getArguments().getStringArrayList("ARGUMENT_RESULT");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onClick(View v)
	{
		// All three buttons run the same submission. The tapped view is passed on so the host can
		// tell which button led to the move.
		switch (v.getId()) {
			case R.id.repeat_review_button:
				AppLog.debug(TAG, "repeat_review_button");
				submitScore(score, v);
				break;

			case R.id.repeat_complete_button:
				AppLog.debug(TAG, "repeat_complete_button");
				submitScore(score, v);
				break;

			case R.id.repeat_next_button:
				AppLog.debug(TAG, "repeat_next_button");
				submitScore(score, v);
				break;
		}
	}

	public void submitScore(final int nScore, final View view)
	{
		boolean bRet = false;

		AppLog.debug(TAG, "setCheckClear nScore = " + nScore);

		// The connectivity check runs before any task is created; when offline, only the alert is
		// shown and nothing is posted.
		bRet = NetworkUtil.isConnected(mContext);

		if (bRet == false) {
			NetworkUtil.showAlert(
					getActivity(),
					R.string.network_error,
					R.string.no_network_connection);
			return;
		}

		// Each tap creates a new task and overwrites the field. A task started by an earlier tap
		// is not cancelled here.
		mAsyncTask = new BackgroundTask(getActivity());

		mAsyncTask.setListener(new BackgroundTask.BackgroundTaskListener() {
			@Override
			public void onPreExecute(BackgroundTask task) {
				AppLog.debug(TAG, "Quiz setCheckClear onAsyncTaskPreExecute");
			}

			@Override
			public void onPostExecute(BackgroundTask task) {
				AppLog.debug(TAG, "Quiz setCheckClear onAsyncTaskPostExecute");
				// The host moves on only once the server has saved the score; otherwise the error
				// shows as when offline, and the user may tap again.
				if (!bScore) {
					NetworkUtil.showAlert(getActivity(), R.string.network_error, R.string.no_network_connection);
					return;
				}
				// Uses the score field, which holds the same value onClick passed in as nScore.
				resultListener.onResultSelected(view, ContentType.QUIZ.getValue(), score);

			}

			@Override
			public void onProgressUpdate(BackgroundTask task) {
				AppLog.debug(TAG, "Quiz setCheckClear onAsyncTaskProgressUpdate");

			}

			@Override
			public void doInBackground(BackgroundTask task) {
				AppLog.debug(TAG, "Quiz setCheckClear onAsyncTaskDoInBackground");

				try {
					// Posts a form-encoded body to the configured server URL, with a 15-second
					// connect timeout and a 10-second read timeout.
					URL url = new URL(AppConfig.serverUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setReadTimeout(10000);
					conn.setConnectTimeout(15000);
					conn.setRequestMethod("POST");
					conn.setDoInput(true);
					conn.setDoOutput(true);

					// bScore is reset at the start of every attempt, so any path that fails or
					// returns early leaves it false and onPostExecute shows the alert.
					bScore = false;
					InputStream is = null;
					BufferedReader br = null;
					OutputStream os = null;
					BufferedWriter bw = null;
					String response = "";
					JSONObject jsonObject = null;

					String strToken = AppPrefs.getToken();
					// The score goes into the JSON as a quoted string of digits, for example
					// "score":"60".
					String strData = String.format("{\"token\":\"%s\", \"score\":\"%d\"}", strToken, nScore);

					// With no saved token nothing is posted, and the host is not told to move
					// on.
					if (strToken != null) {
						// The body has two fields: lecno with the lecture number, and data with
						// the URL-encoded JSON text.
						String postData = URLEncoder.encode("lecno", "UTF-8") + "="
								+ URLEncoder.encode(lectureNo, "UTF-8") + "&"
								+ URLEncoder.encode("data", "UTF-8") + "="
								+ URLEncoder.encode(strData, "UTF-8");

						AppLog.debug(TAG, "postData lecno = " + lectureNo);

						os = conn.getOutputStream();
						bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
						bw.write(postData);
						bw.flush();
						bw.close();

						is = conn.getInputStream();
						br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

						String line = null;
						response = "";

						// Response lines are joined without separators, which is enough for a
						// single JSON object.
						while ((line = br.readLine()) != null) {
							response += line;
						}
						AppLog.debug(TAG, "setCheckClear response = " + response);

						try {
							// A response without the text "result" is not parsed, and bScore stays
							// false.
							if (response.indexOf("result") > -1) {
								jsonObject = new JSONObject(response);

								// The comparison ignores case, so "OK" and "ok" both count as
								// saved; a JSON parse error is caught below and also leaves bScore
								// false.
								if (jsonObject.getString("result").equalsIgnoreCase("ok"))
									bScore = true;
							}
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
						br.close();
						is.close();
						conn.disconnect();
						os.close();
					}
				}
				catch (MalformedURLException e) {
					// Each failure is only logged. bScore stays false, so the user sees the
					// network alert and can tap again.
					e.printStackTrace();
				}
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		});

		// Starts the submission; the outcome is handled in onPostExecute through bScore.
		mAsyncTask.execute();
	}
}
