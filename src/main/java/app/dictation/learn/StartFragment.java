/*
 * Shows the start screen for a learn, quiz or speak session and passes the play button tap to the
 * host activity. newInstance stores the mode in the arguments, onCreate reads it before
 * onCreateView uses it to pick a layout, and onClick hands the button and the mode to
 * PlayListener, which onAttach requires the host to implement.
 */
package app.dictation.learn;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import app.core.AppLog;
import app.core.ContentType;
import com.obvelio.realplayer.activity.R;

public class StartFragment extends Fragment implements View.OnClickListener
{
    private static final String TAG = StartFragment.class.getSimpleName();
    private PlayListener listener;
    private View rootView;
    private ImageView playButton;
    /**
     * Mode read from the arguments in onCreate; it stays 0 if no arguments were given.
     */
    private int playMode;

    public StartFragment() {
        AppLog.log(TAG, "FragmentStart");
    }

    public static StartFragment newInstance(int playMode) {

        Bundle args = new Bundle();
        args.putInt("ARGUMENT_PLAYMODE", playMode);

        StartFragment fragment = new StartFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onDestroyView(){
        AppLog.log(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.log(TAG, "onCreateView");

        // The learn layout is inflated first as a default, so a mode that matches none of the
        // three branches still gets the learn layout.
        int nResourceView = R.layout.fragment_learn_start;
        rootView = inflater.inflate(nResourceView, null);

        if (playMode == ContentType.LEARN.getValue()){
            nResourceView = R.layout.fragment_learn_start;
            rootView = inflater.inflate(nResourceView, null);
        }
        else if(playMode == ContentType.QUIZ.getValue()){
            nResourceView = R.layout.fragment_quiz_start;
            rootView = inflater.inflate(nResourceView, null);
        }
        else if(playMode == ContentType.SPEAK.getValue()){
            nResourceView = R.layout.fragment_speak_start;
            rootView = inflater.inflate(nResourceView, null);
        }

        return rootView;
    }
    /**
     * Implemented by the host activity, which receives the tapped button and the current mode.
     */
    public interface PlayListener {
        public void onPlay(View v, int playMode);
    }

    @Override
    public void onAttach(Context context) {
        AppLog.log(TAG, "onAttach");
        super.onAttach(context);
        // A host that does not implement PlayListener makes this method throw, so the fragment
        // cannot be attached to it.
        if (context instanceof PlayListener) {
            listener = (PlayListener)context;
        } else {
            throw new ClassCastException(context.toString() + " must implement OnRageComicSelected.");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        AppLog.log(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        // Whichever layout onCreateView chose needs a view with this id; otherwise findViewById
        // returns null and the next call fails.
        playButton = (ImageView)rootView.findViewById(R.id.watch_play_button);
        playButton.setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            playMode = getArguments().getInt("ARGUMENT_PLAYMODE");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.watch_play_button: {
                AppLog.log(TAG, "watch_play_button");
                listener.onPlay(v, playMode);
                break;
            }
        }
    }
}
