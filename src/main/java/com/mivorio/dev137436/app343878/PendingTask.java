package com.mivorio.dev137436.app343878;

import android.os.AsyncTask;

/**
 * A metadata fetch still running for the screen, which cancels it when the user gives up
 * waiting. When done it hands the stats of item, or the lack of them, to the listener.
 */
public abstract class PendingTask<Params> extends AsyncTask<Params, Void, ListenerStats> {

    private final CacheListener listener;
    /**
     * The track that the metadata is fetched for.
     */
    AudioItem item;

    protected PendingTask(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats != null) {
            listener.processRadio7Stats(item, stats);
        } else {
            listener.noMetadata(item);
        }
    }
}
