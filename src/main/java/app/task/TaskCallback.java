package app.task;

/**
 * Told of a task's outcome; handed to a task when it is initialised.
 */
public interface TaskCallback<Result> {
}
