package app.dictation.learn;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import app.core.AppLog;
import com.obvelio.realplayer.activity.R;

/**
 * Placeholder page with no state of its own; it only inflates fragment_empty and logs.
 */
public class EmptyFragment extends Fragment {

    private static final String TAG = EmptyFragment.class.getSimpleName();

    // rootView
    private View rootView;

    // constructor
    public EmptyFragment() {
        // Logs under the onCreate label from the constructor, so each new instance shows up in the
        // log as onCreate.
        AppLog.debug(TAG, "onCreate");
    }

    public static EmptyFragment newInstance() {
        return new EmptyFragment();
    }

    // view is being destroyed
    @Override
    public void onDestroyView(){
        AppLog.debug( TAG,"onDestroyView");
        super.onDestroyView();
    }

    // creates the fragment view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_empty, null);
        // Inflated with a null parent, so layout parameters on the root of fragment_empty are not
        // resolved against the container.
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }
}
