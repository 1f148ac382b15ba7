/*
 * Filter screen for the dashboard and the work plan: it shows gender, village and user lists, each
 * keeping one chosen position, plus either two date fields or a work-plan range spinner. onCreate
 * loads the earlier filter from the fragment arguments into fields, and onCreateView builds the
 * lists with the stored positions marked as selected. While the screen is open, FilterAdapter
 * callbacks, the date pickers and the spinner update those fields. Apply checks the date range and
 * packs the fields into a Bundle under the keys onCreate reads, then asks MainActivity to show
 * another screen. Reset clears every choice.
 */
package app.family.form;

import app.util.SettingsDialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util2.DatePickerHelper;
import app.util2.ScreeningUtils;

import model.FilterOption;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;

import logging.ErrorLogger;

import app.workplan3.WorkPlanFragment2;

public class DashboardFilterFragment extends Fragment implements FilterAdapter.FilterListener {
    /**
     * Bound in onCreateView; a tap on the right-hand icon of either field opens a date picker.
     */
    private EditText endDateView;
    private EditText startDateView;

    /**
     * Current range as strings, filled from the arguments, the picker callbacks, the spinner or
     * the typed text of the views, and set to null by Reset outside the work-plan view.
     */
    private String startDate;
    private String endDate;

    /**
     * Chosen row index in each list; Reset sets -1, which matches no row so nothing shows
     * selected.
     */
    private int gender;
    private int village;
    private int user;
    /**
     * Read from the arguments; when it equals VIEW_TYPE_WORKPLAN the screen shows the spinner
     * instead of date fields, and Apply calls showScreen with 63.
     */
    private String dateRangeViewType = null;
    /**
     * Spinner position of the work-plan range, restored from the arguments and sent back on Apply.
     */
    private int dateRangeType;
    private int tabType;
    private int tabPosition;
    private String rangeValue;

    /**
     * Both blank (null or empty) means no date filter and passes; exactly one blank fails.
     * Otherwise both are parsed as yyyy-MM-dd and pass when the start is on or before the end:
     * equal dates pass, and an end one day before the start fails. Text that does not match the
     * pattern throws ParseException to the caller.
     */
    private Boolean isDateRangeValid(String startDate, String endDate) throws ParseException {
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        if (TextUtils.isEmpty(startDate) && TextUtils.isEmpty(endDate)) {
            return Boolean.TRUE;
        } else if (TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate) || !TextUtils.isEmpty(startDate) && TextUtils.isEmpty(endDate)) {
            return Boolean.FALSE;
        } else {
            Date d1 = sdformat.parse(startDate);
            Date d2 = sdformat.parse(endDate);

            return d1.before(d2) || d1.equals(d2);
        }
    }

    /**
     * Dates already held in the fields take priority, and both are converted to the API form. Only
     * when both are blank is the text typed in the two views used, and each view is read only if
     * it has text.
     */
    private void onApplyClicked(View v) {
        if ((!TextUtils.isEmpty(startDate) || !TextUtils.isEmpty(endDate)) && (startDate != null || endDate != null)) {
            startDate = DatePickerHelper.convertDateToApi(startDate);
            endDate = DatePickerHelper.convertDateToApi(endDate);
        } else {
            if (!startDateView.getText().toString().isEmpty()) {
                startDate = DatePickerHelper.convertDateToApi(startDateView.getText().toString());
            }
            if (!endDateView.getText().toString().isEmpty()) {
                endDate = DatePickerHelper.convertDateToApi(endDateView.getText().toString());
            }
        }

        // Stays false if parsing throws, so a malformed date falls through to the message branch
        // instead of navigating.
        boolean isDateValid = false;
        try {
            isDateValid = isDateRangeValid(startDate, endDate);
        } catch (ParseException pe) {
            new ErrorLogger("Date Parse Filter State/End Data", pe);
        }

        // Keys match those read in onCreate, including start_end for the start date.
        Bundle b = new Bundle();
        b.putInt("gender", this.gender);
        b.putInt("village", this.village);
        b.putInt("user", this.user);
        b.putInt("tab_position", this.tabPosition);
        b.putString("start_end", this.startDate);
        b.putString("end_date", this.endDate);

        // The work-plan view navigates whatever isDateValid says, carrying its range value and
        // spinner position. Its dates come from the spinner listener.
        if (dateRangeViewType != null && dateRangeViewType.equalsIgnoreCase(WorkPlanFragment2.VIEW_TYPE_WORKPLAN)) {
            b.putString(WorkPlanFragment2.KEY_WORK_PLAN_TYPE, rangeValue);
            b.putString(WorkPlanFragment2.KEY_WORK_PLAN_TYPE, rangeValue);
            b.putInt("date_range_type", dateRangeType);
            MainActivity.getInstance2().showScreen(63, b);

        } else if (isDateValid) {
            b.putInt("tab_type", tabType);
            MainActivity.getInstance2().showScreen(61, b);


        } else {
            // Only null checks pick the message. A start with a null end asks for the end date,
            // and the reverse asks for the start date. Every other failure, such as a start after
            // the end or a parse error with both set, gets the order message.
            if (startDate != null && endDate == null) {
                Toast.makeText(getActivity(), getString(R.string.please_select_the_end_date), Toast.LENGTH_SHORT).show();
            } else if (startDate == null && endDate != null) {
                Toast.makeText(getActivity(), getString(R.string.please_select_the_start_date), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.start_date_cannot_be_greater_than_end_date), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Rebuilds each list in place with every option unselected, reusing the same list objects
     * given to the adapters in onCreateView, and notifies each adapter. The position fields go to
     * -1 so a later Apply sends no selection.
     */
    private void onResetClicked(ArrayList<FilterOption> genderItems, ArrayList<FilterOption> villageItems, ArrayList<FilterOption> userItems, List<String> genderArray, FilterAdapter genderAdapter, String[] villageArray, FilterAdapter villageAdapter, String[] userArray, FilterAdapter userAdapter, View v) {
        genderItems.clear();
        villageItems.clear();
        userItems.clear();

        village = -1;
        gender = -1;
        user = -1;

        for (int i = 0; i < genderArray.size(); i++) {
            FilterOption filterOption = new FilterOption();
            filterOption.setName(genderArray.get(i));
            filterOption.setSelected(false);
            genderItems.add(filterOption);
            genderAdapter.notifyDataSetChanged();
        }
        for (int i = 0; i < villageArray.length; i++) {
            FilterOption filterOption = new FilterOption();
            filterOption.setName(villageArray[i]);
            filterOption.setSelected(false);
            villageItems.add(filterOption);
            villageAdapter.notifyDataSetChanged();
        }
        for (int i = 0; i < userArray.length; i++) {
            FilterOption filterOption = new FilterOption();
            filterOption.setName(userArray[i]);
            filterOption.setSelected(false);
            userItems.add(filterOption);
            userAdapter.notifyDataSetChanged();
        }
        // workPlanSpinner is only assigned in the work-plan view, so it also serves as the mode
        // check. There the spinner goes back to position 6, and its listener reloads startDate and
        // endDate when the position changes. Otherwise the date text and both fields are cleared.
        if (workPlanSpinner != null) {
            workPlanSpinner.setSelection(6);
        } else {
            startDateView.getText().clear();
            endDateView.getText().clear();
            startDate = null;
            endDate = null;
        }
    }

    /**
     * Reacts only when the finger lifts over the right compound drawable. Index 2 of
     * getCompoundDrawables is the right drawable, so the hit zone is its width measured back from
     * the view's right edge. The listener is registered before the picker opens, so the chosen
     * date reaches setStartDate. Returning false leaves the event to the EditText's own handling.
     */
    private boolean onStartDateTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // touch landed on the right-hand drawable
            if (event.getRawX() >= (startDateView.getRight() - startDateView.getCompoundDrawables()[2].getBounds().width())) {
                DatePickerHelper.setDateListener(this::setStartDate);
                DatePickerHelper.showDatePickerLastYears(MainActivity.getInstance2(), startDateView, ScreeningUtils.parseDate(startDate), 1);
            }
        }
        return false;
    }

    /**
     * Same hit test as the start field, but it uses the picker variant with a minimum and sends
     * the result to setEndDate.
     */
    private boolean onEndDateTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // touch landed on the right-hand drawable
            if (event.getRawX() >= (endDateView.getRight() - endDateView.getCompoundDrawables()[2].getBounds().width())) {
                DatePickerHelper.setDateListener(this::setEndDate);
                DatePickerHelper.showDatePickerWithMin(MainActivity.getInstance2(), endDateView, ScreeningUtils.parseDate(endDate));
            }
        }
        return false;
    }

    /**
     * Null unless onCreateView built the work-plan view.
     */
    Spinner workPlanSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewGroup = inflater.inflate(R.layout.fragment_dashboard_filters, container, false);
        RecyclerView.LayoutManager filterManager;

        // gender
        RecyclerView genderFilterView = (RecyclerView) viewGroup.findViewById(R.id.gender_list_horizontal);
        filterManager = new LinearLayoutManager(MainActivity.getInstance2());
        ((LinearLayoutManager) filterManager).setOrientation(RecyclerView.HORIZONTAL);
        genderFilterView.setLayoutManager(filterManager);
        // Each list is built the same way: one FilterOption per name, with only the row whose
        // index equals the stored position selected. The adapter reports taps to onFilterChanged
        // together with its type key.
        List<String> genderArray = Arrays.asList(getResources().getStringArray(R.array.gender_option));

        ArrayList<FilterOption> genderItems = new ArrayList();
        for (int i = 0; i < genderArray.size(); i++) {
            if (i == gender) {
                FilterOption filterOption = new FilterOption();
                filterOption.setName(genderArray.get(i));
                filterOption.setSelected(true);
                genderItems.add(filterOption);
            } else {
                FilterOption filterOption = new FilterOption();
                filterOption.setName(genderArray.get(i));
                filterOption.setSelected(false);
                genderItems.add(filterOption);
            }
        }
        FilterAdapter genderAdapter = new FilterAdapter(getActivity(), genderItems, "gender", this::onFilterChanged);
        genderFilterView.setAdapter(genderAdapter);

        // village
        RecyclerView villageFilterView = (RecyclerView) viewGroup.findViewById(R.id.village_list_horizontal);
        filterManager = new LinearLayoutManager(MainActivity.getInstance2());
        ((LinearLayoutManager) filterManager).setOrientation(RecyclerView.HORIZONTAL);
        villageFilterView.setLayoutManager(filterManager);
        String[] villageArray = MainActivity.getInstance2().getVillageNames();

        ArrayList<FilterOption> villageItems = new ArrayList();
        for (int i = 0; i < villageArray.length; i++) {
            if (i == village) {
                FilterOption filterOption = new FilterOption();
                filterOption.setName(villageArray[i]);
                filterOption.setSelected(true);
                villageItems.add(filterOption);
            } else {
                FilterOption filterOption = new FilterOption();
                filterOption.setName(villageArray[i]);
                filterOption.setSelected(false);
                villageItems.add(filterOption);
            }
        }
        FilterAdapter villageAdapter = new FilterAdapter(getActivity(), villageItems, "village", this::onFilterChanged);
        villageFilterView.setAdapter(villageAdapter);

        // user
        RecyclerView userFilterView = (RecyclerView) viewGroup.findViewById(R.id.user_list_horizontal);
        filterManager = new LinearLayoutManager(MainActivity.getInstance2());
        ((LinearLayoutManager) filterManager).setOrientation(RecyclerView.HORIZONTAL);
        userFilterView.setLayoutManager(filterManager);
        // Every unlocked id gets the same self-label prefix in parentheses; a stored user of 1
        // selects the second id.
        String[] userArray = ScreeningUtils.getUnlockedUserIds();

        ArrayList<FilterOption> userItems = new ArrayList();
        for (int i = 0; i < userArray.length; i++) {
            if (i == user) {
                FilterOption filterOption = new FilterOption();
                filterOption.setName("(" + getResources().getString(R.string.user_type_self) + ") " + userArray[i]);
                filterOption.setSelected(true);
                userItems.add(filterOption);
            } else {
                FilterOption filterOption = new FilterOption();
                filterOption.setName("(" + getResources().getString(R.string.user_type_self) + ") " + userArray[i]);
                filterOption.setSelected(false);
                userItems.add(filterOption);
            }
        }
        FilterAdapter userAdapter = new FilterAdapter(getActivity(), userItems, "user", this::onFilterChanged);
        userFilterView.setAdapter(userAdapter);

        Button applyButton = (Button) viewGroup.findViewById(R.id.apply_button);
        applyButton.setOnClickListener(this::onApplyClicked);

        Button resetButton = (Button) viewGroup.findViewById(R.id.reset_button);
        // The lambda captures the local lists, arrays and adapters, so Reset can rebuild them
        // without keeping them in fields.
        resetButton.setOnClickListener(v -> onResetClicked(genderItems, villageItems, userItems, genderArray, genderAdapter, villageArray, villageAdapter, userArray, userAdapter, v));

        LinearLayout startDateLayout = (LinearLayout) viewGroup.findViewById(R.id.dashboard_start_date_view);
        LinearLayout endDateLayout = (LinearLayout) viewGroup.findViewById(R.id.dashboard_end_date_view);
        LinearLayout workPlanLayout = (LinearLayout) viewGroup.findViewById(R.id.workplan_filter);
        LinearLayout userLayout = (LinearLayout) viewGroup.findViewById(R.id.user_filter);
        TextView dateRangeView = (TextView) viewGroup.findViewById(R.id.tv__date_range);
        // The work-plan view hides the date heading, both date fields and the user list and shows
        // the spinner. The key given to SettingsDialogs also follows the mode.
        if (dateRangeViewType != null && dateRangeViewType.equalsIgnoreCase(WorkPlanFragment2.VIEW_TYPE_WORKPLAN)) {
            dateRangeView.setVisibility(View.GONE);
            startDateLayout.setVisibility(View.GONE);
            endDateLayout.setVisibility(View.GONE);
            workPlanLayout.setVisibility(View.VISIBLE);
            userLayout.setVisibility(View.GONE);
            SettingsDialogs.setSelectedKey(getString(R.string.workplan));
            workPlanSpinner = viewGroup.findViewById(R.id.work_plan_task_filter_value);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.work_plan_task_filter_item,
                    R.layout.spinner_textview);
            workPlanSpinner.setAdapter(adapter);
            // Restores the stored range position. On each selection the listener stores the new
            // position and takes start_date and end_date from the range map DatePickerHelper
            // returns.
            workPlanSpinner.setSelection(dateRangeType);
            workPlanSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id1) {
                    dateRangeType = position;
                    HashMap<String, String> dateRanges = (HashMap) DatePickerHelper.getDateRangeParams(dateRangeType);
                    startDate = dateRanges.get("start_date");
                    endDate = dateRanges.get("end_date");
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    throw new UnsupportedOperationException("work plan date range not selected");
                }
            });
        } else {
            SettingsDialogs.setSelectedKey(getString(R.string.dashboard_title));
        }

        // The date fields are wired in both modes and show any start and end carried in from the
        // arguments.
        startDateView = (EditText) viewGroup.findViewById(R.id.start_date_value);
        startDateView.setOnTouchListener(this::onStartDateTouch);
        endDateView = (EditText) viewGroup.findViewById(R.id.end_date_value);
        endDateView.setOnTouchListener(this::onEndDateTouch);
        if (startDate != null) {
            startDateView.setText(startDate);
        }

        if (endDate != null) {
            endDateView.setText(endDate);
        }
        return viewGroup;
    }

    @Override
    public void onFilterChanged(String filterType, int position) {
        if (filterType.equalsIgnoreCase("gender")) {
            this.gender = position;
        } else if (filterType.equalsIgnoreCase("village")) {
            this.village = position;
        } else if (filterType.equalsIgnoreCase("user")) {
            this.user = position;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.tabType = getArguments().getInt("tab_type");
            rangeValue = getArguments().getString(WorkPlanFragment2.KEY_WORK_PLAN_TYPE);
            this.gender = getArguments().getInt("gender");
            this.village = getArguments().getInt("village");
            this.user = getArguments().getInt("user");
            this.startDate = getArguments().getString("start_end");
            this.endDate = getArguments().getString("end_date");
            dateRangeViewType = getArguments().getString("date_range_view_type_workplan");
            dateRangeType = getArguments().getInt("date_range_type");
            tabPosition = getArguments().getInt("tab_position");
            MainActivity.getInstance2().setPendingBundle2(getArguments());

        }
    }

    /**
     * Picker callback: stores the date as the string formatApiDate produces, which Apply reads
     * again.
     */
    private void setStartDate(Date date) {
        startDate = DatePickerHelper.formatApiDate(date);
    }

    private void setEndDate(Date date) {
        endDate = DatePickerHelper.formatApiDate(date);
    }
}
