package app.task;

/**
 * Something a task waits for before it runs.
 */
public interface Dependency {
}
