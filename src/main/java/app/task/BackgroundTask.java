/*
 * Adapts AsyncTask's four stage callbacks to one listener and passes the task itself, so one
 * listener can serve several tasks. Each stage forwards only while a listener is set, and the task
 * produces no result value.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs a listener's doInBackground on a worker thread, then its onPostExecute on the UI thread.
 */
public class BackgroundTask extends AsyncTask<Void, Void, Void> {

    public interface BackgroundTaskListener {
        void onPreExecute(BackgroundTask task);

        void doInBackground(BackgroundTask task);

        void onProgressUpdate(BackgroundTask task);

        void onPostExecute(BackgroundTask task);
    }

    private BackgroundTaskListener listener;

    /**
     * @param context the screen that starts the task
     */
    public BackgroundTask(Context context) {
    }

    /**
     * Set it before execute(). A stage that runs while the field is null is skipped and is not
     * replayed later.
     */
    public void setListener(BackgroundTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onPreExecute(this);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (listener != null) {
            listener.doInBackground(this);
        }
        // The result type is Void, so null is the only value there is to return.
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        if (listener != null) {
            listener.onProgressUpdate(this);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (listener != null) {
            listener.onPostExecute(this);
        }
    }
}
