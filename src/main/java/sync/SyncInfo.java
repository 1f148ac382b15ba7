/*
 * Immutable pair of numbers fixed at construction; sync.SyncManager creates one per row write,
 * drawing the global number first and then the individual's.
 */
package sync;

/**
 * The transaction numbers of one row write: the user's global number (tablet_txn_mgmt) and the
 * individual's own number (individual_txn_mgmt).
 */
public class SyncInfo {
    private final int globalTxnNum;
    private final int indvTxnNum;

    public SyncInfo(int globalTxnNum, int indvTxnNum) {
        this.globalTxnNum = globalTxnNum;
        this.indvTxnNum = indvTxnNum;
    }

    public int getGlobalTxnNum() {
        return globalTxnNum;
    }

    public int getIndvTxnNum() {
        return indvTxnNum;
    }
}
