/*
 * Only file storage differs from the wrapped context; every other call passes straight through to
 * it.
 */
package app.task;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

/**
 * The context a task runs in: the app's context, with the task's files kept under the task's own
 * path.
 */
public class TaskContext extends ContextWrapper {

    private final String path;

    public TaskContext(Context base, String identifier, String path) {
        super(base);
        this.path = path;
    }

    @Override
    public File getFilesDir() {
        File dir = new File(super.getFilesDir(), path);
        // This runs on every call, so a folder removed since the last call is made again before it
        // is returned.
        dir.mkdirs();
        return dir;
    }
}
