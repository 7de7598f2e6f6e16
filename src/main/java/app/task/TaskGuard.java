/*
 * Runs the held task once on the first runOnce() call, and after that runs each newly set task
 * immediately. The started and running flags and task are guarded by the instance monitor. runOnce
 * sets both flags under the lock, then executes outside it, clearing running and calling notifyAll
 * when the task finishes or throws. setTask waits until no run is in progress before swapping the
 * task, so a replacement never happens mid-execution.
 */
package app.task;

public final class TaskGuard {
    public boolean started;
    public Task task;
    public boolean running;

    public final void runOnce() {
        Task currentTask;
        
        synchronized (this) {
            // If already started, return
            if (started) {
                return;
            }
            
            started = true;
            running = true;
            
            // Copy the task
            currentTask = task;
        }
        
        // Execute if exists
        if (currentTask != null) {
            try {
                currentTask.execute();
            } catch (Throwable t) {
                synchronized (this) {
                    running = false;
                    notifyAll();
                }
                throw t;
            }
        }
        
        synchronized (this) {
            running = false;
            notifyAll();
        }
    }

    public final void setTask(Task newTask) {
        boolean shouldExecute;
        
        synchronized (this) {
            boolean interrupted = false;
            // Wait while running
            while (running) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // Continue waiting; the interrupt is restored once the run ends
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            
            // If same task, return
            if (task == newTask) {
                return;
            }
            
            task = newTask;
            shouldExecute = started;
        }

        if (shouldExecute && newTask != null) {
            newTask.execute();
        }
    }
}
