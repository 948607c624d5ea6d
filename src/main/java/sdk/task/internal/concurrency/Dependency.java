package sdk.task.internal.concurrency;

/**
 * Something a task waits for before it runs.
 */
public interface Dependency {
}
