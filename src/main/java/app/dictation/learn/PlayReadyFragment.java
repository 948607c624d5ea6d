/*
 * Shows a "ready" screen whose layout depends on a play mode. The mode is passed in through the
 * arguments by newInstance and read back in onCreate. onCreateView then picks the learn, quiz or
 * speak layout by comparing the mode with the matching ContentType value. The other lifecycle
 * overrides only log or call through to the base class.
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

public class PlayReadyFragment extends Fragment 
{
	private static final String TAG = PlayReadyFragment.class.getSimpleName();

	private View rootView;
	/**
	 * Play mode read from the arguments in onCreate; stays 0 when the fragment has no arguments.
	 */
	private int playMode;

	public static PlayReadyFragment newInstance(int playMode)
	{
		Bundle args = new Bundle();
		// This key must match the one read back in onCreate.
		args.putInt("ARGUMENT_PLAYMODE", playMode);
		
		PlayReadyFragment fragment = new PlayReadyFragment();
		fragment.setArguments(args);
		
		return fragment;
	}

	public PlayReadyFragment() 
	{
		AppLog.debug(TAG, "FragmentReady");
	}

	@Override
	public void onDestroyView() {
		AppLog.debug(TAG, "onDestroyView");

		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.debug(TAG, "onCreateView");

		// Only the three listed modes inflate a layout. For any other value rootView is not
		// assigned, so this returns whatever it already holds, which is null on first creation.
		int resId = 0;
		if (playMode == ContentType.LEARN.getValue()) {
			resId = R.layout.fragment_learn_play_ready;
			rootView = inflater.inflate(resId, null);
		}
		else if (playMode == ContentType.QUIZ.getValue()) {
			resId = R.layout.fragment_quiz_play_ready;
			rootView = inflater.inflate(resId, null);
		}
		else if (playMode == ContentType.SPEAK.getValue()) {
			resId = R.layout.fragment_speak_play_ready;
			rootView = inflater.inflate(resId, null);
		}

		return rootView;
	}

	@Override
	public void onAttach(Context context)
	{
		AppLog.debug(TAG, "onAttach");

		super.onAttach(context);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		AppLog.debug(TAG, "onViewCreated");

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			// Runs before onCreateView, so the layout choice there sees this value.
			playMode = getArguments().getInt("ARGUMENT_PLAYMODE");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
}
