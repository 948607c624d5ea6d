/*
 * Picks one of three layouts by play mode and shows it with no further setup. newInstance stores
 * the mode as an int argument, and onCreate reads it into playMode. onCreateView compares playMode
 * with the values of ContentType LEARN, QUIZ and SPEAK to choose which layout to inflate.
 */
package app.dictation.learn;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import app.core.AppLog;
import app.core.ContentType;
import com.obvelio.realplayer.activity.R;

public class PlayFragment extends Fragment {
    private static final String TAG = PlayFragment.class.getSimpleName();

    private static final String ARGUMENT_PLAYMODE = "ARGUMENT_PLAYMODE";

    private View rootView;
    private int playMode;
    public PlayFragment() {
        // A fragment must keep a public no-argument constructor so that it can be recreated. The
        // mode therefore travels in the arguments and not as a constructor parameter.
        AppLog.debug(TAG, "onCreate");
    }

    public static PlayFragment newInstance(int playMode) {
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_PLAYMODE, playMode);

        PlayFragment fragment = new PlayFragment();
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug(TAG, "onCreateView");
        int layout = -1;
        // If playMode matches none of the three values, nothing is inflated and rootView is
        // returned as it is. On a first call that is null, so the fragment has no view.
        if(playMode == ContentType.LEARN.getValue()) {
            layout = R.layout.fragment_learn_play;
            rootView = inflater.inflate(layout, null);
        }
        else if(playMode == ContentType.QUIZ.getValue()) {
            layout = R.layout.fragment_quiz_play;
            rootView = inflater.inflate(layout, null);
        }
        else if(playMode == ContentType.SPEAK.getValue()) {
            layout = R.layout.fragment_speak_play;
            rootView = inflater.inflate(layout, null);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AppLog.debug(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * playMode stays 0 when getArguments() returns null, and getInt also yields 0 for a missing key.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            playMode = getArguments().getInt(ARGUMENT_PLAYMODE);
        }
    }
}
