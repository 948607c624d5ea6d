package app.dictation.learn;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import androidx.fragment.app.Fragment;
import app.core.AppLog;
import app.core.ContentType;
import com.obvelio.realplayer.activity.R;

/**
 * Word-ordering quiz page. The words of one question are shown shuffled, the user taps them in
 * order within timeLimit seconds, and the result goes to the host through OnNavigateListener.
 */
public class LearnQuestionFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = LearnQuestionFragment.class.getSimpleName();

    private Context        context;

    // Arguments for fragment
    private final static String ARGUMENT_INDEX    = "ARGUMENT_INDEX";
    private final static String ARGUMENT_RETRY    = "ARGUMENT_RETRY";
    private final static String ARGUMENT_QUESTION = "ARGUMENT_QUESTION";

    // rootView
    private View rootView;

    // navigate inteface
    private OnNavigateListener navigateListener;

    // question index
    private int questionIndex;

    // retry count
    private int retryCount;

    // question data
    private ArrayList<String> questions;

    // random question data
    private ArrayList<String> shuffledQuestions;

    // selected data
    private ArrayList<TextView> selectedViews;

    // can submit
    private boolean canSubmit, canProceed;

    // answered correctly
    private boolean answeredCorrectly;

    // typed Answer
    private String typedAnswer, correctAnswer;

    // selected word count
    private int answeredCount;

    // question time
    private int elapsedSeconds;

    // question max time
    private int timeLimit = 40;

    // layout
    private TextView problem11View, problem12View, problem13View, problem14View, problem15View, problem16View, problem17View, problem18View;
    private TextView problem21View, problem22View, problem23View, problem24View, problem25View, problem26View, problem27View, problem28View;
    private TextView problemInfoText, timeInfoText;
    private ImageView correctIcon, submitButton, retryButton, nextButton, arrowButton, answerButton;

    // handler
    Handler timerHandler = new Handler(){
        // The handler binds to the looper of the thread that creates the fragment, so ticks run on
        // that thread and can touch views.
        @Override
        public void handleMessage(Message msg)
        {
            // Counts down from timeLimit to zero. With timeLimit 40 the label shows 40 at
            // elapsedSeconds 0 and 00 at 40. The tick after that, about 41 seconds after the
            // start, is the timeout.
            if( elapsedSeconds <= timeLimit )
            {
                Resources res = getResources();
                String timeString = String.format("%02d", timeLimit - elapsedSeconds);
                timeInfoText.setText(res.getString(R.string.quiz_time_info_text) + timeString);
                // Each tick re-posts itself one second later, so removing message 0 ends the
                // chain.
                timerHandler.sendEmptyMessageDelayed(0, 1000);
                elapsedSeconds++;
            }
            else
            {
                // Timeout does not re-post, so the countdown stops here. It marks the answer wrong
                // and unlocks both Submit and Next. The sound is looked up by name at runtime, so
                // a raw resource named wrong must exist in the package.
                int resID = getResources().getIdentifier("wrong", "raw", context.getPackageName());
                MediaPlayer mediaPlayer = MediaPlayer.create(context, resID);
                mediaPlayer.start();

                // With elapsedSeconds back at 0, word taps and the undo arrow are ignored until a
                // retry restarts the ticks.
                elapsedSeconds = 0;
                answeredCount = 0;
                answeredCorrectly = false;
                correctIcon.setVisibility(View.VISIBLE);
                correctIcon.setImageResource(R.drawable.dictation_wrong);

                submitButton.setImageResource(R.drawable.dictation_submit_active);
                canSubmit = true;
                nextButton.setImageResource(R.drawable.dictation_next_active);
                canProceed = true;
            }
        }
    };

    // constructor
    public LearnQuestionFragment() {

    }

    /**
     * questions must not be null, since its size is read here for logging before anything is
     * stored.
     */
    public static LearnQuestionFragment newInstance(int questionIndex, int retryCount, ArrayList<String> questions) {
        AppLog.debug(TAG, "FragmentLearnQuestion");
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_INDEX, questionIndex);
        args.putInt(ARGUMENT_RETRY, retryCount);
        args.putStringArrayList( ARGUMENT_QUESTION, questions );

        AppLog.debug(TAG, "nIndex = " + questionIndex);
        for(int nCount2 = 0; nCount2 < questions.size(); ++nCount2){
            AppLog.debug(TAG, "nCount2 = " + nCount2 + " : " + questions.get(nCount2));
        }

        LearnQuestionFragment fragment = new LearnQuestionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // view is being destroyed: stop the timer
    @Override
    public void onDestroyView(){
        AppLog.debug( TAG, "onDestroyView" );
        super.onDestroyView();
        // Drops every pending tick so none runs against views that no longer exist.
        timerHandler.removeCallbacksAndMessages(null);
    }

    // creates the fragment view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_learn_question, null);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        AppLog.debug( TAG, "onAttach" );
        super.onAttach(context);

        this.context = context;

        // The host must implement OnNavigateListener; any other context fails at attach.
        if (context instanceof OnNavigateListener) {
            navigateListener = (OnNavigateListener) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement OnRageComicSelected.");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AppLog.debug( TAG, "onViewCreated" );
        super.onViewCreated(view, savedInstanceState);

        timeInfoText = (TextView)rootView.findViewById(R.id.learn_time_info);
        Resources res = getResources();
        timeInfoText.setText(res.getString(R.string.quiz_time_info_text)+timeLimit);
        // Runs the first tick at once, which rewrites the label from timeLimit.
        timerHandler.sendEmptyMessage(0);

        answerButton = (ImageView)rootView.findViewById(R.id.anwser_button);
        answerButton.setOnClickListener(this);

        arrowButton = (ImageView)rootView.findViewById(R.id.learn_arrow);
        arrowButton.setOnClickListener(this);

        retryButton = (ImageView)rootView.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(this);

        submitButton = (ImageView)rootView.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(this);

        nextButton = (ImageView)rootView.findViewById(R.id.next_button);
        nextButton.setOnClickListener(this);

        problem11View = (TextView)rootView.findViewById(R.id.textProblem11);
        problem11View.setOnClickListener(this);

        problem12View = (TextView)rootView.findViewById(R.id.textProblem12);
        problem12View.setOnClickListener(this);

        problem13View = (TextView)rootView.findViewById(R.id.textProblem13);
        problem13View.setOnClickListener(this);

        problem14View = (TextView)rootView.findViewById(R.id.textProblem14);
        problem14View.setOnClickListener(this);

        problem15View = (TextView)rootView.findViewById(R.id.textProblem15);
        problem15View.setOnClickListener(this);

        problem16View = (TextView)rootView.findViewById(R.id.textProblem16);
        problem16View.setOnClickListener(this);

        problem17View = (TextView)rootView.findViewById(R.id.textProblem17);
        problem17View.setOnClickListener(this);

        problem18View = (TextView)rootView.findViewById(R.id.textProblem18);
        problem18View.setOnClickListener(this);

        problem21View = (TextView)rootView.findViewById(R.id.textProblem21);
        problem21View.setOnClickListener(this);

        problem22View = (TextView)rootView.findViewById(R.id.textProblem22);
        problem22View.setOnClickListener(this);

        problem23View = (TextView)rootView.findViewById(R.id.textProblem23);
        problem23View.setOnClickListener(this);

        problem24View = (TextView)rootView.findViewById(R.id.textProblem24);
        problem24View.setOnClickListener(this);

        problem25View = (TextView)rootView.findViewById(R.id.textProblem25);
        problem25View.setOnClickListener(this);

        problem26View = (TextView)rootView.findViewById(R.id.textProblem26);
        problem26View.setOnClickListener(this);

        problem27View = (TextView)rootView.findViewById(R.id.textProblem27);
        problem27View.setOnClickListener(this);

        problem28View = (TextView)rootView.findViewById(R.id.textProblem28);
        problem28View.setOnClickListener(this);

        problemInfoText = (TextView)rootView.findViewById(R.id.dictation_problem_info);

        correctIcon = (ImageView)rootView.findViewById(R.id.dictation_correct);

        int problemMaxCount = 8;

        // Short questions use only the first row of eight views. Here "short" means up to 60
        // characters of words, with spaces not counted, and at most eight words.
        if(getProblemCharCount() <= 60 && shuffledQuestions.size() <= problemMaxCount){
            int problemLength = shuffledQuestions.size();

            // Only the first eight words get a view here.
            if( problemLength >= problemMaxCount )
                problemLength = problemMaxCount;
            else
                problemLength = shuffledQuestions.size();

            for(int i = 0; i < problemLength; ++i){

                QuestionTag question = new QuestionTag();
                // position indexes shuffledQuestions, and the click handlers read it back to find
                // the view's word.
                question.position = i;

                if( i == 0 ){
                    problem11View.setVisibility(View.VISIBLE);
                    problem11View.setText(shuffledQuestions.get(i));
                    problem11View.setTag(question);
                }
                else if( i == 1 ){
                    problem12View.setVisibility(View.VISIBLE);
                    problem12View.setText(shuffledQuestions.get(i));
                    problem12View.setTag(question);
                }
                else if( i == 2 ){
                    problem13View.setVisibility(View.VISIBLE);
                    problem13View.setText(shuffledQuestions.get(i));
                    problem13View.setTag(question);
                }
                else if( i == 3 ){
                    problem14View.setVisibility(View.VISIBLE);
                    problem14View.setText(shuffledQuestions.get(i));
                    problem14View.setTag(question);
                }
                else if( i == 4 ){
                    problem15View.setVisibility(View.VISIBLE);
                    problem15View.setText(shuffledQuestions.get(i));
                    problem15View.setTag(question);
                }
                else if( i == 5 ){
                    problem16View.setVisibility(View.VISIBLE);
                    problem16View.setText(shuffledQuestions.get(i));
                    problem16View.setTag(question);
                }
                else if( i == 6 ){
                    problem17View.setVisibility(View.VISIBLE);
                    problem17View.setText(shuffledQuestions.get(i));
                    problem17View.setTag(question);
                }
                else if( i == 7 ){
                    problem18View.setVisibility(View.VISIBLE);
                    problem18View.setText(shuffledQuestions.get(i));
                    problem18View.setTag(question);
                }
            }

        }
        else{
            // Longer questions are split where the running length first passes half the total.
            // Words before that index go to the first row; each row holds at most eight.
            int nTempIndex = Math.max(shuffledQuestions.size() - problemMaxCount, Math.min(getMiddleProblemIndex(), problemMaxCount));
            int problemLength = shuffledQuestions.size();

            for(int i = 0; i < nTempIndex; ++i){

                QuestionTag question = new QuestionTag();
                question.position = i;

                if( i == 0 ){
                    problem11View.setVisibility(View.VISIBLE);
                    problem11View.setText(shuffledQuestions.get(i));
                    problem11View.setTag(question);
                }
                else if( i == 1 ){
                    problem12View.setVisibility(View.VISIBLE);
                    problem12View.setText(shuffledQuestions.get(i));
                    problem12View.setTag(question);
                }
                else if( i == 2 ){
                    problem13View.setVisibility(View.VISIBLE);
                    problem13View.setText(shuffledQuestions.get(i));
                    problem13View.setTag(question);
                }
                else if( i == 3 ){
                    problem14View.setVisibility(View.VISIBLE);
                    problem14View.setText(shuffledQuestions.get(i));
                    problem14View.setTag(question);
                }
                else if( i == 4 ){
                    problem15View.setVisibility(View.VISIBLE);
                    problem15View.setText(shuffledQuestions.get(i));
                    problem15View.setTag(question);
                }
                else if( i == 5 ){
                    problem16View.setVisibility(View.VISIBLE);
                    problem16View.setText(shuffledQuestions.get(i));
                    problem16View.setTag(question);
                }
                else if( i == 6 ){
                    problem17View.setVisibility(View.VISIBLE);
                    problem17View.setText(shuffledQuestions.get(i));
                    problem17View.setTag(question);
                }
                else if( i == 7 ){
                    problem18View.setVisibility(View.VISIBLE);
                    problem18View.setText(shuffledQuestions.get(i));
                    problem18View.setTag(question);
                }
            }

            for(int i = nTempIndex; i < problemLength; ++i){

                QuestionTag question = new QuestionTag();
                question.position = i;

                if( i - nTempIndex == 0 ){
                    problem21View.setVisibility(View.VISIBLE);
                    problem21View.setText(shuffledQuestions.get(i));
                    problem21View.setTag(question);
                }
                else if( i - nTempIndex == 1 ){
                    problem22View.setVisibility(View.VISIBLE);
                    problem22View.setText(shuffledQuestions.get(i));
                    problem22View.setTag(question);
                }
                else if( i - nTempIndex == 2 ){
                    problem23View.setVisibility(View.VISIBLE);
                    problem23View.setText(shuffledQuestions.get(i));
                    problem23View.setTag(question);
                }
                else if( i - nTempIndex == 3 ){
                    problem24View.setVisibility(View.VISIBLE);
                    problem24View.setText(shuffledQuestions.get(i));
                    problem24View.setTag(question);
                }
                else if( i - nTempIndex == 4 ){
                    problem25View.setVisibility(View.VISIBLE);
                    problem25View.setText(shuffledQuestions.get(i));
                    problem25View.setTag(question);
                }
                else if( i - nTempIndex == 5 ){
                    problem26View.setVisibility(View.VISIBLE);
                    problem26View.setText(shuffledQuestions.get(i));
                    problem26View.setTag(question);
                }
                else if( i - nTempIndex == 6 ){
                    problem27View.setVisibility(View.VISIBLE);
                    problem27View.setText(shuffledQuestions.get(i));
                    problem27View.setTag(question);
                }
                else if( i - nTempIndex == 7 ){
                    problem28View.setVisibility(View.VISIBLE);
                    problem28View.setText(shuffledQuestions.get(i));
                    problem28View.setTag(question);
                }
            }
        }

        // Submit stays locked until every word is picked.
        canSubmit = false;
    }

    /**
     * Sums word lengths without spaces; for "I", "am", "here" it is 7.
     */
    int getProblemCharCount(){
        int nLen = 0;
        for(int i = 0; i < shuffledQuestions.size(); ++i){
            nLen += shuffledQuestions.get(i).length();
        }

        AppLog.debug(TAG, "getProblemMaxString = " + nLen);
        return nLen;
    }

    // reads the arguments and prepares the shuffled words
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            canSubmit           = false;
            canProceed          = false;
            answeredCorrectly   = false;

            typedAnswer         = "";
            correctAnswer       = "";

            answeredCount       = 0;

            questionIndex       = getArguments().getInt(ARGUMENT_INDEX);
            retryCount          = getArguments().getInt(ARGUMENT_RETRY);
            questions           = getArguments().getStringArrayList(ARGUMENT_QUESTION);

            for(int i = 0; i < questions.size(); ++i){
                AppLog.debug(TAG, "nCount1 = " + i + " :" + questions.get(i) + ":");
                correctAnswer += (questions.get(i) + " ");
            }

            // shuffledQuestions is a copy of questions, so the arguments keep the given word order
            // for a fragment created again from them.
            shuffledQuestions = new ArrayList<>(questions);
            Collections.shuffle(shuffledQuestions);

            for(int i = 0; i < shuffledQuestions.size(); ++i){
                AppLog.debug(TAG, "nCount1 = " + i + " : " + shuffledQuestions.get(i));
            }

            selectedViews = new ArrayList<>(questions.size());
        }
    }

    /**
     * Returns the first index whose running length exceeds half the total. For lengths 10, 20, 15,
     * 25 the total is 70 and half is 35. The running sums are 10, 30, 45, so it returns 2. It
     * returns 0 when the list is empty or every word is empty.
     */
    int getMiddleProblemIndex(){
        int maxString = getProblemCharCount();
        int nLen = 0;

        for(int i = 0; i < shuffledQuestions.size(); ++i){
            nLen += shuffledQuestions.get(i).length();
            if( nLen > maxString / 2 )
                return i;
        }

        AppLog.debug(TAG, "getProblemMiddleIndex = " + 0);
        return 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch( v.getId() ){

            case R.id.anwser_button:
                break;

            case R.id.learn_arrow:
                AppLog.debug(TAG, "learn_arrow nTimeCount = " + elapsedSeconds + " : " + answeredCount);
                // Undo removes the most recently picked word. It does nothing before the first
                // tick, after a timeout, or when nothing is picked.
                if( elapsedSeconds > 0 && answeredCount > 0 ){
                    TextView selectedView = selectedViews.get(answeredCount - 1);

                    QuestionTag questionT = (QuestionTag)selectedView.getTag();
                    if( typedAnswer.lastIndexOf(shuffledQuestions.get(questionT.position) + " ") != -1 ){
                        typedAnswer = typedAnswer.substring(0, typedAnswer.lastIndexOf(shuffledQuestions.get(questionT.position) + " "));

                        selectedViews.remove(answeredCount - 1);
                        --answeredCount;

                        selectedView.setTextColor(Color.WHITE);
                        selectedView.setBackgroundResource(R.drawable.textview_border);

                    }

                    problemInfoText.setText(typedAnswer);
                }

                break;

            case R.id.retry_button:

                AppLog.debug(TAG, "retry_button");
                elapsedSeconds = 0;
                answeredCount = 0;

                // Pending ticks are dropped before restarting. Otherwise two chains would run and
                // the countdown would fall by two each second.
                timerHandler.removeMessages(0);
                timerHandler.sendEmptyMessage(0);

                canSubmit           = false;
                canProceed          = false;
                answeredCorrectly   = false;
                typedAnswer         = "";

                submitButton.setImageResource( R.drawable.dictation_submit );
                nextButton.setImageResource( R.drawable.dictation_next );
                correctIcon.setVisibility(View.GONE);

                problemInfoText.setText(typedAnswer);

                problem11View.setTextColor(Color.WHITE);
                problem11View.setBackgroundResource(R.drawable.textview_border);

                problem12View.setTextColor(Color.WHITE);
                problem12View.setBackgroundResource(R.drawable.textview_border);

                problem13View.setTextColor(Color.WHITE);
                problem13View.setBackgroundResource(R.drawable.textview_border);

                problem14View.setTextColor(Color.WHITE);
                problem14View.setBackgroundResource(R.drawable.textview_border);

                problem15View.setTextColor(Color.WHITE);
                problem15View.setBackgroundResource(R.drawable.textview_border);

                problem16View.setTextColor(Color.WHITE);
                problem16View.setBackgroundResource(R.drawable.textview_border);

                problem17View.setTextColor(Color.WHITE);
                problem17View.setBackgroundResource(R.drawable.textview_border);

                problem18View.setTextColor(Color.WHITE);
                problem18View.setBackgroundResource(R.drawable.textview_border);

                problem21View.setTextColor(Color.WHITE);
                problem21View.setBackgroundResource(R.drawable.textview_border);

                problem22View.setTextColor(Color.WHITE);
                problem22View.setBackgroundResource(R.drawable.textview_border);

                problem23View.setTextColor(Color.WHITE);
                problem23View.setBackgroundResource(R.drawable.textview_border);

                problem24View.setTextColor(Color.WHITE);
                problem24View.setBackgroundResource(R.drawable.textview_border);

                problem25View.setTextColor(Color.WHITE);
                problem25View.setBackgroundResource(R.drawable.textview_border);

                problem26View.setTextColor(Color.WHITE);
                problem26View.setBackgroundResource(R.drawable.textview_border);

                problem27View.setTextColor(Color.WHITE);
                problem27View.setBackgroundResource(R.drawable.textview_border);

                problem28View.setTextColor(Color.WHITE);
                problem28View.setBackgroundResource(R.drawable.textview_border);

                // A retry always reports false to the listener, whatever was picked.
                navigateListener.onNavigate( v, ContentType.LEARN.getValue(), questionIndex, false, "" );
                break;

            case R.id.submit_button:

                AppLog.debug( TAG,"submit_button");
                if( canSubmit ) {
                    correctIcon.setVisibility(View.VISIBLE);
                    // Case is ignored, but word order, spacing and the trailing space must match
                    // correctAnswer exactly.
                    if (correctAnswer.equalsIgnoreCase(typedAnswer)) {
                        int resID = getResources().getIdentifier("right", "raw", context.getPackageName());
                        MediaPlayer mediaPlayer = MediaPlayer.create(context, resID);
                        mediaPlayer.start();

                        correctIcon.setImageResource(R.drawable.dictation_correct);

                        answeredCorrectly = true;
                    } else {
                        int resID = getResources().getIdentifier("wrong", "raw", context.getPackageName());
                        MediaPlayer mediaPlayer = MediaPlayer.create(context, resID);
                        mediaPlayer.start();

                        correctIcon.setImageResource(R.drawable.dictation_wrong);

                        answeredCorrectly = false;

                        // With a retryCount of 3 or more, a wrong answer reveals the correct
                        // sentence underlined in yellow and swaps the arrow for the answer button.
                        if( 3 <= retryCount ){
                            arrowButton.setVisibility(View.GONE);
                            answerButton.setVisibility(View.VISIBLE);

                            SpannableString ss = new SpannableString(correctAnswer);
                            ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
                            ss.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            problemInfoText.setText(ss);
                        }
                    }

                    // Stops the countdown so a later timeout cannot overwrite the result shown.
                    timerHandler.removeMessages(0);

                    nextButton.setImageResource( R.drawable.dictation_next_active );
                    canProceed = true;
                }
                break;

            case R.id.next_button:
                AppLog.debug( TAG,"next_button");
                if( canProceed ) {
                    // answeredCorrectly is false after a timeout and true only after a matching
                    // submit.
                    navigateListener.onNavigate( v, ContentType.LEARN.getValue(), questionIndex, answeredCorrectly, "" );
                }
                break;

            default:
                AppLog.debug( TAG,"onClick");
                // Taps count only while elapsedSeconds is above 0: after the first tick, and not
                // after a timeout resets it.
                if( elapsedSeconds > 0 ) {
                    QuestionTag questionT = (QuestionTag)v.getTag();
                    TextView selectedView = (TextView)v;

                    // Selection is tracked by the view. A tap on a picked word deselects it, and
                    // typedAnswer is rebuilt from the remaining picks in tap order.
                    if( selectedViews.remove(selectedView) ){
                        typedAnswer = "";
                        for(TextView picked : selectedViews){
                            typedAnswer += (picked.getText() + " ");
                        }
                        --answeredCount;

                        selectedView.setTextColor(Color.WHITE);
                        selectedView.setBackgroundResource(R.drawable.textview_border);
                    }
                    else{
                        typedAnswer += (shuffledQuestions.get(questionT.position) + " ");

                        // selectedViews keeps tap order so the arrow can undo the most recent
                        // pick.
                        selectedViews.add(answeredCount, selectedView);
                        ++answeredCount;

                        selectedView.setTextColor(Color.YELLOW);
                        selectedView.setBackgroundResource(R.drawable.textview_border_yellow);
                    }

                    problemInfoText.setText(typedAnswer);

                    // Submit unlocks only once as many words are picked as the question has.
                    if( answeredCount == shuffledQuestions.size() ) {
                        submitButton.setImageResource(R.drawable.dictation_submit_active);
                        canSubmit = true;
                    } else {
                        submitButton.setImageResource(R.drawable.dictation_submit);
                        canSubmit = false;
                    }
                }
                break;
        }
    }

    /**
     * Stored as each word view's tag so a click maps the view back to its word.
     */
    private class QuestionTag
    {
        public int position;
    }

    /**
     * Implemented by the host context. This fragment always passes an empty szAnswer.
     */
    public interface OnNavigateListener {
        public void onNavigate(View v, int nType, int nIndex, boolean bCorrect, String szAnswer );
    }
}
