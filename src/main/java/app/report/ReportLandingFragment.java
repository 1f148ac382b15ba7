/*
 * Landing screen for reports with three buttons that each ask MainActivity to switch screens.
 * bindViews finds the buttons in the inflated layout and attaches static handlers, and each
 * handler passes its own screen number, 7, 8 or 9, with a null argument to showScreen.
 */
package app.report;

import app.util.FragmentMarker;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import org.daldanex.ncd.anm.MainActivity;

public class ReportLandingFragment extends Fragment implements FragmentMarker {
    View rootView;
    private Button reportTodayButton,reportWeeklyButton,reportMissedButton;
    Context context;

    /**
     * Must run on the freshly inflated view before it is returned, as the buttons exist only in
     * that layout.
     */
    private void bindViews(View rootView) {
        this.rootView = rootView;

        reportTodayButton = (Button) rootView.findViewById(org.daldanex.ncd.anm.R.id.report_today_task);
        reportWeeklyButton = (Button) rootView.findViewById(org.daldanex.ncd.anm.R.id.report_weekly_task);
        reportMissedButton = (Button) rootView.findViewById(org.daldanex.ncd.anm.R.id.report_missed_task);


        // The handlers are static method references because they use nothing of the fragment, only
        // the MainActivity instance from getInstance2.
        reportTodayButton.setOnClickListener(ReportLandingFragment::onTodayClick);

        reportWeeklyButton.setOnClickListener(ReportLandingFragment::onWeeklyClick);

        reportMissedButton.setOnClickListener(ReportLandingFragment::onMissedClick);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(org.daldanex.ncd.anm.R.layout.report_landing,container,false);
        // Keeps the application context in the field, taken through the MainActivity instance.
        context = MainActivity.getInstance2().getApplicationContext();

        bindViews(rootView);

        return rootView;
    }


    private static void onTodayClick(View v)
    {
        MainActivity.getInstance2().showScreen(7, null);
    }

    private static void onWeeklyClick(View v)
    {

        MainActivity.getInstance2().showScreen(8, null);

    }

    private static void onMissedClick(View v)
    {

        MainActivity.getInstance2().showScreen(9, null);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
