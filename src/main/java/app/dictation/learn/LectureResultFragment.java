/*
 * Shows a finished lecture with only its title and three buttons, with no scoring or network step.
 * Whichever button is tapped, onClick hands the view to the host's LectureResultListener with the
 * KOREA content type and a fixed score of 100. The title travels through the fragment arguments
 * from newInstance to onCreate and is set on the title view in onViewCreated.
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
import app.core.ContentType;
import com.obvelio.realplayer.activity.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link LectureResultFragment.LectureResultListener} interface
 * to handle interaction events.
 * Use the {@link LectureResultFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LectureResultFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = QuizResultFragment.class.getSimpleName();

    private View rootView;

    private ImageView reviewButton;
    private ImageView completeButton;
    private ImageView nextButton;

    /**
     * The host activity, cast in onAttach, which receives every button tap.
     */
    private LectureResultListener mListener;

    private String title;
    private TextView titleView;

    public interface LectureResultListener {
        /**
         * Implemented by the host activity; this fragment always passes the KOREA content type and
         * a score of 100.
         */
        public void onResultSelected(View v, int contentType, int score);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment LectureResultFragment.
     */
    public static LectureResultFragment newInstance(String title) {
        LectureResultFragment fragment = new LectureResultFragment();
        Bundle args = new Bundle();
        // This key must match the one onCreate reads back.
        args.putString("ARGUMENT_TITLE", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDestroyView() {
        AppLog.log(TAG, "onDestroyView");
        super.onDestroyView();
    }

    public LectureResultFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_lecture_result, null);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement LectureResultListener, or attaching fails with
        // ClassCastException.
        if (context instanceof LectureResultListener) {
            mListener = (LectureResultListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement OnRageComicSelected.");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = (TextView) rootView.findViewById(R.id.quiz_result_title);
        // title was read in onCreate, which runs before this method.
        titleView.setText(title);

        reviewButton = (ImageView) rootView.findViewById(R.id.repeat_review_button);
        reviewButton.setOnClickListener(this);
        completeButton = (ImageView) rootView.findViewById(R.id.repeat_complete_button);
        completeButton.setOnClickListener(this);
        nextButton = (ImageView) rootView.findViewById(R.id.repeat_next_button);
        nextButton.setOnClickListener(this);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("ARGUMENT_TITLE");
        }
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // All three buttons send the same fixed score of 100; only the view differs, which lets
        // the host tell them apart.
        switch (v.getId()) {
            case R.id.repeat_complete_button:
                AppLog.log(TAG, "repeat_complete_button");
                mListener.onResultSelected(v, ContentType.KOREA.getValue(), 100);
                break;
            case R.id.repeat_next_button:
                AppLog.log(TAG, "repeat_next_button");
                mListener.onResultSelected(v, ContentType.KOREA.getValue(), 100);
                break;
            case R.id.repeat_review_button:
                AppLog.log(TAG, "repeat_review_button");
                mListener.onResultSelected(v, ContentType.KOREA.getValue(), 100);
                break;
        }
    }
}
