/*
 * Listener told that an AsyncTask has finished, receiving the task itself.
 */
package vdi.app.task;

import android.os.AsyncTask;

public interface OnTaskDoneListener<A, P, R> {
    void onTaskDone(AsyncTask<A, P, R> task);
}
