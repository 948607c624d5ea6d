/*
 * Shows a vocabulary line and a pattern line, each an English string followed by a Korean one in
 * two colours, and sends the tapped pair to a server. newInstance stores the strings as arguments,
 * onCreate copies them into fields, onViewCreated renders them and wires three image views to
 * onClick. onClick either calls checkPattern or forwards the exit tap to the hosting context,
 * which onAttach requires to implement PatternExitListener. When offline, checkPattern shows a
 * WirelessDialog. Otherwise it runs a BackgroundTask that POSTs the lecture number and a JSON
 * payload as a form body and reads the reply. The task is kept in checkTask so that onDestroyView
 * can cancel it.
 */
package app.dictation.learn;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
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
import app.util.NetworkUtil;
import app.task.BackgroundTask;
import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPrefs;
import app.ui.WirelessDialog;
import com.obvelio.realplayer.activity.R;

public class PatternFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = PatternFragment.class.getSimpleName();

    /**
     * Implemented by the hosting activity. onAttach enforces this, and onClick passes it the
     * tapped exit view.
     */
    public interface PatternExitListener {
        void OnPatternExit(View view);
    }

    private static final String ARGUMENT_VOCA_ENG = "ARGUMENT_VOCA_ENG";
    private static final String ARGUMENT_VOCA_KOR = "ARGUMENT_VOCA_KOR";
    private static final String ARGUMENT_PATTERN_ENG = "ARGUMENT_PATTERN_ENG";
    private static final String ARGUMENT_PATTERN_KOR = "ARGUMENT_PATTERN_KOR";
    private static final String ARGUMENT_LECNO = "ARGUMENT_LECNO";

    private View rootView;

    private String vocaEnglish;
    private String vocaKorean;
    private String patternEnglish;
    private String patternKorean;
    private TextView vocaText;
    private TextView patternText;
    private ImageView vocaImage;
    private ImageView patternImage;
    private ImageView exitButton;
    /**
     * Sent as the lecno form field. URLEncoder.encode is applied to it in checkPattern, and that
     * call needs a non-null value.
     */
    private String lectureNumber;
    /**
     * Holds only the most recently started task, because each online tap replaces the reference.
     * onDestroyView therefore cancels only that last task.
     */
    private BackgroundTask checkTask;
    /**
     * Replaced each time checkPattern finds no connection. Both dismiss listeners close whichever
     * dialog was stored last.
     */
    private WirelessDialog patternDialog;
    /**
     * Set in onAttach. Used for the connectivity check and as the dialog's context.
     */
    private Context context;

    private PatternExitListener exitListener;

    /**
     * All five strings are stored under the ARGUMENT_* keys that onCreate reads back, so both
     * places must use the same keys.
     */
    public static PatternFragment newInstance(String lecNo, String vocaEnglish, String vocaKorean, String patternEnglish, String patternKorean) {
        AppLog.debug(TAG, "FragmentPattern newInstance");
        Bundle args = new Bundle();

        args.putString(ARGUMENT_VOCA_ENG, vocaEnglish);
        args.putString(ARGUMENT_VOCA_KOR, vocaKorean);
        args.putString(ARGUMENT_PATTERN_ENG, patternEnglish);
        args.putString(ARGUMENT_PATTERN_KOR, patternKorean);
        args.putString(ARGUMENT_LECNO, lecNo);

        PatternFragment fragment = new PatternFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        AppLog.debug(TAG, "onDestroyView");
        super.onDestroyView();
        // checkTask stays null until a check has been started while online.
        if (checkTask != null) {
            checkTask.cancel(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        AppLog.debug(TAG, "onAttach");
        super.onAttach(context);
        this.context = context;

        // The host context itself must be the listener. Any other context makes attaching fail, so
        // exitListener is set whenever onClick can run and needs no null check.
        if(context instanceof PatternExitListener) {
            exitListener = (PatternExitListener)context;
        }
        else
            throw new ClassCastException(context.toString() + " must implement OnRageComicSelected.");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug(TAG, "onCreateView");
        rootView = inflater.inflate(R.layout.fragment_pattern, null);
        return rootView;
    }

    /**
     * A tap on either image marks it selected and starts a check only when both of its strings are
     * non-null. The null-to-"" substitution in onViewCreated changes locals only, so missing
     * arguments still make the tap do nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_voca:
                AppLog.debug(TAG, "image_voca");
                if (vocaEnglish != null && vocaKorean != null) {
                    // The selected state is cleared only in onViewCreated, so the image stays
                    // selected after a check whatever the reply was.
                    vocaImage.setSelected(true);
                    checkPattern("voca", vocaEnglish, vocaKorean);
                }
                break;
            case R.id.image_pattern:
                AppLog.debug(TAG, "image_pattern");
                if(patternEnglish != null && patternKorean != null) {
                    patternImage.setSelected(true);
                    checkPattern("pattern", patternEnglish, patternKorean);
                }
                break;
            case R.id.image_volume_exit:
                AppLog.debug(TAG, "image_volume_exit");
                exitListener.OnPatternExit(view);
                    break;
            default:
                break;
        }
    }
    /**
     * type is "voca" or "pattern" as passed by onClick, and eng and kor are that line's two
     * strings. Offline, the method only shows a dialog and returns without creating a task.
     * Online, it replaces checkTask and starts it.
     */
    public void checkPattern(String type, String eng, String kor) {
        AppLog.debug(TAG, "checkPattern");
        if (!NetworkUtil.isConnected(context)) {
            patternDialog = new WirelessDialog(context, dismissOnClickListener, dismissCancelListener);
            patternDialog.show();
            return;
        }
        // getActivity() is handed to the task, so a check must start while the fragment is
        // attached.
        checkTask = new BackgroundTask(getActivity());
        checkTask.setListener(new BackgroundTask.BackgroundTaskListener() {
            // Only doInBackground does work; the other three callbacks just log.
            @Override
            public void onPreExecute(BackgroundTask task) {
                AppLog.debug(TAG, "checkPattern onAsyncTaskPreExecute");
            }

            @Override
            public void onProgressUpdate(BackgroundTask task) {
                AppLog.debug(TAG, "checkPattern onAsyncTaskProgressUpdate");
            }

            @Override
            public void onPostExecute(BackgroundTask task) {
                AppLog.debug(TAG, "checkPattern onAsyncTaskPostExecute");
            }

            @Override
            public void doInBackground(BackgroundTask task) {
                AppLog.debug(TAG, "checkPattern onAsyncTaskDoInBackground");
                try {
                    URL url = new URL(AppConfig.checkPatternUrl); //새로운 URL 클래스를 생성해준다.
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    //openConnection()은 일단 선언해주면 사용할 수 있다.
                    //ReadTimeout()은 데이터를 읽어오는 Timeout시간을 설정해준다.
                    //ConnectionTimeout은 해당 Connection을 만드는 타임아웃을 설정해준다.
                    //setRequestMethod는 Post방식으로 POST값을 넘겨준다.
                    //setDoInput은 입력을 true로 변경한다.
                    //setDoOutPut은 기본값이 false인데, 이 값을 true로 변경해주면 Post방식으로 데이터를 넘겨줄 수 있게된다.
                    httpURLConnection.setReadTimeout(10000);
                    // Both values are in milliseconds: 10 s to read and 15 s to connect.
                    httpURLConnection.setConnectTimeout(15000);
                    httpURLConnection.setRequestMethod("POST");
                    httpURLConnection.setDoInput(true);
                    httpURLConnection.setDoOutput(true);

                    String token = AppPrefs.getToken();
                    // JSONObject.quote adds the surrounding quotes and escapes the value, so the
                    // format leaves each %s unquoted. For example, type voca, eng apple and kor 사과
                    // give {"token":…, "type":"voca", "eng":"apple", "kor":"사과"}.
                    String data = String.format("{\"token\":%s, \"type\":%s, \"eng\":%s, \"kor\":%s}", JSONObject.quote(token), JSONObject.quote(type), JSONObject.quote(eng), JSONObject.quote(kor));
                    // Without a stored token no request is sent and the task ends quietly.
                    if (token != null) {
                        // Builds a form-style body, lecno=<lecture number>&data=<JSON>. Each part
                        // goes through URLEncoder, so the JSON's braces, quotes and colons arrive
                        // percent-encoded and its spaces become +.
                        String body = URLEncoder.encode("lecno", "UTF-8") + "=" + URLEncoder.encode(lectureNumber, "UTF-8") + "&" + URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(data, "UTF-8");
                        OutputStream outputStream = httpURLConnection.getOutputStream();

                        //getOutputStream은 데이터를 전달하기위해 OutputStream을 만들어준다.
                        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                        bufferedWriter.write(body);
                        bufferedWriter.flush();
                        // Closing the writer also closes the underlying output stream. The body
                        // must be fully flushed before the response is read below.
                        bufferedWriter.close();

                        // A status of 400 or above makes getInputStream throw IOException, which
                        // the outer catch prints.
                        InputStream in = httpURLConnection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                        String json = "";
                        String line = null;

                        // Lines are joined without their line breaks. This does not change the
                        // JSON, because raw line breaks can only appear there as whitespace
                        // between tokens.
                        while ((line = reader.readLine()) != null) {
                            json += line;
                        }

                        try {
                            JSONObject jsonObject;
                            // A reply that does not contain the text result is never parsed. A
                            // reply that contains it but is not valid JSON, or that has no result
                            // key, throws JSONException, which is only printed.
                            if (json.indexOf("result") > -1) {
                                jsonObject = new JSONObject(json);
                                String result = jsonObject.getString("result");
                                if (result.equalsIgnoreCase("ok")) {
                                }
                                Message message = new Message();
                                Bundle data1 = new Bundle();
                                data1.putString("result", result);
                                message.setData(data1);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        reader.close();
                        in.close();
                        httpURLConnection.disconnect();
                        outputStream.close();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        );
        // Starts the task with an empty Void array; the request itself runs in the doInBackground
        // callback above.
        this.checkTask.execute(new Void[0]);
    }

    /**
     * Renders each line as English, a space, then Korean, with the English in blue (82,175,247)
     * and the Korean in dark grey (63,63,63). Nulls are replaced in locals only, so the span
     * lengths are valid while the fields keep their nulls for onClick.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AppLog.debug(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        String vocaEnglish = this.vocaEnglish;
        if (vocaEnglish == null)
            vocaEnglish = "";
        String vocaKorean = this.vocaKorean;
        if (vocaKorean == null)
            vocaKorean = "";
        String patternEnglish = this.patternEnglish;
        if (patternEnglish == null)
            patternEnglish = "";
        String patternKorean = this.patternKorean;
        if (patternKorean == null)
            patternKorean = "";

        vocaText = rootView.findViewById(R.id.pattern_voca_text);
        SpannableStringBuilder vocaSp = new SpannableStringBuilder(vocaEnglish + " " + vocaKorean); // 색상 처리할 문자열을 준비
        vocaSp.setSpan(new ForegroundColorSpan(Color.rgb(82, 175, 247)), 0, vocaEnglish.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The second span skips the separating space. With vocaEnglish "apple" (5 chars) and
        // vocaKorean "사과" (2), the text is "apple 사과", the blue span covers 0–5 and the grey span
        // covers 6–8.
        vocaSp.setSpan(new ForegroundColorSpan(Color.rgb(63, 63, 63)), vocaEnglish.length() + 1, vocaEnglish.length() + vocaKorean.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Clearing and then appending the builder keeps its spans, so the view shows exactly the
        // coloured text.
        vocaText.setText("");
        vocaText.append(vocaSp);

        patternText = rootView.findViewById(R.id.pattern_pattern_text);
        patternText.setText(patternEnglish + " " + patternKorean);

        SpannableStringBuilder patternSp = new SpannableStringBuilder(patternEnglish + " " + patternKorean); // 색상 처리할 문자열을 준비
        patternSp.setSpan(new ForegroundColorSpan(Color.rgb(82, 175, 247)), 0, patternEnglish.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        patternSp.setSpan(new ForegroundColorSpan(Color.rgb(63, 63, 63)), patternEnglish.length() + 1, patternEnglish.length() + patternKorean.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        patternText.setText("");
        patternText.append(patternSp);

        vocaImage = rootView.findViewById(R.id.image_voca);
        vocaImage.setOnClickListener(this);
        patternImage = rootView.findViewById(R.id.image_pattern);
        patternImage.setOnClickListener(this);
        exitButton = rootView.findViewById(R.id.image_volume_exit);
        exitButton.setOnClickListener(this);

        // Both images start unselected each time the view is created. Only onClick selects them.
        vocaImage.setSelected(false);
        patternImage.setSelected(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // When getArguments() returns null every field stays null. The view then shows a single
        // space on each line, and taps on either image are ignored.
        if (getArguments() != null) {
            vocaEnglish = getArguments().getString(ARGUMENT_VOCA_ENG);
            vocaKorean = getArguments().getString(ARGUMENT_VOCA_KOR);
            patternEnglish = getArguments().getString(ARGUMENT_PATTERN_ENG);
            patternKorean = getArguments().getString(ARGUMENT_PATTERN_KOR);
            lectureNumber = getArguments().getString(ARGUMENT_LECNO);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public PatternFragment() {
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
            }
        };
    }

    /**
     * Passed to each WirelessDialog as its two click listeners. Either one just dismisses the
     * dialog that checkPattern last stored, and no check is retried.
     */
    private View.OnClickListener dismissOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            patternDialog.dismiss();
        }
    };

    private View.OnClickListener dismissCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            patternDialog.dismiss();
        }
    };

}
