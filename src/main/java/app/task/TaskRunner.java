/*
 * Bridges a Task to AsyncTask and passes results through unchanged. The callbacks that follow the
 * background step run on the main thread.
 */
package app.task;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Executor;

/**
 * Runs a task's doInBackground on an executor, then its onPostExecute, or its onCancelled when
 * the run was cancelled.
 */
public class TaskRunner<Result> extends AsyncTask<Void, Void, Result> {

    private final Task<Result> task;
    private final Collection<Dependency> dependencies = new ArrayList<>();

    public TaskRunner(Task<Result> task) {
        this.task = task;
    }

    public Collection<Dependency> getDependencies() {
        // The live list is returned, not a copy, so callers fill it directly.
        return dependencies;
    }

    public void executeOn(Executor executor, Void... params) {
        // Like any AsyncTask, a runner can be started only once; a second call throws
        // IllegalStateException.
        executeOnExecutor(executor, params);
    }

    @Override
    protected Result doInBackground(Void... params) {
        return task.doInBackground();
    }

    @Override
    protected void onPostExecute(Result result) {
        task.onPostExecute(result);
    }

    @Override
    protected void onCancelled(Result result) {
        task.onCancelled(result);
    }
}
