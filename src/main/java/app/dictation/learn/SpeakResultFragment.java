/*
 * Shows the averaged speaking results of a lecture and sends the total score to the server before
 * handing control back to the host activity. newInstance averages the per-sentence results into
 * Bundle arguments, onCreate copies them into fields, and onViewCreated uses those fields to fill
 * up to five grade images, draw a pentagon of the five sub-scores and size a bar by the total.
 * Each of the three buttons calls submitScore, which posts the score on a BackgroundTask. The
 * background step sets scoreSaved, and the completion step then either shows an alert or calls the
 * SubmitListener that onAttach required the host to implement.
 */
package app.dictation.learn;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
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
import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPrefs;
import app.core.ContentType;
import app.model.PlayerState;
import com.obvelio.realplayer.activity.R;
import app.util.NetworkUtil;
import app.task.BackgroundTask;

public class SpeakResultFragment extends Fragment implements View.OnClickListener
{
    private static final String TAG = SpeakResultFragment.class.getSimpleName();
    /**
     * The attached host, set in onAttach; it is only called after the server has confirmed the
     * save.
     */
    private SubmitListener listener;
    private View rootView;
    private TextView titleView;
    private String title;
    private String lecNo;
    /**
     * Value handed to the listener after a save; onViewCreated copies totalScore into it, so it
     * stays 0 until the view has been built.
     */
    private int score;
    /**
     * Grade strings per sentence, in result order; onCreate replaces this empty list with the one
     * from the arguments, and only the first five entries are displayed.
     */
    private ArrayList<String> scoreList = new ArrayList<>();
    private ImageView scoreImage1;
    private ImageView scoreImage2;
    private ImageView scoreImage3;
    private ImageView scoreImage4;
    private ImageView scoreImage5;
    private ImageView sentenceImage1;
    private ImageView sentenceImage2;
    private ImageView sentenceImage3;
    private ImageView sentenceImage4;
    private ImageView sentenceImage5;
    private ImageView allImage;
    private ImageView reviewButton;
    private ImageView completeButton;
    private ImageView nextButton;
    /**
     * Truncated average of all sentence scores, read from the arguments; it is shown as text and
     * used as the bar weight out of 100.
     */
    private int totalScore = 0;
    private ImageView scoreBar;
    private View scoreSpace;
    /**
     * These five sub-score averages are read from the arguments and are each mapped to one
     * pentagon vertex by drawScoreShape.
     */
    private int pronunciationScore = 0;
    private int accentScore = 0;
    private int speedScore = 0;
    private int accuracyScore = 0;
    private int intonationScore = 0;
    /**
     * The most recent submission task, kept so onDestroyView can cancel it; each call to
     * submitScore replaces it.
     */
    private BackgroundTask asyncJob;
    /** Set in the background step when the server answers that it saved the score. */
    private boolean scoreSaved;
    /**
     * Saved in onAttach because submitScore needs it for the connectivity check.
     */
    private Context context;

    /**
     * Sums each metric over every result and divides by the count, and collects the grade strings
     * in the same order. For example, scores 90, 80 and 70 give 240 / 3 = 80. An empty list leaves
     * every average at 0 and the grade list empty.
     */
    public static SpeakResultFragment newInstance(String title, ArrayList<PlayerState> arrayResult, String lecNo) {

        Bundle args = new Bundle();
        args.putString("ARGUMENT_TITLE", title);

        int nScoreAverage = 0;
        int nScoreSum = 0;

        int nPronunciationAverage = 0;
        int nPronunciationSum = 0;

        int nAccentAverage = 0;
        int nAccentSum = 0;

        int nSpeedAverage = 0;
        int nSpeedSum = 0;

        int nAccuracyAverage = 0;
        int nAccuracySum = 0;

        int nIntonationAverage = 0;
        int nIntonationSum = 0;

        ArrayList<String> arrayScore = new ArrayList<String>();
        for(int i = 0; i < arrayResult.size(); i++){
            nScoreSum += arrayResult.get(i).getScore();
            nPronunciationSum += arrayResult.get(i).getPronunciation();
            nAccentSum += arrayResult.get(i).getAccent();
            nSpeedSum += arrayResult.get(i).getSpeed();
            nAccuracySum += arrayResult.get(i).getAccuracy();
            nIntonationSum += arrayResult.get(i).getIntonation();

            AppLog.log(TAG, "arrayResult.get(nIndex).getScore(); = " + i + " : " + arrayResult.get(i).getScore());
            String strScoreData = arrayResult.get(i).getScoreData();
            AppLog.log(TAG, "strScoreData = " + i + " : " + strScoreData);
            // A null grade string is kept as null here; onViewCreated later turns it into "D".
            arrayScore.add(strScoreData);
        }

        // This guard keeps an empty result list from dividing by zero.
        if(arrayResult.size() > 0){
            // The division is done on ints, so the average is truncated. For example, a sum of 250
            // over 3 entries gives 83.
            nScoreAverage = nScoreSum / arrayResult.size();
            nPronunciationAverage = nPronunciationSum / arrayResult.size();
            nAccentAverage = nAccentSum / arrayResult.size();
            nSpeedAverage = nSpeedSum / arrayResult.size();
            nAccuracyAverage = nAccuracySum / arrayResult.size();
            nIntonationAverage = nIntonationSum / arrayResult.size();
        }

        args.putString("ARGUMENT_LECNO", lecNo);
        args.putInt("ARGUMENT_SCORE", nScoreAverage);
        args.putInt("ARGUMENT_PRONUNCIATION", nPronunciationAverage);
        args.putInt("ARGUMENT_ACCENT", nAccentAverage);
        args.putInt("ARGUMENT_SPEED", nSpeedAverage);
        args.putInt("ARGUMENT_ACCURACY", nAccuracyAverage);
        args.putInt("ARGUMENT_INTONATION", nIntonationAverage);
        args.putStringArrayList("ARGUMENT_SCORE_ARRAY", arrayScore);

        AppLog.log(TAG, "nScoreAverage = " + nScoreAverage);
        AppLog.log(TAG, "nPronunciationAverage = " + nPronunciationAverage);
        AppLog.log(TAG, "nAccentAverage = " + nAccentAverage);
        AppLog.log(TAG, "nSpeedAverage = " + nSpeedAverage);
        AppLog.log(TAG, "nAccuracyAverage = " + nAccuracyAverage);
        AppLog.log(TAG, "nIntonationAverage = " + nIntonationAverage);

        SpeakResultFragment fragment = new SpeakResultFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onDestroyView(){
        AppLog.log(TAG, "onDestroyView");
        super.onDestroyView();
        // A submission still in flight is cancelled, so its completion does not report or alert
        // once the screen is gone.
        if(asyncJob != null) asyncJob.cancel(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView because onViewCreated looks up every child through
        // that field rather than through its own parameter.
        rootView = inflater.inflate(R.layout.fragment_speak_result, null);

        return rootView;
    }
    /**
     * Sends the score for lecNo to AppConfig.serverUrl on a background task. Once the server has
     * saved it, the listener is told which button started it.
     */
    public void submitScore(final int score, final View view) {
        AppLog.log(TAG, "setCheckClear nScore = " + score);
        if (NetworkUtil.isConnected(context) == false) {
            NetworkUtil.showAlert(getActivity(), R.string.network_error, R.string.no_network_connection);
            return;
        }
        // Reset before every run so that a success from an earlier tap cannot make a later, failed
        // submission look saved.
        scoreSaved = false;
        asyncJob = new BackgroundTask(this.getActivity());
        asyncJob.setListener(new BackgroundTask.BackgroundTaskListener(){
            @Override
            public void onPreExecute(BackgroundTask task){
                AppLog.log(TAG, "Speak setCheckClear onAsyncTaskPreExecute");
            }

            @Override
            public void onProgressUpdate(BackgroundTask task){
                AppLog.log(TAG, "Speak setCheckClear onAsyncTaskProgressUpdate");
            }

            @Override
            public void onPostExecute(BackgroundTask task){
                AppLog.log(TAG, "Speak setCheckClear onAsyncTaskPostExecute");
                    // A score the server did not save shows the error as when offline, and the
                    // user may tap again.
                    if (!scoreSaved) {
                        NetworkUtil.showAlert(getActivity(), R.string.network_error, R.string.no_network_connection);
                        return;
                    }
                    // This passes the field score, not the parameter.
                    listener.onResultSelected(view, ContentType.SPEAK.getValue(), SpeakResultFragment.this.score);
            }

            @Override
            public void doInBackground(BackgroundTask task){
                AppLog.log(TAG, "Speak setCheckClear onAsyncTaskDoInBackground");
                try {
                    URL url = new URL(AppConfig.serverUrl);

                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();

                    // The read timeout is 10 seconds and the connect timeout 15 seconds; a timeout
                    // surfaces as an IOException below, which leaves scoreSaved false.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    String strToken = AppPrefs.getToken();
                    // The JSON uses the score parameter and sends it as a quoted string, so a
                    // score of 85 becomes "score":"85". The token is inserted as it is, without
                    // escaping.
                    String data = String.format("{\"token\":\"%s\", \"score\":\"%d\"}", strToken, score);
                    // With no stored token nothing is sent, scoreSaved stays false, and the
                    // completion step shows the network alert.
                    if (strToken != null){

                        // The body is form-encoded with two fields, lecno and data, each name and
                        // value URL-encoded as UTF-8, so the JSON travels as one encoded value.
                        String postData = URLEncoder.encode("lecno", "UTF-8") + "=" + URLEncoder.encode(lecNo, "UTF-8")
                                + "&" + URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(data, "UTF-8");
                        // The post data carries the token, so only the lecture number is logged
                        AppLog.log(TAG, "postData lecno = " + lecNo);
                        OutputStream outputStream = conn.getOutputStream();

                        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                        bufferedWriter.write(postData);
                        bufferedWriter.flush();
                        // Closing the writer finishes the request body before the response is
                        // read.
                        bufferedWriter.close();

                        InputStream inputStream = conn.getInputStream();

                        String response = "";
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                        String line = null;
                        // Lines are joined without separators, so a multi-line JSON reply is still
                        // parsed as one string.
                        while((line = reader.readLine()) != null)
                        {
                            response += line;
                        }

                        AppLog.log(TAG, "setCheckClear response = " + response);
                        String status = null;
                        try {
                            // The JSON is only parsed when the text "result" appears. The value is
                            // compared case-insensitively with "ok", and any other value or a
                            // parse error leaves scoreSaved false.
                            if(response.indexOf("result") > -1){
                                JSONObject jsonObject = new JSONObject(response);
                                status = jsonObject.getString("result");
                                if (status.equalsIgnoreCase("ok")) {
                                    scoreSaved = true;
                                }
                            }

                        } catch(JSONException ex) {
                            ex.printStackTrace();
                        }
                        reader.close();
                        inputStream.close();
                        conn.disconnect();
                        outputStream.close();
                    }
                }
                catch(MalformedURLException exception) {
                    exception.printStackTrace();
                }
                catch(UnsupportedEncodingException exception) {
                    exception.printStackTrace();
                }
                catch(IOException exception) {
                    exception.printStackTrace();
                }
            }
        });
        // The listener above must be set before execute, because the task calls its methods in
        // order: pre-execute, background, then post-execute.
        asyncJob.execute();
    }

    /**
     * Implemented by the host activity. It receives the tapped button, the SPEAK content type
     * value and the score.
     */
    public interface SubmitListener {
        public void onResultSelected(View v, int contentType, int score);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof SubmitListener) {
            listener = (SubmitListener)context;
        } else {
            throw new ClassCastException(context.toString() + " must implement OnRageComicSelected.");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        titleView = (TextView)rootView.findViewById(R.id.quiz_result_title);
        titleView.setText(title);

        LinearLayout resultLayout1 = (LinearLayout)rootView.findViewById(R.id.linear_result_1);
        LinearLayout resultLayout2 = (LinearLayout)rootView.findViewById(R.id.linear_result_2);
        LinearLayout resultLayout3 = (LinearLayout)rootView.findViewById(R.id.linear_result_3);
        LinearLayout resultLayout4 = (LinearLayout)rootView.findViewById(R.id.linear_result_4);
        LinearLayout resultLayout5 = (LinearLayout)rootView.findViewById(R.id.linear_result_5);

        scoreImage1 = (ImageView)rootView.findViewById(R.id.image_result_score_1);
        scoreImage2 = (ImageView)rootView.findViewById(R.id.image_result_score_2);
        scoreImage3 = (ImageView)rootView.findViewById(R.id.image_result_score_3);
        scoreImage4 = (ImageView)rootView.findViewById(R.id.image_result_score_4);
        scoreImage5 = (ImageView)rootView.findViewById(R.id.image_result_score_5);

        sentenceImage1 = (ImageView)rootView.findViewById(R.id.image_result_sentence_1);
        sentenceImage2 = (ImageView)rootView.findViewById(R.id.image_result_sentence_2);
        sentenceImage3 = (ImageView)rootView.findViewById(R.id.image_result_sentence_3);
        sentenceImage4 = (ImageView)rootView.findViewById(R.id.image_result_sentence_4);
        sentenceImage5 = (ImageView)rootView.findViewById(R.id.image_result_sentence_5);

        allImage = (ImageView)rootView.findViewById(R.id.image_result_all);



        reviewButton = (ImageView)rootView.findViewById(R.id.repeat_review_button);
        reviewButton.setOnClickListener(this);

        completeButton = (ImageView)rootView.findViewById(R.id.repeat_complete_button);
        completeButton.setOnClickListener(this);

        nextButton = (ImageView)rootView.findViewById(R.id.repeat_next_button);
        nextButton.setOnClickListener(this);

        scoreBar = (ImageView)rootView.findViewById(R.id.quiz_result_score_bar);
        scoreSpace = rootView.findViewById(R.id.quiz_result_score_space);

        // Only indices 0 to 4 have rows, so any later grades are ignored; rows past the end of the
        // list keep the visibility set in the layout.
        for(int i=0; i < scoreList.size(); i++) {
            String strScore = scoreList.get(i);
            AppLog.log(TAG, "strScoreData = " + strScore);
            // A null grade is treated as "D"; setScoreImage also maps null to the D image, so both
            // paths show the same picture.
            if (strScore == null){
                strScore = "D";
            }

            if(i == 0){
                scoreImage1.setVisibility(View.VISIBLE);
                setScoreImage(scoreImage1, strScore);
                sentenceImage1.setVisibility(View.VISIBLE);
            }
            else if(i == 1){
                scoreImage2.setVisibility(View.VISIBLE);
                setScoreImage(scoreImage2, strScore);
                sentenceImage2.setVisibility(View.VISIBLE);
            }
            else if(i == 2){
                scoreImage3.setVisibility(View.VISIBLE);
                setScoreImage(scoreImage3, strScore);
                sentenceImage3.setVisibility(View.VISIBLE);
            }
            else if(i == 3){
                scoreImage4.setVisibility(View.VISIBLE);
                setScoreImage(scoreImage4, strScore);
                sentenceImage4.setVisibility(View.VISIBLE);
            }
            else if(i == 4){
                scoreImage5.setVisibility(View.VISIBLE);
                setScoreImage(scoreImage5, strScore);
                sentenceImage5.setVisibility(View.VISIBLE);
            }

        }
        drawScoreShape(allImage);

        // The title view is looked up again, this time for the second title, which shows the total
        // as a plain integer.
        String strTotalScore = String.format("%d", totalScore);

        titleView = (TextView)rootView.findViewById(R.id.quiz_result_title1);
        titleView.setText(strTotalScore);

        // Copying totalScore here means every button submits the averaged score, not any other
        // value.
        score = totalScore;

        // The bar and the empty space get weights totalScore and 100 - totalScore. With 83, the
        // weights are 83 and 17, so the bar takes 83 of the 100 parts the two share.
        LinearLayout.LayoutParams paramsBar = (LinearLayout.LayoutParams)scoreBar.getLayoutParams();
        paramsBar.weight = totalScore;
        scoreBar.setLayoutParams(paramsBar);

        LinearLayout.LayoutParams paramsSpace = (LinearLayout.LayoutParams)scoreSpace.getLayoutParams();
        paramsSpace.weight = 100.0f - totalScore;
        scoreSpace.setLayoutParams(paramsSpace);
    }

    // Pentagon with speed at the top, then pronunciation, accuracy, intonation and accent;
    // each vertex moves toward the centre as its score drops.
    public void drawScoreShape(ImageView imageView){
        Path path = new Path();

        int nSpeed = this.speedScore;
        int nPronunciation = this.pronunciationScore;
        int nAccent = this.accentScore;
        int nAccuracy = this.accuracyScore;
        int nIntonation = this.intonationScore;

        if(80 <= nSpeed && nSpeed <= 100){
            path.moveTo(50, 0);
        }
        else if(60 <= nSpeed && nSpeed < 80){
            path.moveTo(50, 5);
        }
        else if(40 <= nSpeed && nSpeed < 60){
            path.moveTo(50, 13);
        }
        else if(20 <= nSpeed && nSpeed < 40){
            path.moveTo(50, 20);
        }
        else{
            // This else branch takes any speed below 20 and also any speed above 100, placing the
            // top vertex at its lowest point, (50, 30).
            path.moveTo(50, 30);
        }

        if(80 <= nPronunciation && nPronunciation <= 100){
            path.lineTo(0, 37);
        }
        else if(60 <= nPronunciation && nPronunciation < 80){
            path.lineTo(5, 38);
        }
        else if(40 <= nPronunciation && nPronunciation < 60){
            path.lineTo(13, 40);
        }
        else if(20 <= nPronunciation && nPronunciation < 40){
            path.lineTo(22, 42);
        }
        else{
            path.lineTo(32, 44);
        }

        if(80 <= nAccuracy && nAccuracy <= 100){
            path.lineTo(19, 98);
        }
        else if(60 <= nAccuracy && nAccuracy < 80){
            path.lineTo(23, 92);
        }
        else if(40 <= nAccuracy && nAccuracy < 60){
            path.lineTo(27, 84);
        }
        else if(20 <= nAccuracy && nAccuracy < 40){
            path.lineTo(33, 75);
        }
        else{
            path.lineTo(38, 68);
        }

        if(80 <= nIntonation && nIntonation <= 100){
            path.lineTo(82, 98);
        }
        else if(60 <= nIntonation && nIntonation < 80){
            path.lineTo(77, 92);
        }
        else if(40 <= nIntonation && nIntonation < 60){
            path.lineTo(74, 84);
        }
        else if(20 <= nIntonation && nIntonation < 40){
            path.lineTo(68, 75);
        }
        else{
            path.lineTo(62, 68);
        }

        if(80 <= nAccent && nAccent <= 100){
            path.lineTo(100, 37);
        }
        else if(60 <= nAccent && nAccent < 80){
            path.lineTo(95, 38);
        }
        else if(40 <= nAccent && nAccent < 60){
            path.lineTo(87, 40);
        }
        else if(20 <= nAccent && nAccent < 40){
            path.lineTo(79, 42);
        }
        else{
            path.lineTo(70, 44);
        }

        // The outline returns to the same top vertex that moveTo chose, so the speed bands here
        // must match the ones above or the pentagon will not close.
        if(80 <= nSpeed && nSpeed <= 100){
            path.lineTo(50, 0);
        }
        else if(60 <= nSpeed && nSpeed < 80){
            path.lineTo(50, 5);
        }
        else if(40 <= nSpeed && nSpeed < 60){
            path.lineTo(50, 13);
        }
        else if(20 <= nSpeed && nSpeed < 40){
            path.lineTo(50, 20);
        }
        else{
            path.lineTo(50, 30);
        }

        // The path is given a standard size of 100 by 100, so its coordinates scale to the
        // drawable's bounds.
        PathShape pathShape = new PathShape(path, 100, 100);
        ShapeDrawable drawable = new ShapeDrawable(pathShape);

        // The drawable reports an intrinsic size of 100 by 110, while the path itself spans 100 by
        // 100.
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(110);

        // An alpha of 200 out of 255 makes the fill partly see-through over whatever the image
        // view shows behind it.
        drawable.getPaint().setColor(Color.argb(200, 255, 247, 153));

        imageView.setImageDrawable(drawable);
    }

    /**
     * Matches the grade string case-insensitively against A+ through D+. Null, "D" and any
     * unrecognised string all fall through to the D image.
     */
    public void setScoreImage(ImageView iv, String str){
        AppLog.log(TAG, "strScoreData : " + str);
        if (str == null){
            iv.setImageResource(R.drawable.speak_result_d);
        }
        else{
            if(str.equalsIgnoreCase("A+")){
                iv.setImageResource(R.drawable.speak_result_a_plus);
            }
            else if(str.equalsIgnoreCase("A")){
                iv.setImageResource(R.drawable.speak_result_a);
            }
            else if(str.equalsIgnoreCase("B+")){
                iv.setImageResource(R.drawable.speak_result_b_plus);
            }
            else if(str.equalsIgnoreCase("B")){
                iv.setImageResource(R.drawable.speak_result_b);
            }
            else if(str.equalsIgnoreCase("C+")){
                iv.setImageResource(R.drawable.speak_result_c_plus);
            }
            else if(str.equalsIgnoreCase("C")){
                iv.setImageResource(R.drawable.speak_result_c);
            }
            else if(str.equalsIgnoreCase("D+")){
                iv.setImageResource(R.drawable.speak_result_d_plus);
            }
            else{
                iv.setImageResource(R.drawable.speak_result_d);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            title = getArguments().getString("ARGUMENT_TITLE");

            lecNo = getArguments().getString("ARGUMENT_LECNO");

            totalScore = getArguments().getInt("ARGUMENT_SCORE");
            pronunciationScore = getArguments().getInt("ARGUMENT_PRONUNCIATION");
            accentScore = getArguments().getInt("ARGUMENT_ACCENT");
            speedScore = getArguments().getInt("ARGUMENT_SPEED");
            accuracyScore = getArguments().getInt("ARGUMENT_ACCURACY");
            intonationScore = getArguments().getInt("ARGUMENT_INTONATION");

            scoreList = getArguments().getStringArrayList("ARGUMENT_SCORE_ARRAY");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.repeat_review_button: {
                AppLog.log(TAG, "repeat_review_button");
                submitScore(score, v);
                break;
            }
            case R.id.repeat_complete_button: {
                AppLog.log(TAG, "repeat_complete_button");
                submitScore(score, v);
                break;
            }
            case R.id.repeat_next_button: {
                AppLog.log(TAG, "repeat_next_button");
                submitScore(score, v);
                break;
            }
        }
    }
}
