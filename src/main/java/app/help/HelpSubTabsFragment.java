/*
 * Shows three tabbed pages for the disease chosen in the parent pager: guidelines, IEC material
 * and application help. No arguments are passed to them; the guideline and IEC pages read the
 * disease code from the shared preferences themselves, so this fragment only builds the pager and
 * keeps tab selection and page in step.
 */
package app.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.daldanex.ncd.anm.R;

import app.util.FragmentMarker;

public class HelpSubTabsFragment extends Fragment implements FragmentMarker{

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private SubTabsAdapter pagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.help_dummy, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initViews(View view) {
        // Uses the child fragment manager, so the three pages are owned by this fragment rather
        // than the activity.
        pagerAdapter = new SubTabsAdapter(getChildFragmentManager());

        // Pager and tab ids come from the help_dummy layout inflated in onCreateView.
        viewPager = (ViewPager) view.findViewById(R.id.dummy_container);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) view.findViewById(R.id.dummy_tabs);
        // Tabs and their titles are built from the adapter's three pages.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int t = tab.getPosition();
                // Passing false jumps to the chosen page without the sliding animation.
                viewPager.setCurrentItem(t, false);
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    /**
     * Position order here fixes the tab order: 0 is guidelines, 1 is IEC, 2 is application help.
     */
    private class SubTabsAdapter extends FragmentPagerAdapter {

        public SubTabsAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.guidelines_tab);
                case 1:
                    return getResources().getString(R.string.iec_tab);
                case 2:
                    return getResources().getString(R.string.application_help_tab);
            }
            return "";
        }
        @Override
        public Fragment getItem(int position) {
            // A new fragment is made for a position only when the adapter holds none for it yet;
            // the default case covers any position outside 0 to 2.
            switch (position) {
                case 0:
                    return new GuidelinesFragment();
                case 1:
                    return new IecFragment();
                case 2:
                    return new HelpApplicationFragment();
                default:
                    return new HelpBlankFragment();
            }
        }
        @Override
        public int getCount() {
            // Three pages, matching the three titled cases above.
            return 3;
        }
    }

}
