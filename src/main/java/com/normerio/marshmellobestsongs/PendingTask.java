package com.normerio.marshmellobestsongs;

/**
 * A background fetch of track info that the activity can stop.
 */
interface PendingTask {

    boolean cancel(boolean mayInterruptIfRunning);
}
