/*
 * Runs submitted Runnables on a fixed number of thread slots, oldest first. addRunnableInNewThread
 * appends to a shared list and calls startQueue, which fills every empty slot with a new thread
 * that takes the head of the list. When a task finishes, its thread clears its own slot and calls
 * startQueue again, so queued work keeps draining. Both entry methods lock on the queue instance.
 */
package lib.custom.queue;

import java.util.ArrayList;

public class ThreadQueue {
    private Thread[] threads;
    private ArrayList<Runnable> queues;

    public ThreadQueue() {
        setCapacity(1);
    }

    public ThreadQueue(int capacity) {
        setCapacity(capacity);
    }

    public void setCapacity(int capacity) {
        this.threads = new Thread[capacity];
    }

    public int getCapacity() {
        return this.threads.length;
    }

    public synchronized void addRunnableInNewThread(Runnable runnable) {
        if (this.queues == null)
            this.queues = new ArrayList<Runnable>();

        this.queues.add(runnable);
        startQueue();
    }

    public synchronized void startQueue() {
        for (int i = 0; i < this.threads.length; i++) {
            if (this.threads[i] == null && this.queues.size() > 0) {
                this.threads[i] = new Thread(new ThreadRunnable(i, queues.remove(0)) {
                    @Override
                    public void run() {
                        runnable.run();
                        // The slot is cleared before calling startQueue so the loop sees it free
                        // and can reuse it.
                        threads[index] = null;

                        startQueue();
                    }
                });
                this.threads[i].start();
            }
        }
    }

    private static abstract class ThreadRunnable implements Runnable {
        public int index;
        public Runnable runnable;

        public ThreadRunnable(int index, Runnable runnable) {
            this.index = index;
            this.runnable = runnable;
        }
    }
}
