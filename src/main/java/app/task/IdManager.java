package app.task;

/**
 * The identifiers a task may ask for; handed to a task when it is initialised.
 */
public class IdManager {
}
