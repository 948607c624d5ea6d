/*
 * Shows one quiz question with a confirm image and reports the confirm tap to the hosting
 * activity. newInstance stores the question as an argument, onCreate copies it into question, and
 * onViewCreated puts it into the text view and registers the fragment as the confirm image's click
 * listener. onAttach requires the host context to implement QuestionSolveListener, and onClick
 * passes the tapped view to it. The fragment does not judge any answer itself.
 */
package app.dictation.learn;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import app.core.AppLog;
import com.obvelio.realplayer.activity.R;

public class QuestionSolveFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = QuestionSolveFragment.class.getSimpleName();

    /**
     * The host receives the tapped confirm view. onAttach makes implementing this interface
     * mandatory.
     */
    public interface QuestionSolveListener {
        void OnFragmentQuestionSolve(View view);
    }
    private static final String ARGUMENT_QUESTION_SOLVE = "ARGUMENT_QUESTION_SOLVE";

    private View rootView;
    private String question;
    private TextView questionText;
    private ImageView confirmButton;

    private QuestionSolveListener solveListener;

    public static QuestionSolveFragment newInstance(String question) {
        AppLog.debug(TAG, "FragmentQuestionSolve");
        Bundle args = new Bundle();
        args.putString(ARGUMENT_QUESTION_SOLVE, question);

        QuestionSolveFragment fragment = new QuestionSolveFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        AppLog.debug(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        AppLog.debug(TAG, "onAttach");
        super.onAttach(context);
        // Any host that is not a QuestionSolveListener makes attaching fail, so solveListener is
        // set whenever onClick can run.
        if(context instanceof QuestionSolveListener) {
            solveListener = (QuestionSolveListener)context;
        }
        else
            throw new ClassCastException(context.toString() + " must implement OnRageComicSelected.");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug(TAG, "onCreateView");
        // With a null parent, the container is ignored and the layout root's layout parameters are
        // not applied.
        rootView = inflater.inflate(R.layout.fragment_quiz_question_solve, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AppLog.debug(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        questionText = rootView.findViewById(R.id.text_quiz_problem_solve);
        // question is null when there were no arguments or the key was missing.
        questionText.setText(question);
        confirmButton = rootView.findViewById(R.id.image_quiz_solve_confirm);
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLog.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            question = getArguments().getString(ARGUMENT_QUESTION_SOLVE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Only the confirm id is handled, because the confirm image is the only view given this
        // listener.
        switch(v.getId()) {
            case R.id.image_quiz_solve_confirm:
                AppLog.debug(TAG, "image_quiz_solve_confirm");
                solveListener.OnFragmentQuestionSolve(v);
                break;
        }
    }
}
