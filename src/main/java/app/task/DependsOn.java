/*
 * Kept until run time so task ordering can read the classes by reflection.
 */
package app.task;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Names the task classes that must run before the annotated task.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DependsOn {
    Class<?>[] value();
}
