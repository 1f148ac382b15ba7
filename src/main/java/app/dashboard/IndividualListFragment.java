/*
 * Lists one group of CategoryItem records as person rows, serving as a single page of the
 * dashboard pager. newInstance keeps the given list in a field, onCreateView sets up the
 * RecyclerView, and onViewCreated fills it through populateAdapter. The click listener built there
 * opens a person's screen for a non-empty id, or asks for the CBAC profile when the detail id is
 * null.
 */
package app.dashboard;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.search.IndividualSearchAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.model.CategoryItem;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;

public class IndividualListFragment extends Fragment {


    private RecyclerView recyclerView;
    private List<CategoryItem> patientList;

    /**
     * The list is held as a reference in a field, not in the arguments; the bundle only carries
     * the list's size under tab_type.
     */
    public static IndividualListFragment newInstance(List<CategoryItem> patientList) {
        IndividualListFragment fragment = new IndividualListFragment();
        fragment.patientList = patientList;
        Bundle b = new Bundle();
        b.putInt("tab_type", patientList.size());
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle b
    ) {

        View root = inflater.inflate(
                R.layout.fragment_list,
                container,
                false
        );

        recyclerView = root.findViewById(
                R.id.individual_recycler_view
        );

        LinearLayoutManager llm =
                new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(llm);

        root.setBackgroundColor(
                Color.WHITE
        );

        return root;
    }

    @Override
    public void onViewCreated(
            View root,
            Bundle b
    ) {
        super.onViewCreated(root, b);
        // Runs after onCreateView has assigned recyclerView, which populateAdapter fills.
        populateAdapter();
        root.setBackgroundColor(R.color.white);
        Context context = getContext();
        // Throws if the fragment has no context; otherwise the white background is resolved from
        // resources through ContextCompat.
        Objects.requireNonNull(context);
        root.setBackgroundColor(
                ContextCompat.getColor(context, R.color.white)
        );
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        if (getArguments() != null) {
            getArguments().getInt("tab_type");
        }
    }

    private void populateAdapter() {

        // A null or empty list leaves the RecyclerView with no adapter.
        if (patientList != null && patientList.size() > 0) {

            List<IndividualSearchAdapter.Item> listData =
                    new ArrayList<>();

            for (int i = 0; i < patientList.size(); i++) {
                CategoryItem patient =
                        patientList.get(i);

                // Each record is wrapped in a PersonItem so the search adapter can render it as a
                // row.
                IndividualSearchAdapter.PersonItem personItem =
                        new IndividualSearchAdapter.PersonItem();

                personItem.setInfo(
                        patient
                );

                listData.add(
                        personItem
                );
            }

            if (listData.size() > 0) {
                RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
                        new IndividualSearchAdapter(
                                listData,
                                new IndividualSearchAdapter.ClickListener() {

                                    @Override
                                    public void onSearchSelected(String id) {

                                        // Only a non-empty id opens screen 55, with the id under
                                        // cphm_id and the ANM id from MainActivity under userName.
                                        if (id != null && id.length() > 0) {
                                            Bundle b = new Bundle();
                                            b.putString("cphm_id", id);
                                            b.putString("userName", MainActivity.getInstance2().getAnmId());
                                            MainActivity.getInstance2().showScreen(55, b);
                                        }
                                    }

                                    @Override
                                    public void onDetailSelected(String id) {

                                        // A null id has no detail to open, so the user is told to
                                        // complete the CBAC profile; a non-null id does nothing
                                        // here.
                                        if (id == null) {
                                            Toast.makeText(getActivity(), getString(R.string.please_complete_cbac_profile), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                },
                                getActivity()
                        );

                recyclerView.setAdapter(
                        adapter
                );

                adapter.notifyDataSetChanged();
            }

        } else {
            recyclerView.setAdapter(
                    null
            );
        }
    }
}
