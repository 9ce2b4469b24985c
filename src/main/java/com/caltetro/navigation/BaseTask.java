/*
 * Runs a subclass's execute() at most once per instance through run(), keeping the run state in an
 * AbstractQueuedSynchronizer: 0 before start, 1 while running, 2 once completed, and finish also
 * handles 4 as cancelling. On normal return finish marks completion and calls onComplete. An
 * exception goes to onError, whose default also calls finish, so onComplete runs after a failure
 * too unless a subclass overrides onError. Each instance takes a sequential id from a static
 * counter.
 */
package com.caltetro.navigation;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;

public abstract class BaseTask implements Runnable {
    /**
     * Shared by all subclasses, so the first task created gets id 0, the next gets 1, and so on.
     */
    private static AtomicInteger idGenerator = new AtomicInteger();
    protected Context context;
    protected int id = idGenerator.getAndAdd(1);

    private final TaskSync sync = new TaskSync();

    private final class TaskSync extends AbstractQueuedSynchronizer {
        private static final int TASK_COMPLETED = 2;
        private static final int TASK_CANCELING = 4;

        /**
         * True for state 2 or 4; states 0 and 1 give false.
         */
        private boolean isDone(int state) {
            return (state & (TASK_COMPLETED | TASK_CANCELING)) != 0;
        }

        private volatile Thread runner;

        /**
         * Loops because the compare-and-set can fail if the state changes between read and write.
         * Once the state is 2, later calls break at once, so onComplete runs at most once. ex is
         * not inspected.
         */
        void finish(Throwable ex) {
            for (;;) {
                int s = getState();
                if (s == TASK_COMPLETED)
                    break;
                if (s == TASK_CANCELING) { // cancelled while executing
                    releaseShared(0);
                    break;
                }
                if (compareAndSetState(s, TASK_COMPLETED)) {
                    releaseShared(0);
                    onComplete();
                    break;
                }
            }
        }

        @Override
        protected int tryAcquireShared(int ignore) {
            // Returns 1 only when the task is done and no runner is recorded; -1 makes
            // acquireShared callers wait for a release.
            return canStart() ? 1 : -1;
        }

        @Override
        protected boolean tryReleaseShared(int ignore) {
            runner = null;
            return true;
        }

        boolean canStart() {
            return isDone(getState()) && runner == null;
        }

        void runTask() {
            // Only a call that finds state 0 proceeds, so a second run() of the same task, from
            // any thread, does nothing.
            if (compareAndSetState(0, 1)) {
                runner = Thread.currentThread();
                if (getState() == 1) {
                    try {
                        execute();
                        finish(null);
                    } catch (Throwable ex) {
                        onError(ex);
                    }
                } else
                    releaseShared(0);
            }
        }

    }

    protected abstract void execute();

    /**
     * An override that neither calls super nor calls finish leaves the state at 1 and the runner
     * set.
     */
    protected void onError(Throwable ex) {
        sync.finish(ex);
    }

    protected void onComplete() {
    }

    @Override
    public void run() {
        sync.runTask();
    }

}
