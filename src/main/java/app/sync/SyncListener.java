/*
 * Callback through which a sync or recovery run reports once that it ended, with an error flag and
 * a message.
 */
package app.sync;

/**
 * SyncService's result callback: called once when a sync, or a recovery step run through it, ends.
 * error is true when it failed, and message then says why ("" or null on success).
 */
public interface SyncListener {
    void onSyncFinished(boolean error, String message);
}
