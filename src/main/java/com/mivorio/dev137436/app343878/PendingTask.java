package com.mivorio.dev137436.app343878;

/**
 * A fetch still running for the screen, which it cancels when the user gives up waiting.
 */
public interface PendingTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
