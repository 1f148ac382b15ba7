/*
 * Shows one dashboard category as swipeable tabs, one tab per group of CategoryItem records, with
 * a row of removable filter chips and a badge counting the active filters. onCreate reads the
 * filter indexes, date range, tab type and tab position from the arguments and builds the chips.
 * onCreateView wires the views and calls loadTabData, which assigns liveData from one of four
 * ScreeningViewModel queries and shows a progress dialog. onViewCreated then observes that
 * liveData, and each delivery rebuilds the tab titles and pager in buildTabs and dismisses the
 * dialog. The filter button passes the current state to another screen, and removing a chip clears
 * that filter and rebuilds the SQL selection in applyFilters.
 */
package app.dashboard;

import app.util.SettingsDialogs;

import android.app.ProgressDialog;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import app.family.form.FilterSelectedAdapter;

import model.FilterChip;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.screening2.ScreeningViewModel;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;

import app.events.TelemetrySerializer;
import analytics.AnalyticsTracker;
import app.util2.ScreeningUtils;
import app.model.CategoryItem;
import pager.FamilyPagerAdapter;

/**
 * Implements OnFilterRemoveListener so the chip adapter created in onCreateView can report a
 * dismissed chip back through onFilterRemoved.
 */
public class DashboardTabsFragment
        extends Fragment
        implements FilterSelectedAdapter.OnFilterRemoveListener {

    /**
     * Number of active filters shown in filterBadgeView; it is counted once in onCreate and
     * recounted from zero on each applyFilters call.
     */
    private int filterCount = 0;

    /**
     * Assigned by loadTabData or applyFilters and observed in onViewCreated; onCreateView calls
     * loadTabData before onViewCreated runs, so the observer attaches to the query chosen there.
     */
    private LiveData<LinkedHashMap<String, List<CategoryItem>>> liveData;
    /**
     * Latest map delivered by liveData; each key becomes one tab and its list that tab's items, in
     * the map's insertion order.
     */
    private LinkedHashMap<String, List<CategoryItem>> groupedData;

    private LinearLayout searchLayout;
    private LinearLayout filterLayout;
    private LinearLayout filterActionLayout;

    private TextView filterBadgeView;

    private ViewPager2 viewPager;
    private TabLayout tabLayout;

    private ScreeningViewModel dashboardViewModel;

    /**
     * Selects the query: 0 enrolled by age, 1 CBAC completed, 2 CBAC above four, 3 cancer
     * screenings, as mapped in loadTabData and applyFilters.
     */
    private int tabType;

    /**
     * Each filter is an index into its option array (gender options, village names, unlocked user
     * ids); -1, also the default when the argument is absent, means the filter is off.
     */
    private int genderFilter = -1;
    private int villageFilter = -1;
    private int userFilter = -1;

    private List<FilterChip> filterChips;
    /**
     * Built in buildTabs and read by position in configureTab, so it holds one title per pager
     * page.
     */
    private ArrayList<String> tabTitles;

    /**
     * Page to show once the tabs are built or the filters reapplied; it comes from the
     * tab_position argument and is refreshed from the pager before a chip removal.
     */
    private int tabPosition;

    /**
     * Both dates must be non-null for the date-range filter to count; startDate arrives under the
     * start_end key.
     */
    private String startDate;
    private String endDate;
    /**
     * Created in loadTabData or applyFilters and cancelled in buildTabs when data arrives.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        // Arguments are optional; without them every filter stays at -1 or null, and tabType and
        // tabPosition stay 0.
        if (getArguments() != null) {

            // No default is given, so a missing tab_type reads as 0.
            tabType =
                    getArguments().getInt(
                            "tab_type"
                    );

            genderFilter =
                    getArguments().getInt(
                            "gender",
                            -1
                    );

            villageFilter =
                    getArguments().getInt(
                            "village",
                            -1
                    );

            userFilter =
                    getArguments().getInt(
                            "user",
                            -1
                    );

            startDate =
                    getArguments().getString(
                            "start_end"
                    );

            endDate =
                    getArguments().getString(
                            "end_date"
                    );

            tabPosition =
                    getArguments().getInt(
                            "tab_position",
                            0
                    );
        }


        // Builds one chip per active filter, in the order gender, village, user, date range, with
        // keys that onFilterRemoved matches to clear the right field.
        filterChips = new ArrayList<>();

        if (genderFilter >= 0) {

            filterCount++;

            FilterChip chip =
                    new FilterChip();

            chip.setKey(
                    "gender"
            );

            // The chip shows the localized label at position genderFilter in the gender_option
            // array, not the raw index.
            chip.setValue(
                    ScreeningUtils.getArrayItem(
                            MainActivity.getInstance2(),
                            R.array.gender_option,
                            genderFilter
                    )
            );

            filterChips.add(
                    chip
            );
        }

        if (villageFilter >= 0) {
            filterCount++;

            FilterChip chip =
                    new FilterChip();

            chip.setKey(
                    "village"
            );

            // Indexes the village names directly, so villageFilter has to lie within that array's
            // bounds.
            chip.setValue(
                    MainActivity.getInstance2().getVillageNames()[villageFilter]
            );

            filterChips.add(
                    chip
            );
        }

        if (userFilter >= 0) {
            filterCount++;

            FilterChip chip =
                    new FilterChip();

            chip.setKey(
                    "user"
            );

            // The user chip shows the entry at userFilter in the unlocked user ids, the same value
            // applyFilters later uses in its clause.
            chip.setValue(
                    ScreeningUtils.getUnlockedUserIds()[userFilter]
            );

            filterChips.add(
                    chip
            );
        }

        // The range counts only when both ends are set; a lone start or end date adds no chip here
        // and no clause in applyFilters.
        if (startDate != null &&
                endDate != null) {
            filterCount++;

            FilterChip chip =
                    new FilterChip();

            chip.setKey(
                    "date_range"
            );

            // Shows the two stored date strings joined by " to ".
            chip.setValue(
                    startDate
                            + " to "
                            + endDate
            );

            filterChips.add(
                    chip
            );
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle b
    ) {

        // The view model is scoped to this fragment through ViewModelProviders.of(this).
        dashboardViewModel =
                ViewModelProviders.of(this)
                        .get(
                                ScreeningViewModel.class
                        );


        View root =
                inflater.inflate(
                        R.layout.dashboard_tab_list,
                        container,
                        false
                );

        searchLayout =
                root.findViewById(
                        R.id.search_layout
                );

        filterLayout =
                root.findViewById(
                        R.id.filter_layout
                );

        filterActionLayout =
                root.findViewById(
                        R.id.filter_action_buttons
                );

        viewPager =
                root.findViewById(
                        R.id.view_pager
                );

        tabLayout =
                root.findViewById(
                        R.id.tabs
                );

        RecyclerView recyclerView =
                root.findViewById(
                        R.id.filter_selected_rv
                );

        // Horizontal orientation keeps the selected filter chips in a single scrolling row.
        LinearLayoutManager llm =
                new LinearLayoutManager(
                        MainActivity.getInstance2()
                );

        llm.setOrientation(
                RecyclerView.HORIZONTAL
        );

        recyclerView.setLayoutManager(
                llm
        );

        // The adapter shares the filterChips list built in onCreate and calls back onFilterRemoved
        // when a chip is dismissed.
        FilterSelectedAdapter adapter =
                new FilterSelectedAdapter(
                        getActivity(),
                        filterChips,
                        DashboardTabsFragment.this
                );

        recyclerView.setAdapter(
                adapter
        );


        Button filterButton =
                root.findViewById(
                        R.id.filter_button
                );

        filterButton.setOnClickListener(
                (View v) ->
                        onFilterButtonClick(v)
        );

        filterBadgeView =
                root.findViewById(
                        R.id.badge_notification_filter
                );

        // Shows the count from onCreate; applyFilters overwrites it with its own recount when the
        // filtered path runs.
        filterBadgeView.setText(
                String.valueOf(
                        filterCount
                )
        );

        // Same conditions as the chip checks in onCreate, so the filtered query runs exactly when
        // at least one chip exists.
        if (genderFilter >= 0 ||
                villageFilter >= 0 ||
                userFilter >= 0 ||
                (startDate != null && endDate != null)) {
            loadTabData(
                    true
            );
        } else {
            loadTabData(
                    false
            );
        }

        return root;
    }

    @Override
    public void onViewCreated(
            View root,
            Bundle b
    ) {

        super.onViewCreated(
                root,
                b
        );

        // Observing with the view lifecycle owner ties deliveries to the view's life, and each new
        // value rebuilds the tabs.
        liveData
                .observe(
                        getViewLifecycleOwner(),
                        (LinkedHashMap<String, List<CategoryItem>> data) ->
                                onDataLoaded(
                                        data
                                )
                );
    }

    private void onDataLoaded(
            LinkedHashMap<String, List<CategoryItem>> data
    ) {
        // Keeps the map so buildTabs and the pager adapter work from the latest delivery.
        groupedData = data;
        buildTabs();
    }

    // ******************** BUILD TABS ********************

    private void buildTabs() {

        // Titles are rebuilt from scratch on every delivery; a group keyed A with three items
        // becomes "A\n(3)", with the count on a second line.
        tabTitles = new ArrayList<>();

        for (Map.Entry<String, List<CategoryItem>> entry :
                groupedData.entrySet()) {

            String key =
                    entry.getKey();

            List<CategoryItem> list =
                    entry.getValue();

            tabTitles.add(
                    key +
                            "\n(" +
                            list.size() +
                            ")"
            );
        }

        // Dismisses the dialog shown by loadTabData or applyFilters, so one of them has to have
        // created it before data arrives.
        progressDialog.cancel();

        // A new pager adapter over groupedData replaces any previous one, so the pages follow the
        // latest grouping.
        FamilyPagerAdapter adapter =
                new FamilyPagerAdapter(
                        DashboardTabsFragment.this,
                        groupedData
                );

        viewPager.setAdapter(
                adapter
        );

        adapter.notifyDataSetChanged();

        // The mediator links the tabs to the pages and calls configureTab for each position to set
        // its text.
        new TabLayoutMediator(
                tabLayout,
                viewPager,
                (TabLayout.Tab tab, int position) ->
                        configureTab(
                                tab,
                                position
                        )
        ).attach();
    }

    // ******************** CONFIG TAB ********************

    private void configureTab(
            TabLayout.Tab tab,
            int position
    ) {

        // Skips the setup if the mediator runs before buildTabs has filled the titles.
        if (tabTitles != null) {

            tab.setText(
                    tabTitles.get(
                            position
                    )
            );

            // Runs for each tab, moving the pager back to the saved tabPosition, such as the page
            // that was open before the filter screen or a chip removal.
            viewPager.setCurrentItem(
                    tabPosition,
                    true
            );
        }
    }

    private void onFilterButtonClick(View v) {

        // Packs the current filter state under the same keys onCreate reads.
        Bundle b = new Bundle();

        b.putInt(
                "gender",
                genderFilter
        );

        b.putInt(
                "village",
                villageFilter
        );

        b.putInt(
                "user",
                userFilter
        );

        // Dates are converted before going to the filter screen, which returns them under these
        // same keys; an unset date stays null (ScreeningUtils.convertDateFormat takes no null).
        b.putString(
                "start_end",
                startDate == null ? null : ScreeningUtils.convertDateFormat(
                        startDate
                )
        );

        b.putString(
                "end_date",
                endDate == null ? null : ScreeningUtils.convertDateFormat(
                        endDate
                )
        );

        b.putInt(
                "tab_type",
                tabType
        );

        // Sends the page currently on screen rather than the saved tabPosition, so the current tab
        // is what gets carried forward.
        b.putInt(
                "tab_position",
                viewPager.getCurrentItem()
        );

        // Opens screen 64 through MainActivity with the filter bundle.
        MainActivity
                .getInstance2()
                .showScreen(
                        64,
                        b
                );
    }

    /**
     * isFilterApplied must not be null, because the if statement unboxes it.
     */
    public void loadTabData(
            Boolean isFilterApplied
    ) {

        // With filters active, applyFilters picks the query and shows the dialog; otherwise each
        // query runs with a null selection.
        if (isFilterApplied) {
            applyFilters();
        } else {

            // Each tab type sets its view-model query, a fixed or scrollable tab mode, the key
            // passed to SettingsDialogs.setSelectedKey and the screen name logged.
            if (tabType == 0) {

                liveData =
                        dashboardViewModel
                                .getEnrolledByAge(
                                        null
                                );

                // Fixed tab mode for tab types 0 and 3, scrollable for 1 and 2.
                tabLayout.setTabMode(
                        TabLayout.MODE_FIXED
                );


                SettingsDialogs
                        .setSelectedKey(
                                getString(
                                        R.string.enrolled
                                )
                        );

                logScreenEvent(
                        "Dashboard",
                        "Enrolled"
                );

            } else if (tabType == 1) {

                liveData =
                        dashboardViewModel
                                .getCbacCompleted(
                                        null
                                );

                tabLayout.setTabMode(
                        TabLayout.MODE_SCROLLABLE
                );


                SettingsDialogs
                        .setSelectedKey(
                                getString(
                                        R.string.cbac_completed
                                )
                        );

                logScreenEvent(
                        "Dashboard",
                        "CBAC Completed"
                );

            } else if (tabType == 2) {

                liveData =
                        dashboardViewModel
                                .getCbacAboveFour(
                                        null
                                );

                tabLayout.setTabMode(
                        TabLayout.MODE_SCROLLABLE
                );


                SettingsDialogs
                        .setSelectedKey(
                                getString(
                                        R.string.cbac_above_four
                                )
                        );

                logScreenEvent(
                        "Dashboard",
                        "CBAC Above 4"
                );

            } else if (tabType == 3) {

                liveData =
                        dashboardViewModel
                                .getCancerScreenings(
                                        null
                                );

                tabLayout.setTabMode(
                        TabLayout.MODE_FIXED
                );


                SettingsDialogs
                        .setSelectedKey(
                                getString(
                                        R.string.referred_by_early_detection
                                )
                        );

                logScreenEvent(
                        "Dashboard",
                        "Referred By Early Detection"
                );
            }

            // Stays on screen until buildTabs cancels it after the first delivery.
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

            progressDialog.show();
        }
    }

    // ******************** FILTER ********************

    private void applyFilters() {
        // Recounts from zero so the badge matches the filters still set after a removal.
        filterCount = 0;
        // Each clause begins with " AND ", so the selection is a run of extra conditions; when
        // every filter is off it stays empty rather than null.
        String selection = "";

        if (genderFilter >= 0) {
            filterCount++;

            String gender =
                    ScreeningUtils.getArrayItem(
                            MainActivity.getInstance2(),
                            R.array.gender_option,
                            genderFilter
                    );

            // The localized label is compared with the male, female and other strings to pick the
            // gender_id code; a label matching none of them adds no clause but is still counted.
            if (gender.equalsIgnoreCase(
                    getString(
                            R.string.gender_male
                    )
            )) {

                selection +=
                        " AND i.gender_id = 'M'";

            } else if (gender.equalsIgnoreCase(
                    getString(
                            R.string.gender_female
                    )
            )) {

                selection +=
                        " AND i.gender_id = 'F'";

            } else if (gender.equalsIgnoreCase(
                    getString(
                            R.string.gender_other
                    )
            )) {

                selection +=
                        " AND i.gender_id = 'O'";
            }
        }

        if (villageFilter >= 0) {
            filterCount++;
            // The index is turned into a village name and the name is looked up again to get the
            // village id, which is appended as a bare number.
            String villageName = MainActivity.getInstance2().getVillageNames()[villageFilter];
            selection +=
                    " AND f.village_id = "
                            + MainActivity.getInstance2().findVillageByName(villageName).getId();
        }

        if (userFilter >= 0) {
            filterCount++;

            String selectedUser =
                    ScreeningUtils.getUnlockedUserIds()[userFilter];

            // The user and the dates go in as string literals, so they pass through
            // DatabaseUtils.sqlEscapeString, which wraps them in quotes and doubles any embedded
            // quote.
            selection +=
                    " AND i.created_user = "
                            + DatabaseUtils.sqlEscapeString(selectedUser);
        }

        if (startDate != null &&
                endDate != null) {
            filterCount++;

            // BETWEEN is inclusive, so rows whose DATE() of created_time equals either end date
            // are matched too.
            selection +=
                    " AND DATE(i.created_time) between "
                            + DatabaseUtils.sqlEscapeString(startDate)
                            + " AND "
                            + DatabaseUtils.sqlEscapeString(endDate);
        }


        // Maps tabType to the query, the selected key and the logged screen the same way
        // loadTabData does, but passes the built selection and leaves the tab mode unchanged.
        if (tabType == 0) {

            liveData =
                    dashboardViewModel
                            .getEnrolledByAge(selection);

            SettingsDialogs
                    .setSelectedKey(
                            getString(
                                    R.string.enrolled
                            )
                    );


            logScreenEvent(
                    "Dashboard",
                    "Enrolled"
            );

        } else if (tabType == 1) {

            liveData =
                    dashboardViewModel
                            .getCbacCompleted(selection);

            SettingsDialogs
                    .setSelectedKey(
                            getString(
                                    R.string.cbac_completed
                            )
                    );

            logScreenEvent(
                    "Dashboard",
                    "CBAC Completed"
            );

        } else if (tabType == 2) {

            liveData =
                    dashboardViewModel
                            .getCbacAboveFour(selection);

            SettingsDialogs
                    .setSelectedKey(
                            getString(
                                    R.string.cbac_above_four
                            )
                    );

            logScreenEvent(
                    "Dashboard",
                    "CBAC Above 4"
            );

        } else if (tabType == 3) {

            liveData =
                    dashboardViewModel
                            .getCancerScreenings(selection);

            SettingsDialogs
                    .setSelectedKey(
                            getString(
                                    R.string.referred_by_early_detection
                            )
                    );

        }


        // The badge now shows the recount; for example, with gender and a date range set it reads
        // 2.
        filterBadgeView.setText(
                String.valueOf(
                        filterCount
                )
        );

        // A new dialog is shown for the filtered load and cancelled later in buildTabs.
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

        progressDialog.show();

        // Moves to the saved page; onFilterRemoved updates tabPosition first, so a removal keeps
        // the current tab on screen.
        viewPager.setCurrentItem(
                tabPosition,
                true
        );
    }

    // ******************** FILTER REMOVE ********************

    @Override
    public void onFilterRemoved(
            FilterSelectedAdapter adapter,
            FilterChip filter
    ) {

        // The chip keys match those set in onCreate, and the matching field goes back to its off
        // state of -1 or null.
        if (filter.getKey().equalsIgnoreCase(
                "gender"
        )) {
            genderFilter = -1;
        }

        if (filter.getKey().equalsIgnoreCase(
                "village"
        )) {
            villageFilter = -1;
        }

        if (filter.getKey().equalsIgnoreCase(
                "user"
        )) {
            userFilter = -1;
        }

        if (filter.getKey().equalsIgnoreCase(
                "date_range"
        )) {

            startDate = null;
            endDate = null;
        }

        // Saved before applyFilters, because applyFilters moves the pager to tabPosition.
        tabPosition =
                viewPager.getCurrentItem();

        // Filter state is recomputed before the chip leaves the adapter, so the badge and the
        // selection reflect the removal.
        applyFilters();

        adapter.removeItem(
                filter
        );
    }


    /**
     * Builds one telemetry JSON from the screen and name plus the fixed strings "Screen Shown" and
     * "ASHA", and passes it to the shared AnalyticsTracker.
     */
    private void logScreenEvent(String screen, String name) {
        AnalyticsTracker.tracker.track(
                TelemetrySerializer.buildTelemetryJson(
                        screen, name, "Screen Shown", "ASHA"
                )
        );
    }
}
