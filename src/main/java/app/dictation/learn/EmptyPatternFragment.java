/*
 * Shows a fixed layout and holds no data of its own. newInstance builds the fragment with no
 * arguments, onCreateView inflates the empty-pattern layout, and the other overrides only log or
 * call through to the superclass.
 */
package app.dictation.learn;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import app.core.AppLog;
import com.obvelio.realplayer.activity.R;

public class EmptyPatternFragment extends Fragment {
    private static final String TAG = EmptyPatternFragment.class.getSimpleName();

    private View rootView;

    public static EmptyPatternFragment newInstance() {
        EmptyPatternFragment fragment = new EmptyPatternFragment();
        return fragment;
    }

    @Override
    public void onDestroyView() {
        AppLog.debug(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the inflater ignores the container and does not apply
        // the layout parameters declared on the layout's root view.
        rootView = inflater.inflate(R.layout.fragment_pattern_empty, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

}
