package app.dictation.learn;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import a.g.a.d_2;
import app.core.AppLog;
import com.obvelio.realplayer.activity.R;

/**
 * Shows fragment_pattern_empty with no arguments, state or click handling. Unlike PatternFragment,
 * its host need not implement any listener, and newInstance takes no parameters.
 */
public class EmptyPatternFragment extends d_2 {
    private static final String TAG = EmptyPatternFragment.class.getSimpleName();

    private View rootView;

    public static EmptyPatternFragment newInstance() {
        EmptyPatternFragment fragment = new EmptyPatternFragment();
        return fragment;
    }

    @Override
    public void K() {
        AppLog.debug(TAG, "onDestroyView");
        super.K();
    }

    @Override
    public void a(Context context) {
        super.a(context);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_pattern_empty, null);
        return rootView;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
    }

    @Override
    public void e(Bundle savedInstanceState) {
        super.e(savedInstanceState);
    }

}
