/*
 * Base for a background job that yields a typed Result. init wires in the context, TaskManager,
 * callback and IdManager. startExecution then runs the job through its TaskRunner on the manager's
 * executor, so init must come first. compareTo uses the class's DependsOn annotation so that a
 * task sorts after the tasks it depends on.
 */
package app.task;

import android.content.Context;

import java.io.File;
import java.util.Collection;

public abstract class Task<Result> implements Comparable<Task> {
    Context context;
    TaskManager logger;
    TaskRunner<Result> executor = new TaskRunner<>(this);
    /**
     * Read once per instance from the runtime class; it is null when that class has no DependsOn
     * annotation.
     */
    final DependsOn annotation = getClass().getAnnotation(DependsOn.class);
    TaskCallback<Result> callback;
    IdManager idManager;

    protected abstract Result doInBackground();

    protected boolean isEnabled() {
        return true;
    }

    public abstract String getIdentifier();

    public abstract String getVersion();

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled(Result result) {
    }

    void init(Context context, TaskManager logger, TaskCallback<Result> callback, IdManager idManager) {
        this.logger = logger;
        // Calls getIdentifier and getPath, so subclasses must be able to answer those when init
        // runs.
        this.context = new TaskContext(context, getIdentifier(), getPath());
        this.callback = callback;
        this.idManager = idManager;
    }

    public Context getContext() {
        return this.context;
    }

    public TaskManager getLogger() {
        return this.logger;
    }

    protected IdManager getIdManager() {
        return this.idManager;
    }

    protected Collection<Dependency> getDependencies() {
        return this.executor.getDependencies();
    }

    @Override
    public int compareTo(Task another) {
        // Example: if A is annotated with DependsOn(B), then A.compareTo(B) is 1 and A sorts after
        // B. With no link between the two, an annotated task sorts after an unannotated one. Two
        // annotated tasks compare equal, and so do two unannotated tasks.
        if (dependsOn(another)) {
            return 1;
        }
        if (another.dependsOn(this)) {
            return -1;
        }
        if (isAnnotated() && !another.isAnnotated()) {
            return 1;
        }
        if (isAnnotated() || !another.isAnnotated()) {
            return 0;
        }
        return -1;
    }

    // true if the given task's class is listed in this task's DependsOn annotation
    boolean dependsOn(Task task) {
        if (isAnnotated()) {
            for (Class<?> cls : this.annotation.value()) {
                // isAssignableFrom lets a listed superclass or interface match any subclass of it.
                if (cls.isAssignableFrom(task.getClass())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    boolean isAnnotated() {
        return this.annotation != null;
    }

    final void startExecution() {
        this.executor.executeOn(this.logger.getExecutor(), new Void[]{null});
    }

    public String getPath() {
        // A relative path made of a fixed directory followed by the identifier.
        return ".Fabric" + File.separator + getIdentifier();
    }
}
