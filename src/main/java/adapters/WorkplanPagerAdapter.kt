package adapters

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import app.workplan3.WorkPlanFragment

import model.WorkplanItem

import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * Page adapter with one WorkPlanFragment per entry of tabMap. Pages follow the map's insertion
 * order.
 */
class WorkplanPagerAdapter(
    fragment: Fragment,
    private val tabMap: LinkedHashMap<String, List<WorkplanItem>>
) : FragmentStateAdapter(fragment) {

    private val tabTitles: ArrayList<String> = ArrayList() // Stores tab titles
    private val tabLists: ArrayList<List<WorkplanItem>> = ArrayList() // Stores lists for each tab

    /**
     * The keys and values are copied into parallel lists once, so a page position maps to the same
     * index in both. Later changes to tabMap are not reflected in these lists.
     */
    init {
        // Populate the tab lists and titles based on the map
        for ((key, value) in tabMap){
            tabLists.add(value)
            tabTitles.add(key!!)
        }
    }

    /**
     * The count is read from the live map. If the map grows after construction, createFragment can
     * index past the copied lists.
     */
    override fun getItemCount(): Int = tabMap.size

    override fun createFragment(position: Int): Fragment {
        val data = tabLists[position] // Data for the current tab
        val title = tabTitles[position] // Title for the current tab
        return WorkPlanFragment.newInstance(data, title) // Pass data to the fragment
    }
}
