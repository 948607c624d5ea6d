/*
 * Displays one timed four-choice quiz question and reports the learner's actions to the host.
 * newInstance packs the index, question, choices and explanation into arguments. onCreate reads
 * them back, keeps the first choice as the correct answer and shuffles the choices. onViewCreated
 * fills the four slots, marks the correct slot's image and starts a countdown that ticks once per
 * second through timerHandler. Answer taps, the countdown running out and the retry, solution and
 * next buttons all read and set the answered, canProceed and answeredCorrectly flags, and results
 * reach the host through QuizAnswerListener.onNavigate.
 */
package app.dictation.learn;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import com.obvelio.realplayer.activity.R;

import androidx.fragment.app.Fragment;
import app.core.AppLog;
import app.core.ContentType;

/**
 * Setup needs a fixed order: onAttach supplies the context and listener, onCreate the question
 * data, and only then can onViewCreated fill and wire the views.
 */
public class QuizQuestionFragment extends Fragment implements View.OnClickListener{
    private static final String TAG = QuizQuestionFragment.class.getSimpleName();

    /**
     * Implemented by the host Context. Calls from this fragment pass ContentType.QUIZ's value as
     * nType. nIndex is this question's index, or -1 from the solution button. strExplanation is
     * the explanation, or a single space on retry.
     */
    public interface QuizAnswerListener {
        void onNavigate(View view, int nType, int nIndex, boolean bCorrect, String strExplanation);
    }

    /**
     * Position given to newInstance, passed back to the host by the next and retry buttons.
     */
    private int index;
    private String question;
    /**
     * Answer choices in display order after the shuffle; onViewCreated reads positions 0 to 3, so
     * at least four are needed.
     */
    private ArrayList<String> examples;
    /**
     * Slots are matched against this text, so two identical choices would both be treated as
     * correct.
     */
    private String correctAnswer;
    private String explanation;

    private TextView problemText;
    private TextView answer1Text;
    private TextView answer2Text;
    private TextView answer3Text;
    private TextView answer4Text;
    private TextView timeText;

    private Context context;
    private ImageView retryButton, solutionButton, nextButton;

    private ImageView answerImage1, answerImage2, answerImage3, answerImage4;

    /**
     * Set by an answer tap or by the time-out; it blocks further answer taps and unlocks the
     * solution button. Only retry clears it.
     */
    private boolean answered;
    /**
     * Gates the next button. Answering, the time-out, the solution button and retry each set it
     * true.
     */
    private boolean canProceed;
    private boolean answeredCorrectly;

    private View rootView;

    /**
     * Countdown length in seconds.
     */
    private int TIME_LIMIT = 40;
    /**
     * Counts handled ticks. It is 0 before the first tick, and answer taps treat that as not
     * started.
     */
    private int elapsedSeconds = 0;

    private QuizAnswerListener listener;

    /**
     * Bound to the Looper of the thread that constructs the fragment. Message 0 is one tick, and
     * each tick posts the next one, so at most one tick should be pending. That is why retry
     * removes messages before sending a new one.
     */
    Handler timerHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Worked example with TIME_LIMIT 40: ticks at elapsed 0 to 40 show 40 down to 00, 41
            // ticks in all. The tick after that, about 41 seconds after the start, takes the
            // time-over branch.
            if( elapsedSeconds <= TIME_LIMIT ){
                Resources res = getResources();
                // Pads to two digits, so 7 seconds left shows as 07.
                String strSeconds = String.format("%02d", TIME_LIMIT - elapsedSeconds);
                timeText.setText( res.getString(R.string.quiz_time_info_text) + strSeconds );

                // The increment below still runs before the next tick, because that message runs
                // on this same thread no sooner than one second later.
                timerHandler.sendEmptyMessageDelayed(0, 1000);
                elapsedSeconds++;
            }
            else {
                // time over. show solution.
                int nResId = getResources().getIdentifier("wrong", "raw", context.getPackageName());
                MediaPlayer player = MediaPlayer.create(context, nResId);
                player.start();
                // No new tick is posted, so the countdown stops here. elapsedSeconds returns to 0
                // and answered becomes true, so both checks refuse later answer taps.
                elapsedSeconds = 0;
                answered = true;
                canProceed = true;
                // A time-out counts as a wrong attempt: answeredCorrectly keeps its value, and the
                // solution and next images turn active as they do after a tap.
                solutionButton.setImageResource( R.drawable.quiz_btn_solution_active );
                nextButton.setImageResource( R.drawable.dictation_next_active );
            }
        }
    };

    /**
     * The keys must match the ones onCreate reads. exampleList must be non-null, since its size is
     * read for logging, and it must hold the correct answer first.
     */
    public static QuizQuestionFragment newInstance(int nIndex, String strQuestion, ArrayList<String> exampleList, String strExplanation){
        AppLog.log(TAG, "FragmentQuizQuestion newInstance");
        final Bundle args = new Bundle();
        args.putInt("ARGUMENT_INDEX", nIndex);
        args.putString("ARGUMENT_QUESTION", strQuestion);
        args.putStringArrayList("ARGUMENT_EXAMPLE", exampleList);
        args.putString("ARGUMENT_EXPLANATION", strExplanation);
        AppLog.log(TAG, "nIndex = " + nIndex + " : " + strQuestion + " : " + strExplanation);
        for(int i = 0; i < exampleList.size(); i++){
            AppLog.log(TAG, "nCount2 = " + i + " : " + exampleList.get(i));
        }

        final QuizQuestionFragment fragment = new QuizQuestionFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        AppLog.log(TAG, "FragmentA.onDestroyView() has been called.");
        // Drops pending ticks so handleMessage does not touch views after they are gone. If the
        // view is created again, onViewCreated resumes ticking from the current elapsedSeconds.
        timerHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, and the container attaches the returned view. rootView is
        // kept because onViewCreated looks up every child through it.
        rootView = inflater.inflate(R.layout.fragment_quiz_question, null);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.log(TAG, "FragmentQuizQuestion onAttach");
        // Kept for loading sounds, animations and the package name in later callbacks.
        this.context = context;
        // The host must implement QuizAnswerListener, or attaching fails with ClassCastException.
        if (!(context instanceof QuizAnswerListener)) {
            throw new ClassCastException(context.toString()
                    + " must implement OnRageComicSelected.");
        }
        listener = (QuizAnswerListener) context;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLog.log(TAG, "FragmentQuizQuestion onViewCreated");

        timeText = (TextView)rootView.findViewById(R.id.quiz_time_info);

        Resources res = getResources();
        // Shows the starting value right away.
        timeText.setText(res.getString(R.string.quiz_time_info_text) + TIME_LIMIT);
        // Queues the first tick instead of running it inline, so elapsedSeconds stays 0 until that
        // message is handled.
        timerHandler.sendEmptyMessage(0);

        problemText = (TextView)rootView.findViewById(R.id.quiz_problem_info);
        problemText.setText(question);

        answer1Text = (TextView)rootView.findViewById(R.id.quiz_answer1);
        // Slots 1 to 4 take shuffled positions 0 to 3, so the correct answer can land in any slot.
        answer1Text.setText(examples.get(0));
        answer1Text.setOnClickListener(this);

        answer2Text = (TextView)rootView.findViewById(R.id.quiz_answer2);
        answer2Text.setText(examples.get(1));
        answer2Text.setOnClickListener(this);

        answer3Text = (TextView)rootView.findViewById(R.id.quiz_answer3);
        answer3Text.setText(examples.get(2));
        answer3Text.setOnClickListener(this);

        answer4Text = (TextView)rootView.findViewById(R.id.quiz_answer4);
        answer4Text.setText(examples.get(3));
        answer4Text.setOnClickListener(this);

        retryButton = (ImageView)rootView.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(this);

        solutionButton = (ImageView)rootView.findViewById(R.id.quiz_solution_button);
        solutionButton.setOnClickListener(this);

        nextButton = (ImageView)rootView.findViewById(R.id.next_button);
        nextButton.setOnClickListener(this);

        answerImage1 = (ImageView)rootView.findViewById(R.id.image_answer1);
        answerImage2 = (ImageView)rootView.findViewById(R.id.image_answer2);
        answerImage3 = (ImageView)rootView.findViewById(R.id.image_answer3);
        answerImage4 = (ImageView)rootView.findViewById(R.id.image_answer4);

        // Checks the slots in order 1 to 4 and gives the first slot whose text equals
        // correctAnswer the correct mark. The mark then appears when that slot's image is revealed
        // by a tap.
        ImageView correctAnswerImage;
        if( correctAnswer.equals(answer1Text.getText()) ){
            correctAnswerImage = answerImage1;
        }
        else if( correctAnswer.equals(answer2Text.getText()) ){
            correctAnswerImage = answerImage2;
        }
        else if( correctAnswer.equals(answer3Text.getText()) ){
            correctAnswerImage = answerImage3;
        }
        else if( correctAnswer.equals(answer4Text.getText()) ){
            correctAnswerImage = answerImage4;
        }
        else{
            // If no slot matches, no image is changed. The rest of the setup is already done by
            // this point.
            return;
        }
        correctAnswerImage.setImageResource( R.drawable.dictation_correct );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field keeps its default, including a null question and a null
        // examples list.
        if( getArguments() != null ) {
            AppLog.log(TAG, "FragmentQuizQuestion onCreate");
            index = getArguments().getInt("ARGUMENT_INDEX");
            question = getArguments().getString("ARGUMENT_QUESTION");
            explanation = getArguments().getString("ARGUMENT_EXPLANATION");
            examples = new ArrayList<>(getArguments().getStringArrayList("ARGUMENT_EXAMPLE"));

            // the first example is the correct answer; the order is shuffled for display
            if( examples.size() > 0 ){
                // With an empty list, correctAnswer stays null.
                correctAnswer = examples.get(0);
            }
            // Shuffles a copy of the list from the arguments, so the four slots get a new order on
            // each creation and the arguments keep the correct answer first.
            Collections.shuffle(examples);

            // Each creation starts the question unanswered.
            answered = false;
            canProceed = false;
            answeredCorrectly = false;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onClick(View v) {
        MediaPlayer player;
        int nResId;

        // One handler serves all seven clickable views, chosen by view id.
        switch (v.getId()) {
            case R.id.next_button:
                AppLog.log(TAG, "next_button");
                // Next does nothing until the question has been answered, has timed out, or the
                // solution or retry button has been used.
                if( canProceed ) {
                    listener.onNavigate(v, ContentType.QUIZ.getValue(), index, answeredCorrectly, explanation);
                }
                break;
            case R.id.retry_button:
                AppLog.log(TAG, "retry_button");
                // Restarts the countdown at the full limit. The pending tick is removed first so
                // two tick chains cannot run at once, then an immediate tick shows the full time.
                elapsedSeconds = 0;
                timerHandler.removeMessages(0);
                timerHandler.sendEmptyMessage(0);
                answered = false;
                // answered false reopens the four choices, while canProceed stays true, so next
                // still works after a retry.
                canProceed = true;
                answeredCorrectly = false;
                // The marks are hidden but keep their drawables. The correct slot still carries
                // its mark when it is revealed again.
                answerImage1.setVisibility(View.GONE);
                answerImage2.setVisibility(View.GONE);
                answerImage3.setVisibility(View.GONE);
                answerImage4.setVisibility(View.GONE);
                // Only the solution image returns to inactive; the next image keeps its current
                // state.
                solutionButton.setImageResource(R.drawable.quiz_btn_solution);
                // Tells the host about the retry with this index, false and a one-space
                // explanation.
                listener.onNavigate(v, ContentType.QUIZ.getValue(), index, false, " ");
                break;
            case R.id.quiz_solution_button:
                AppLog.log(TAG, "quiz_solution_button");
                // The solution is only offered after an answer or a time-out.
                if( !answered ) {
                    break;
                }
                // Sends -1 instead of the question index, along with the explanation, and then
                // makes next available.
                listener.onNavigate(v, ContentType.QUIZ.getValue(), -1, false, explanation);
                nextButton.setImageResource( R.drawable.dictation_next_active );
                canProceed = true;
                break;
            // All four answer cases follow the same steps for their own slot. A tap is ignored if
            // the question is already answered or the first tick has not run. Otherwise the slot's
            // mark is revealed and animated, the countdown stops, the solution and next images
            // turn active, and the slot's text is compared with correctAnswer to set
            // answeredCorrectly and pick the sound.
            case R.id.quiz_answer1:
                AppLog.log(TAG, "quiz_answer1");
                if( answered ){
                    // Returning here has the same effect as break, since nothing follows the
                    // switch.
                    return;
                }
                // elapsedSeconds is 0 until the first tick is handled, so a tap that arrives
                // before it has no effect.
                if( elapsedSeconds <= 0 ){
                    return;
                }
                Animation anim1 = AnimationUtils.loadAnimation(context, R.anim.anim_text_scale_alpha);
                answerImage1.setVisibility( View.VISIBLE );
                answerImage1.startAnimation(anim1);

                // Stopping the ticks freezes the time shown, and elapsedSeconds keeps its value.
                timerHandler.removeMessages(0);
                answered = true;
                solutionButton.setImageResource( R.drawable.quiz_btn_solution_active );
                nextButton.setImageResource( R.drawable.dictation_next_active );
                if( correctAnswer.equals(answer1Text.getText()) ){
                    answeredCorrectly = true;
                    // The sound is looked up by name among the raw resources of the host's
                    // package.
                    nResId = getResources().getIdentifier("right", "raw", context.getPackageName());
                    player = MediaPlayer.create(context, nResId);
                    player.start();
                }
                else{
                    answeredCorrectly = false;
                    nResId = getResources().getIdentifier("wrong", "raw", context.getPackageName());
                    player = MediaPlayer.create(context, nResId);
                    player.start();
                }
                canProceed = true;
                break;
            // Same steps as the first slot, applied to slot 2 and answerImage2.
            case R.id.quiz_answer2:
                AppLog.log(TAG, "quiz_answer2");
                if( answered ){
                    return;
                }
                if( elapsedSeconds <= 0 ){
                    return;
                }
                Animation anim2 = AnimationUtils.loadAnimation(context, R.anim.anim_text_scale_alpha);
                answerImage2.setVisibility( View.VISIBLE );
                answerImage2.startAnimation(anim2);

                timerHandler.removeMessages(0);
                answered = true;
                solutionButton.setImageResource( R.drawable.quiz_btn_solution_active );
                nextButton.setImageResource( R.drawable.dictation_next_active );
                if( correctAnswer.equals(answer2Text.getText()) ){
                    answeredCorrectly = true;
                    nResId = getResources().getIdentifier("right", "raw", context.getPackageName());
                    player = MediaPlayer.create(context, nResId);
                    player.start();
                }
                else{
                    answeredCorrectly = false;
                    nResId = getResources().getIdentifier("wrong", "raw", context.getPackageName());
                    player = MediaPlayer.create(context, nResId);
                    player.start();
                }
                canProceed = true;
                break;
            // Same steps as the first slot, applied to slot 3 and answerImage3.
            case R.id.quiz_answer3:
                AppLog.log(TAG, "quiz_answer3");
                if( answered ){
                    return;
                }
                if( elapsedSeconds <= 0 ){
                    return;
                }
                Animation anim3 = AnimationUtils.loadAnimation(context, R.anim.anim_text_scale_alpha);
                answerImage3.setVisibility( View.VISIBLE );
                answerImage3.startAnimation(anim3);

                timerHandler.removeMessages(0);
                answered = true;
                solutionButton.setImageResource( R.drawable.quiz_btn_solution_active );
                nextButton.setImageResource( R.drawable.dictation_next_active );
                if( correctAnswer.equals(answer3Text.getText()) ){
                    answeredCorrectly = true;
                    nResId = getResources().getIdentifier("right", "raw", context.getPackageName());
                    player = MediaPlayer.create(context, nResId);
                    player.start();
                }
                else{
                    answeredCorrectly = false;
                    nResId = getResources().getIdentifier("wrong", "raw", context.getPackageName());
                    player = MediaPlayer.create(context, nResId);
                    player.start();
                }
                canProceed = true;
                break;
            // Same steps as the first slot, applied to slot 4 and answerImage4.
            case R.id.quiz_answer4:
                AppLog.log(TAG, "quiz_answer4");
                if( answered ){
                    return;
                }
                if( elapsedSeconds <= 0 ){
                    return;
                }

                Animation anim4 = AnimationUtils.loadAnimation(context, R.anim.anim_text_scale_alpha);
                answerImage4.setVisibility( View.VISIBLE );
                answerImage4.startAnimation(anim4);

                timerHandler.removeMessages(0);
                answered = true;
                solutionButton.setImageResource( R.drawable.quiz_btn_solution_active );
                nextButton.setImageResource( R.drawable.dictation_next_active );
                // The result is judged by the text shown in slot 4, so it follows the shuffle made
                // in onCreate.
                if( correctAnswer.equals(answer4Text.getText()) ){
                    answeredCorrectly = true;
                    nResId = getResources().getIdentifier("right", "raw", context.getPackageName());
                    player = MediaPlayer.create(context, nResId);
                    player.start();
                }
                else{
                    answeredCorrectly = false;
                    nResId = getResources().getIdentifier("wrong", "raw", context.getPackageName());
                    player = MediaPlayer.create(context, nResId);
                    player.start();
                }
                // The next button is now usable and reports answeredCorrectly to the host.
                canProceed = true;
                break;
        }
    }
}
