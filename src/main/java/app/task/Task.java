/*
 * Unit of work with no arguments or result, run by execute().
 */
package app.task;

public interface Task {
    void execute();
}
