/*
 * Keeps a queue of prepared SyncInfo pairs per individual and table, keyed as
 * "individualId/table", in one lazily created instance whose methods are synchronized, so
 * reserving and taking do not interleave.
 */
package sync;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.util2.ScreeningUtils;

/**
 * Hands out the transaction numbers of a form's writes. A form first reserves how many rows it
 * writes per table for an individual (updateSyncCounts); each getSyncInfo then takes the next
 * reserved numbers of that table, or new ones when none are left.
 */
public class SyncManager {
    private static SyncManager instance;
    private final Map<String, ArrayDeque<SyncInfo>> reserved = new HashMap<>();

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    /** Reserves counts.get(table) numbers for each table the individual's form writes. */
    public synchronized void updateSyncCounts(String individualId, LinkedHashMap<String, Integer> counts) {
        // Each reservation draws real numbers at once, in the map's order: {screening=2,
        // follow_up=1} takes three pairs. put replaces any earlier queue for the same key, and a
        // null count leaves an empty queue.
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            ArrayDeque<SyncInfo> queue = new ArrayDeque<>();
            for (int i = 0; i < (entry.getValue() == null ? 0 : entry.getValue()); i++) {
                queue.add(take(entry.getKey(), individualId));
            }
            reserved.put(individualId + "/" + entry.getKey(), queue);
        }
    }

    /** The numbers of the next write of table for the individual. */
    public synchronized SyncInfo getSyncInfo(String table, int groupType, String individualId) {
        ArrayDeque<SyncInfo> queue = reserved.get(individualId + "/" + table);
        // When the queue is missing or empty, e.g. a third screening write after two were
        // reserved, new numbers are drawn at once.
        return queue != null && !queue.isEmpty() ? queue.poll() : take(table, individualId);
    }

    private SyncInfo take(String table, String individualId) {
        int global = ScreeningUtils.nextTabletTxnNum();
        int indv = ScreeningUtils.nextIndividualTxnNum(table, individualId, ScreeningUtils.getCurrentUser().getId(),
                ScreeningUtils.getSubcenter(), null, null);
        return new SyncInfo(global, indv);
    }
}
