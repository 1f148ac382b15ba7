/*
 * Builds the dashboard screen in stages. onCreateView inflates the layout, binds the count views
 * and info buttons, and takes the enrolment summary LiveData from ScreeningViewModel;
 * onViewCreated then shows a blocking progress dialog, fills the target total from ReportQueries
 * and observes the summary. Each delivered list goes to showCounts, which sets the enrolled and
 * to-be-enrolled counts, installs a new WorkplanAdapter and closes the dialog. The inner adapter
 * binds each StatusCount to a row, and its view holder turns a tapped row's label into a tab_type
 * before opening the list screen through MainActivity.
 */
package app.dashboard;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.model.StatusCount;
import me.ReportQueries;
import app.screening2.ScreeningViewModel;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;

/**
 * Shows the enrolment summary as three totals plus one row per status; tapping a row opens that
 * category's list.
 */
public class AshaDashboardFragment extends Fragment {

    /**
     * Assigned in onCreateView and observed in onViewCreated, with the fragment itself as
     * lifecycle owner.
     */
    private LiveData<ArrayList<StatusCount>> workplanData;

    private ArrayList<StatusCount> workplanItems;


    private RecyclerView recyclerView;


    private ProgressDialog progressDialog;

    /**
     * The target is filled in onViewCreated and the other two in showCounts.
     */
    private TextView targetCountView;
    private TextView toBeEnrolledCountView;
    private TextView enrolledCountView;


    /**
     * Each info button is hidden once its count shows as a number; while it stays visible, tapping
     * it explains the "-".
     */
    private ImageView totalInfoButton;
    private ImageView enrolledInfoButton;

    // ******************** LIFECYCLE ********************

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        // Created only when absent, so an existing list is kept.
        if (workplanItems == null) {
            workplanItems = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle b
    ) {

        // Inflated without attaching; the fragment manager adds the returned root to the
        // container.
        View root = inflater.inflate(
                R.layout.fragment_dashboard_main_screen,
                container,
                false
        );

        // Opaque white is set in code, so the screen is white whatever the layout background is.
        root.setBackgroundColor(0xFFFFFFFF);

        // ViewModelProviders.of(this) scopes the view model to this fragment, so a recreated view
        // gets the same instance.
        ScreeningViewModel dashboardViewModel =
                ViewModelProviders.of(this)
                        .get(ScreeningViewModel.class);

        // The view model receives a context before any summary is requested from it.
        dashboardViewModel.setContext(getActivity());

        recyclerView =
                root.findViewById(R.id.dashboard_recycler_view);

        targetCountView =
                root.findViewById(R.id.target_population_count_tv);

        toBeEnrolledCountView =
                root.findViewById(R.id.to_be_enrolled_count_tv);

        enrolledCountView =
                root.findViewById(R.id.enrolled_count_tv);

        totalInfoButton =
                root.findViewById(R.id.total_population_info_button);

        // Both info listeners are set once here; the buttons' visibility decides whether they can
        // be tapped.
        totalInfoButton.setOnClickListener(
                (View v) -> onTargetInfoClick(v)
        );

        enrolledInfoButton =
                root.findViewById(R.id.to_be_enrolled_info);

        enrolledInfoButton.setOnClickListener(
                (View v) -> onEnrolledInfoClick(v)
        );

        LinearLayoutManager llm =
                new LinearLayoutManager(MainActivity.getInstance2());

        // A vertical list, which is the LinearLayoutManager default.
        recyclerView.setLayoutManager(llm);

        // Only stored here. Observing starts in onViewCreated, which runs after this view is
        // returned.
        workplanData =
                dashboardViewModel.getEnrollmentSummary();

        return root;
    }

    @Override
    public void onViewCreated(
            View root,
            Bundle b
    ) {
        super.onViewCreated(root, b);

        // Built here rather than in onCreateView, so a new dialog is made each time the view is
        // created.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(
                getResources().getString(
                        R.string.please_wait
                )
        );
        progressDialog.setMessage(
                getResources().getString(
                        R.string.loading
                )
        );
        // The user cannot dismiss this dialog. It closes only through showCounts, so it stays on
        // screen until the summary arrives.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Read once, before observing. The lambda below captures this value, so later deliveries
        // reuse it even if the stored total changes.
        int totalPopulation =
                ReportQueries.getTotalPopulation();

        // A zero total cannot be shown as a number, so "-" appears and the info button stays
        // visible to explain why. Any nonzero total hides the button.
        if (totalPopulation == 0) {
            targetCountView.setText(
                    "-"
            );
        } else {
            targetCountView.setText(
                    String.valueOf(
                            totalPopulation
                    )
            );
            totalInfoButton.setVisibility(
                    View.GONE
            );
        }

        // showCounts runs on every delivery, not just once. Each run recomputes the totals from
        // the totalPopulation captured below and builds a new adapter.
        workplanData.observe(
                this,
                (ArrayList<StatusCount> wpData) ->
                        showCounts(
                                totalPopulation,
                                wpData
                        )
        );
    }

    // ******************** DATA ********************

    private void showCounts(
            int totalPopulation,
            ArrayList<StatusCount> wpData
    ) {

        // the first entry holds the enrolled count
        int enrolledCount =
                wpData.get(0).getCount();

        // wpData must hold at least one entry, as get(0) above throws on an empty list; that
        // entry's count is shown unchanged.
        enrolledCountView.setText(
                String.valueOf(
                        enrolledCount
                )
        );

        // Derived rather than stored. For example, a total of 120 with 45 enrolled shows 75. If
        // enrolled reaches or passes the total (say 120 and 130, giving -10), "-" is shown and the
        // info button stays visible.
        int toBeEnrolledCount =
                totalPopulation
                        - enrolledCount;

        if (toBeEnrolledCount > 0) {
            toBeEnrolledCountView.setText(
                    String.valueOf(
                            toBeEnrolledCount
                    )
            );
            enrolledInfoButton.setVisibility(
                    View.GONE
            );
        } else {
            toBeEnrolledCountView.setText(
                    "-"
            );
        }

        // Each delivery builds a new adapter over the delivered list and replaces the old one, so
        // every row is bound again.
        WorkplanAdapter adapter =
                new WorkplanAdapter(
                        getActivity(),
                        wpData
                );

        recyclerView.setAdapter(
                adapter
        );

        // Closes the dialog opened in onViewCreated, once the counts and rows are in place.
        progressDialog.cancel();
    }

    // ******************** CLICK ********************

    private void onTargetInfoClick(View v) {
        // Both info buttons show the same message. Each is visible only while its count is shown
        // as "-".
        Toast.makeText(
                getActivity(),
                getString(
                        R.string.lbl_village_population_error_message
                ),
                Toast.LENGTH_LONG
        ).show();
    }

    private void onEnrolledInfoClick(View v) {
        Toast.makeText(
                getActivity(),
                getString(
                        R.string.lbl_village_population_error_message
                ),
                Toast.LENGTH_LONG
        ).show();
    }

    // ******************** ADAPTER ********************

    public class WorkplanAdapter extends RecyclerView.Adapter<
            WorkplanAdapter.WorkplanViewHolder> {

        private LayoutInflater inflater;
        private ArrayList<StatusCount> items;
        /**
         * Used to resolve the colour resources in onBindViewHolder.
         */
        private Context context;

        WorkplanAdapter(
                Context context,
                ArrayList<StatusCount> items
        ) {
            this.inflater =
                    LayoutInflater.from(
                            context
                    );
            // Keeps the caller's list reference, so the rows follow whatever list was passed in.
            this.items = items;
            this.context = context;
        }

        /**
         * Binds the count, label and count background of one row from the StatusCount at that
         * position.
         */
        @Override
        public void onBindViewHolder(
                WorkplanViewHolder holder,
                int position
        ) {

            // Positions index the list held by the adapter, so rows follow the order of the
            // delivered summary.
            StatusCount data =
                    items.get(position);

            // The count goes through String.valueOf because setText with a raw int would be read
            // as a resource id.
            holder.numberText.setText(
                    String.valueOf(
                            data.getCount()
                    )
            );

            holder.nameText.setText(
                    data.getLabel()
            );

            // getColorRes must return a colour resource id, which is resolved to a colour value
            // here.
            holder.numberText.setBackgroundColor(
                    context.getResources()
                            .getColor(
                                    data.getColorRes()
                            )
            );
        }

        /**
         * Inflated without attaching to the parent, since RecyclerView adds the row itself.
         */
        @Override
        public WorkplanViewHolder onCreateViewHolder(
                ViewGroup parent,
                int viewType
        ) {
            View view =
                    inflater.inflate(
                            R.layout.row_workplan,
                            parent,
                            false
                    );

            return new WorkplanViewHolder(
                    view
            );
        }

        /**
         * Looks up the row at the given adapter position, for use by the click handler.
         */
        StatusCount getItem(int id) {
            return items.get(id);
        }

        @Override
        public int getItemCount() {
            // The row count follows the size of the list given to the constructor.
            return items.size();
        }

        // ******************** VIEW HOLDER ********************

        public class WorkplanViewHolder
                extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            /**
             * Bound once per holder in the constructor and reused each time the row is rebound.
             */
            TextView numberText;
            TextView nameText;

            WorkplanViewHolder(View view) {
                super(view);

                numberText =
                        view.findViewById(
                                R.id.txt_workplan_number
                        );

                nameText =
                        view.findViewById(
                                R.id.txt_workplan_name
                        );

                // The whole row is the click target.
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // If the label matches none of the four strings, this bundle stays empty and
                // screen 61 opens without a tab_type.
                Bundle bundle = new Bundle();
                // Matching compares label text, ignoring case, with this fragment's string
                // resources, so row labels must come from the same localized strings; a row
                // labelled with cbac_completed gives tab_type 1.
                StatusCount item = getItem(getAdapterPosition());
                // tab_type tells the list screen which category was picked
                if (item.getLabel().equalsIgnoreCase(AshaDashboardFragment.this.getString(R.string.enrolled))) {
                    bundle.putInt("tab_type", 0);
                } else if (item.getLabel().equalsIgnoreCase(AshaDashboardFragment.this.getString(R.string.cbac_completed))) {
                    bundle.putInt("tab_type", 1);
                } else if (item.getLabel().equalsIgnoreCase(AshaDashboardFragment.this.getString(R.string.cbac_above_four))) {
                    bundle.putInt("tab_type", 2);
                } else if (item.getLabel().equalsIgnoreCase(AshaDashboardFragment.this.getString(R.string.referred_by_early_detection))) {
                    bundle.putInt("tab_type", 3);
                }
                // Screen 61 is opened with the chosen category in the bundle.
                MainActivity.getInstance2().showScreen(61, bundle);
            }
        }
    }
}
