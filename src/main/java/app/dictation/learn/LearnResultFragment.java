/*
 * Shows the outcome of a learning round and reports it. The host passes a title, a lecture number
 * and a list of per-item results; onCreate reads them back from the arguments. onViewCreated turns
 * that list into up to five row icons, correct and wrong counts, a percentage score and a weighted
 * score bar. Any of the three buttons calls submitScore, which posts the score to
 * AppConfig.serverUrl on a BackgroundTask and sets scoreSaved from the reply. Only when scoreSaved
 * is true does onPostExecute hand the clicked view, the LEARN content type and the score to the
 * host's LearnResultListener; otherwise it shows the network error alert.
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

/**
 * The host activity must implement LearnResultListener, and onAttach enforces this when the
 * fragment is attached.
 */
public class LearnResultFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = LearnResultFragment.class.getSimpleName();

    private View rootView;

    private LinearLayout resultRow1;
    private LinearLayout resultRow2;
    private LinearLayout resultRow3;
    private LinearLayout resultRow4;
    private LinearLayout resultRow5;

    private ImageView resultIcon1;
    private ImageView resultIcon2;
    private ImageView resultIcon3;
    private ImageView resultIcon4;
    private ImageView resultIcon5;

    private ImageView successCountImage;
    private ImageView failCountImage;
    private ImageView reviewButton;
    private ImageView completeButton;
    private ImageView nextButton;
    private ImageView scoreBar;
    private View scoreSpace;

    /**
     * The host activity, cast in onAttach; it receives the result only after the server has saved
     * the score.
     */
    private LearnResultListener mListener;

    /**
     * Holds the most recent submission so that onDestroyView can cancel it.
     */
    private BackgroundTask task;
    /**
     * Whole percentage from 0 to 100, set in onViewCreated, so 3 correct out of 5 gives 60; this
     * is the value that gets posted and reported.
     */
    private int score;
    /** Set in the background step when the server answers that it saved the score. */
    private boolean scoreSaved;

    private String lecNo;
    private String title;
    /**
     * Holds one entry per item; an entry equal to "1", with case ignored, counts as correct and
     * anything else counts as wrong.
     */
    private ArrayList<String> results;
    private TextView titleView;

    /**
     * Saved in onAttach for the connectivity check in submitScore.
     */
    private Context context;

    /**
     * Implemented by the host activity; contentType is a ContentType value and score is the
     * percentage.
     */
    public interface LearnResultListener {
        public void onResultSelected(View v, int contentType, int score);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment LearnResultFragment.
     */
    public static LearnResultFragment newInstance(String title, ArrayList<String> result, String lecNo) {
        AppLog.log(TAG, "FragmentLearnResult newInstance");
        LearnResultFragment fragment = new LearnResultFragment();
        Bundle args = new Bundle();
        // These keys must match the ones onCreate reads back.
        args.putString("ARGUMENT_LECNO", lecNo);
        args.putString("ARGUMENT_TITLE", title);
        args.putStringArrayList("ARGUMENT_RESULT", result);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        AppLog.log(TAG, "onDestroyView");
        super.onDestroyView();
        // Requests cancellation of the submission started by submitScore, whose callbacks would
        // otherwise reach the activity and the listener after the view is gone.
        if(task != null) task.cancel(true);
    }

    public LearnResultFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppLog.log(TAG, "onCreateView");
        rootView = inflater.inflate(R.layout.fragment_learn_result, null);
        return rootView;
    }

    /**
     * Needs a connection. When offline it shows an error and returns without calling the listener,
     * so the host is not advanced; the same happens when the server does not save the score.
     */
    public void submitScore(int nScore, final View v) {
        AppLog.log(TAG, "setCheckClear nScore = " + nScore);
        if(!NetworkUtil.isConnected(context)) {
            NetworkUtil.showAlert(getActivity(), R.string.network_error, R.string.no_network_connection);
            return;
        }
        final int scoreT = nScore;
        // Cleared before each attempt so that an earlier success cannot let a failed retry
        // through.
        scoreSaved = false;
        // A new task is made on each tap; the field keeps only the latest one for onDestroyView.
        task = new BackgroundTask(getActivity());
        task.setListener(new BackgroundTask.BackgroundTaskListener() {
            @Override
            public void onPreExecute(BackgroundTask task) {
                AppLog.log(TAG, "Learn setCheckClear onAsyncTaskPreExecute");
            }

            @Override
            public void doInBackground(BackgroundTask task) {
                AppLog.log(TAG, "Learn setCheckClearonAsyncTaskDoInBackground");
                // Post the score to the server using HttpUrlConnection
                try {
                    URL url = new URL(AppConfig.serverUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Read timeout is 10 s and connect timeout is 15 s; hitting either throws an
                    // IOException, caught below, which leaves scoreSaved false.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    String token = AppPrefs.getToken();

                    // The score is placed in the JSON as a quoted string, so a score of 60 appears
                    // as "score":"60", and this whole JSON text becomes the value of the data form
                    // field.
                    String data = String.format("{\"token\":\"%s\", \"score\":\"%d\"}", token, scoreT);
                    // Without a stored token nothing is sent and scoreSaved stays false, so
                    // onPostExecute shows the alert.
                    if(token == null) return;

                    // The body is in form-encoding style, lecno=<encoded lecture
                    // number>&data=<encoded JSON>, with every name and value URL-encoded as UTF-8.
                    String postData = URLEncoder.encode("lecno", "UTF-8") + "=" + URLEncoder.encode(lecNo, "UTF-8")
                            + "&" + URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(data, "UTF-8");
                    // the post data carries the token, so only the lecture number is logged
                    AppLog.log(TAG, "postData lecno = " + lecNo);

                    // Writing to the output stream sends the POST body; the response is read only
                    // after the writer is closed.
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(postData);
                    writer.flush();
                    writer.close();

                    InputStream is = conn.getInputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String line = "";
                    String response = "";

                    // readLine drops line breaks, so a reply spread over several lines is joined
                    // into one string before parsing.
                    while ((line = in.readLine()) != null) {
                        response = response+line;
                    }
                    AppLog.log(TAG, "setCheckClear response = " + response);

                    try {
                        // A reply without the text result is skipped without parsing. A reply that
                        // contains that text but is not JSON, or lacks a result key, throws
                        // JSONException and leaves scoreSaved false.
                        if(response.indexOf("result") > -1) {
                            JSONObject json = new JSONObject(response);
                            String result = json.getString("result");
                            // only an ok lets the host move on
                            scoreSaved = result.equalsIgnoreCase("ok");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    in.close();
                    is.close();
                    conn.disconnect();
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
                AppLog.log(TAG, "Learn setCheckClear onAsyncTaskProgressUpdate");
            }

            @Override
            public void onPostExecute(BackgroundTask task) {
                AppLog.log(TAG, "Learn setCheckClear onAsyncTaskPostExecute");
                // A score the server did not save shows the error as when offline, and the user
                // may tap again.
                if (!scoreSaved) {
                    NetworkUtil.showAlert(getActivity(), R.string.network_error, R.string.no_network_connection);
                    return;
                }
                // Reports the field score, which every onClick path also passed in as nScore.
                mListener.onResultSelected(v, ContentType.LEARN.getValue(), score);
            }
        });
        task.execute();
    }

    @Override
    public void onAttach(Context context) {
        AppLog.log(TAG, "onAttach");
        super.onAttach(context);
        // Kept for NetworkUtil.isConnected in submitScore.
        this.context = context;
        // The host must implement LearnResultListener, or attaching fails with ClassCastException.
        if (context instanceof LearnResultListener) {
            mListener = (LearnResultListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement OnRageComicSelected.");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AppLog.log(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // rootView is the view returned by onCreateView, so here it is the same object as view.
        titleView = (TextView) rootView.findViewById(R.id.quiz_result_title);
        titleView.setText(title);

        resultRow1 = (LinearLayout) rootView.findViewById(R.id.linear_result_1);
        resultRow2 = (LinearLayout) rootView.findViewById(R.id.linear_result_2);
        resultRow3 = (LinearLayout) rootView.findViewById(R.id.linear_result_3);
        resultRow4 = (LinearLayout) rootView.findViewById(R.id.linear_result_4);
        resultRow5 = (LinearLayout) rootView.findViewById(R.id.linear_result_5);

        resultIcon1 = (ImageView) rootView.findViewById(R.id.image_result_1);
        resultIcon2 = (ImageView) rootView.findViewById(R.id.image_result_2);
        resultIcon3 = (ImageView) rootView.findViewById(R.id.image_result_3);
        resultIcon4 = (ImageView) rootView.findViewById(R.id.image_result_4);
        resultIcon5 = (ImageView) rootView.findViewById(R.id.image_result_5);

        reviewButton = (ImageView) rootView.findViewById(R.id.repeat_review_button);
        reviewButton.setOnClickListener(this);
        completeButton = (ImageView) rootView.findViewById(R.id.repeat_complete_button);
        completeButton.setOnClickListener(this);
        nextButton = (ImageView) rootView.findViewById(R.id.repeat_next_button);
        nextButton.setOnClickListener(this);

        scoreBar = (ImageView) rootView.findViewById(R.id.quiz_result_score_bar);
        scoreSpace = rootView.findViewById(R.id.quiz_result_score_space);

        // results comes from the arguments and must be non-null here; onCreate runs before this
        // method and fills it.
        AppLog.log(TAG, "mArrayResult size = " + results.size());

        int nSuccessCount = 0;
        int nFailCount = 0;

        int nSize = results.size();

        // Only indexes 0 to 4 have a row and an icon, so later entries are still counted but shown
        // nowhere. Rows are made visible only for existing results, so with three results rows 4
        // and 5 keep the visibility set by the layout.
        for (int i = 0; i < nSize; i++) {
            String result = results.get(i);
            LinearLayout row = null;

            AppLog.log(TAG, "strResult Text = " + result);
            int nResultIcon = 0;

            if (i == 0) {
                row = resultRow1;
                row.setVisibility(View.VISIBLE);
            } else if (i == 1) {
                row = resultRow2;
                row.setVisibility(View.VISIBLE);
            } else if (i == 2) {
                row = resultRow3;
                row.setVisibility(View.VISIBLE);
            } else if (i == 3) {
                row = resultRow4;
                row.setVisibility(View.VISIBLE);
            } else if (i == 4) {
                row = resultRow5;
                row.setVisibility(View.VISIBLE);
            }

            // Only "1", in any case, is correct; "0", empty text or any other text counts as
            // wrong.
            if (result.equalsIgnoreCase("1")) {
                nSuccessCount++;
                nResultIcon = R.drawable.result_correct_small;

                if (i == 0) {
                    resultIcon1.setImageResource(nResultIcon);
                } else if (i == 1) {
                    resultIcon2.setImageResource(nResultIcon);
                } else if (i == 2) {
                    resultIcon3.setImageResource(nResultIcon);
                } else if (i == 3) {
                    resultIcon4.setImageResource(nResultIcon);
                } else if (i == 4) {
                    resultIcon5.setImageResource(nResultIcon);
                }
            } else {
                nFailCount++;
                nResultIcon = R.drawable.result_wrong_small;

                if (i == 0) {
                    resultIcon1.setImageResource(nResultIcon);
                } else if (i == 1) {
                    resultIcon2.setImageResource(nResultIcon);
                } else if (i == 2) {
                    resultIcon3.setImageResource(nResultIcon);
                } else if (i == 3) {
                    resultIcon4.setImageResource(nResultIcon);
                } else if (i == 4) {
                    resultIcon5.setImageResource(nResultIcon);
                }
            }
        }

        successCountImage = (ImageView) rootView.findViewById(R.id.image_result_success);
        failCountImage = (ImageView) rootView.findViewById(R.id.image_result_fail);


        // Drawables exist for counts 0 to 5; a count above 5 leaves the image as the layout set
        // it.
        if (nSuccessCount == 0) {
            successCountImage.setImageResource(R.drawable.result_number_0);
        } else if (nSuccessCount == 1) {
            successCountImage.setImageResource(R.drawable.result_number_1);
        } else if (nSuccessCount == 2) {
            successCountImage.setImageResource(R.drawable.result_number_2);
        } else if (nSuccessCount == 3) {
            successCountImage.setImageResource(R.drawable.result_number_3);
        } else if (nSuccessCount == 4) {
            successCountImage.setImageResource(R.drawable.result_number_4);
        } else if (nSuccessCount == 5) {
            successCountImage.setImageResource(R.drawable.result_number_5);
        }

        if (nFailCount == 0) {
            failCountImage.setImageResource(R.drawable.result_number_0);
        } else if (nFailCount == 1) {
            failCountImage.setImageResource(R.drawable.result_number_1);
        } else if (nFailCount == 2) {
            failCountImage.setImageResource(R.drawable.result_number_2);
        } else if (nFailCount == 3) {
            failCountImage.setImageResource(R.drawable.result_number_3);
        } else if (nFailCount == 4) {
            failCountImage.setImageResource(R.drawable.result_number_4);
        } else if (nFailCount == 5) {
            failCountImage.setImageResource(R.drawable.result_number_5);
        }

        // The cast to float comes before the division. So 3 of 5 gives 0.6, times 100 is 60.0,
        // shown as "60"; 2 of 3 gives 66.66…, which the int cast truncates to 66.
        float score = (float) nSuccessCount / results.size() * 100.0f;
        // From here on titleView points at the score text, not the title.
        titleView = (TextView) rootView.findViewById(R.id.quiz_result_title1);
        titleView.setText(String.format("%d", (int) score));

        this.score = (int) score;

        // The bar and the spacer split their row by weight, so a score of 60 gives the bar weight
        // 60 and the space weight 40.
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) scoreBar.getLayoutParams();
        p.weight = score;
        scoreBar.setLayoutParams(p);

        p = (LinearLayout.LayoutParams) scoreSpace.getLayoutParams();
        p.weight = 100.0f - score;
        scoreSpace.setLayoutParams(p);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        AppLog.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView and onViewCreated, so title, lecNo and results are
        // ready when the views are filled.
        if (getArguments() != null) {
            lecNo = getArguments().getString("ARGUMENT_LECNO");
            title = getArguments().getString("ARGUMENT_TITLE");
            results = getArguments().getStringArrayList("ARGUMENT_RESULT");
        }
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Each button submits the same score; the clicked view is passed on to the listener, which
        // is how the host tells the buttons apart.
        switch (v.getId()) {
            case R.id.repeat_complete_button:
                AppLog.log(TAG, "repeat_complete_button");
                submitScore(score, v);
                break;
            case R.id.repeat_next_button:
                AppLog.log(TAG, "repeat_next_button");
                submitScore(score, v);
                break;
            case R.id.repeat_review_button:
                AppLog.log(TAG, "repeat_review_button");
                submitScore(score, v);
                break;
        }
    }
}
