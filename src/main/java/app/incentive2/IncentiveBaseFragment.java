/*
 * The container pushes state into each tab through setProgramMetrics and setListener. Subclasses
 * read getProgramMetrics and report saved entries through the protected listCallback.
 */
package app.incentive2;

import androidx.fragment.app.Fragment;

import app.callback.ListCallback;
import org.daldanex.ncd.anm.incentive.incentivedetails.programmodel.ProgramMetrics;

/**
 * Base of the incentive tabs: holds the month's metrics the container hands in and the container's
 * callback that takes the entries a tab saves.
 */
public class IncentiveBaseFragment extends Fragment {
    /**
     * Starts as empty metrics, so a tab reads a non-null object even before the container sets
     * one.
     */
    private ProgramMetrics programMetrics = new ProgramMetrics();
    /**
     * Stays null until setListener is called, so subclasses cannot report entries before that.
     */
    protected ListCallback listCallback;

    public ProgramMetrics getProgramMetrics() {
        return programMetrics;
    }

    public void setProgramMetrics(ProgramMetrics programMetrics) {
        this.programMetrics = programMetrics;
    }

    public void setListener(ListCallback listener) {
        listCallback = listener;
    }
}
