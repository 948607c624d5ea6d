/*
 * Adds only a factory to EmptyFragment, so each call returns a new blank instance.
 */
package app.dictation.learn;

/**
 * Blank page put in the volume window's place when the volume panel closes.
 */
public class EmptyVolumeFragment extends EmptyFragment {

    public static EmptyVolumeFragment newEmptyInstance() {
        return new EmptyVolumeFragment();
    }
}
