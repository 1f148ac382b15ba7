/*
 * Shows a pager with three action-list tabs (pending, follow-up, lost patients), each titled with
 * a count taken from the fragment arguments. onCreateView reads the counts and start tab into
 * fields, binds the tab bar and pager, then setupTabs builds the adapter, links the tabs to it and
 * selects the start tab. Destroying the view empties cachedViews.
 */
package app.workplan2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import adapters.TabPagerAdapter

class WorkplanFragment : ViewCacheFragment() {
    private lateinit var tabLayout: TabLayout
    private lateinit var mViewPager: ViewPager
    private var tabPosition: Int? = null
    @JvmField
    var cachedViews = mutableMapOf<Int, View>()
    private var pendingCount: String? = null
    private var followUpCount: String? = null
    private var lostTrackCount: String? = null
    override fun onCreateView(
            inflater: LayoutInflater,
            container:
            ViewGroup?,
            savedInstanceState: Bundle?): View {
        val rootView =
                inflater.inflate(org.daldanex.ncd.anm.R.layout.fragment_tab_workplan, container, false)
        // Arguments are read only when the bundle has the workplanFragment key; otherwise the
        // counts stay null and each label shows the text null in its brackets.
        if (arguments != null && arguments!!.containsKey("workplanFragment")) {
            pendingCount = arguments!!.getString("pendingActionItemCount")
            followUpCount = arguments!!.getString("followUpActionItemCount")
            lostTrackCount =
                    arguments!!.getString("lostTrackPatientActionItemCount")
            // getInt gives 0 for a missing key, so whenever this branch runs tabPosition is set,
            // at least to the first tab.
            tabPosition = arguments!!.getInt("tabPosition")
        }
        // Must run before setupTabs, which uses the lateinit tabLayout and mViewPager fields.
        bindViews(rootView)
        setupTabs()
        return rootView
    }

    private fun bindViews(rootView: View) {
        tabLayout = rootView.findViewById(org.daldanex.ncd.anm.R.id.tab_layout)
        mViewPager = rootView.findViewById(org.daldanex.ncd.anm.R.id.view_pager)
    }

    private fun setupTabs() {
        setupAdapter(mViewPager)
        // Tabs are built from the adapter set just above, so this call has to come after
        // setupAdapter.
        tabLayout.setupWithViewPager(mViewPager)
        val pageListener = PageChangeListener()
        mViewPager.addOnPageChangeListener(pageListener)
        // Moves the pager only when a position was read; for example, 2 selects the lost patients
        // page.
        tabPosition?.let { mViewPager.setCurrentItem(it) }
        mViewPager.getAdapter()?.notifyDataSetChanged()
    }

    private fun setupAdapter(pager: ViewPager) {
        val adapter = TabPagerAdapter(childFragmentManager)
        // A pending count of 5 gives a title of the label, a line break, then (5).
        adapter.addFragment(
                PendingActionFragment(),
                (resources.getString(org.daldanex.ncd.anm.R.string.lbl_pending_action)).toString() +
                        " \n (" +
                        pendingCount +
                        ")")
        adapter.addFragment(
                FollowUpActionFragment(),
                (resources.getString(org.daldanex.ncd.anm.R.string.lbl_follow_up)).toString() +
                        " \n (" +
                        followUpCount +
                        ")")
        adapter.addFragment(
                LostPatientsTrackActionFragment(),
                (resources.getString(org.daldanex.ncd.anm.R.string.lbl_lost_patients)).toString() +
                        " \n(" +
                        lostTrackCount +
                        ")")
        pager.setAdapter(adapter)
        adapter.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    /**
     * Only cachedViews is emptied, and the inherited views map is left as is; on destroy this runs
     * twice, once via super and once directly.
     */
    override fun clearViews() {
        cachedViews.clear()
    }

    /**
     * All callbacks are empty, so page changes trigger nothing.
     */
    private class PageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(arg0: Int) {}
        override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {}
        override fun onPageSelected(arg0: Int) {}
    }
}
