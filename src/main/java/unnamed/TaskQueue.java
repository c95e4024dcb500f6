/*
 * Runs posted Runnable tasks one at a time, in posting order, on its own thread, which the
 * constructor starts.
 */
package unnamed;

import java.util.Vector;

public final class TaskQueue extends Thread {
    private final Vector queue = new Vector();
    public boolean stopped = false;

    public TaskQueue() {
        start();
    }

    public final synchronized void stopQueue() {
        stopped = true;
        notifyAll();
    }

    public final synchronized void post(Runnable task) {
        queue.addElement(task);
        // Wakes the worker if it is waiting on an empty queue.
        notify();
    }

    public final void run() {
        // stopQueue ends the loop once the current pass finishes; tasks left in the queue are not
        // run.
        while (!stopped) {
            synchronized (this) {
                if (queue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            // Tasks run outside the lock, so post never waits for a running task; a Throwable from
            // a task is dropped and the loop goes on.
            if (!queue.isEmpty()) {
                Runnable task = (Runnable) queue.firstElement();
                if (task != null) {
                    queue.removeElement(task);
                    try {
                        task.run();
                    } catch (Throwable e) {
                    }
                }
            }
        }
    }
}
