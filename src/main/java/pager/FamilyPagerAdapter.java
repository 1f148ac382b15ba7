/*
 * Copies the map's values once, in its iteration order, into a list indexed by page; the keys are
 * not kept, and later changes to the map are not seen.
 */
package pager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.dashboard.IndividualListFragment;
import app.model.CategoryItem;

/**
 * One page per entry of the grouped map, in the map's order; each page lists that group's people.
 */
public class FamilyPagerAdapter extends FragmentStateAdapter {

    private final List<List<CategoryItem>> groups;

    public FamilyPagerAdapter(@NonNull Fragment fragment, LinkedHashMap<String, List<CategoryItem>> groupedData) {
        super(fragment);
        groups = new ArrayList<>(groupedData.values());
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // position runs from 0 to getItemCount() - 1, so page 0 shows the first group.
        return IndividualListFragment.newInstance(groups.get(position));
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }
}
