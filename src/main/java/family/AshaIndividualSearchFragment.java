/*
 * Searches people for the text passed as SEARCH_CRITERION and lists them in a RecyclerView.
 * onViewCreated trims the criterion, sets the heading through SettingsDialogs, and runs findPeople
 * on the calling thread against MainActivity's database helper. It then shows the empty view when
 * there are no hits. findPeople first collects matching ids with raw SQL, then loads each person
 * and their first type-1 photo through the ORM DAOs into CategoryItem rows. A tapped row passes
 * its cphm_id to screen 55, and detail taps are ignored.
 */
package family;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.CategoryItem;
import app.search.IndividualSearchAdapter;
import app.util.SettingsDialogs;
import app.util2.DatePickerHelper;
import logging.ErrorLogger;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.photograph;

/**
 * Screen 52, the ASHA's search from the action bar: the enrolled people whose name starts with
 * SEARCH_CRITERION, or whose mobile number or an ID number is it, listed as on the family landing
 * screen (photo, age, gender, CBAC score); a row opens the individual landing screen (55).
 */
public class AshaIndividualSearchFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.asha_individual_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Missing arguments or a missing key become "", which findPeople answers with an empty
        // list, so the empty view shows.
        String criterion = getArguments() == null ? null : getArguments().getString("SEARCH_CRITERION");
        if (criterion == null) {
            criterion = "";
        }
        // Trimming makes " 98765 " search the same as "98765", including the exact mobile and ID
        // comparisons.
        criterion = criterion.trim();
        SettingsDialogs.setSelectedKey(getString(R.string.search_results_for) + " \"" + criterion + "\"");

        List<IndividualSearchAdapter.Item> items = findPeople(MainActivity.getInstance2().getDatabaseHelper(), criterion);
        RecyclerView list = view.findViewById(R.id.search_result_list);
        TextView emptyView = view.findViewById(R.id.search_result_empty);
        // The empty view is shown only when no rows matched; otherwise it is hidden and the list
        // takes the space.
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(new IndividualSearchAdapter(items, new IndividualSearchAdapter.ClickListener() {
            @Override
            public void onSearchSelected(String cphmId) {
                Bundle bundle = new Bundle();
                bundle.putString("cphm_id", cphmId);
                MainActivity.getInstance2().showScreen(55, bundle);
            }

            @Override
            public void onDetailSelected(String visit) {
            }
        }, getActivity()));
    }

    /** The matching active people, by name; an empty criterion matches nobody. */
    static List<IndividualSearchAdapter.Item> findPeople(DatabaseHelper helper, String criterion) {
        List<IndividualSearchAdapter.Item> items = new ArrayList<>();
        if (criterion.isEmpty()) {
            return items;
        }
        List<String> ids = new ArrayList<>();
        // The LEFT JOIN keeps people who have no id_mgmt row. DISTINCT collapses the repeats
        // produced by a person with several ID rows. The name is a prefix match, so "Ra" finds
        // "Ravi", while mobile number and ID number must match exactly. An ind_state of 0 or NULL
        // counts as active, and results are ordered by name.
        Cursor cursor = helper.getWritableDb().rawQuery("SELECT DISTINCT i.id FROM individual i"
                + " LEFT JOIN id_mgmt im ON im.individual_id = i.id"
                + " WHERE (i.ind_state = 0 OR i.ind_state IS NULL)"
                + " AND (i.name LIKE ? || '%' OR i.mobile_number = ? OR im.id_no = ?) ORDER BY i.name",
                new String[]{criterion, criterion, criterion});
        // The cursor is closed in finally even if reading a row throws.
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        try {
            for (String id : ids) {
                // The id came from the individual table itself, so this lookup finds a row.
                individual person = helper.getIndividualDao().queryForEq("id", id).get(0);
                CategoryItem row = new CategoryItem();
                row.setIndividualId(person.getId());
                row.setName(person.getName());
                row.setAge(DatePickerHelper.getAgeYears(person.getDateOfBirth()));
                row.setGender(person.getGenderId());
                row.setMobileNumber(person.getMobileNumber());
                // Every hit comes from the individual table, so each row is marked enrolled.
                row.setEnrolled(true);
                // Only type-1 photos are considered and the first is used; a person without one
                // keeps no photo.
                List<photograph> photos = helper.getPhotographDao().queryBuilder()
                        .where().eq("individual_id", id).and().eq("type", 1).query();
                if (!photos.isEmpty()) {
                    row.setPhoto(photos.get(0).getPhoto());
                }
                IndividualSearchAdapter.PersonItem item = new IndividualSearchAdapter.PersonItem();
                item.setInfo(row);
                items.add(item);
            }
        } catch (SQLException e) {
            // An SQLException stops the loop. It is logged, and the rows built before it are still
            // returned.
            new ErrorLogger("ASHA search", e);
        }
        return items;
    }
}
