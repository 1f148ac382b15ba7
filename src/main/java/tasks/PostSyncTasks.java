/*
 * Non-instantiable class whose run makes one call, AutoSyncHelper.updateAutoSyncInterval, on the
 * calling thread.
 */
package tasks;

import sync2.AutoSyncHelper;

/**
 * What runs after a sync has succeeded: the auto-sync interval is read again from the data just
 * pulled (constant AUTO_SYNC_MINUTE or the subcenter profile), so a changed interval is scheduled
 * on the next start.
 */
public final class PostSyncTasks {
    private PostSyncTasks() {
    }

    public static void run() {
        AutoSyncHelper.updateAutoSyncInterval();
    }
}
