/*
 * Hosts a pager of eleven pages with a tab for each: even positions 0 to 10 are disease pages,
 * each a HelpSubTabsFragment, and odd positions are blank spacer pages with empty titles. The
 * chosen disease reaches the nested guideline and IEC pages only through the "mySavedKey" entry of
 * the "FirstLevelStepper" preferences: onCreate clears that file, onCreateView stores "gen" for
 * the first tab, and the tab listener writes each disease tab's code before switching pages.
 * Shortly after setup a delayed task reweights the tab strip so that the spacer tabs take no
 * width.
 */
package app.help;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.daldanex.ncd.anm.R;

import app.util.FragmentMarker;

/**
 * Fragment that shows the help and support page,
 * with one tab per disease
 *
 */
public class HelpMainFragment extends Fragment implements FragmentMarker {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private MainTabsAdapter pagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.help_main, container, false);
        // Stored before the pager is set up, so the first tab's pages, which the pager creates
        // afterwards, read "gen".
        SharedPreferences preferences =getActivity().getSharedPreferences("FirstLevelStepper",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("mySavedKey", "gen");
        editor.apply();
        initViews(view);
        return view;
    }

    @Override
    public void onCreate(Bundle args_saved_instance_state) {
        super.onCreate(args_saved_instance_state);
        SharedPreferences preferences =getActivity().getSharedPreferences("FirstLevelStepper", Context.MODE_PRIVATE);
        // Drops any key left from an earlier visit; commit writes before returning, so this clear
        // is finished before onCreateView stores "gen".
        preferences.edit().clear().commit();
    }


    private void initViews(View view) {
        // Pages go into this fragment's child manager, as the sub tabs' pages do.
        pagerAdapter = new MainTabsAdapter(getChildFragmentManager());

        viewPager = (ViewPager) view.findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (TabLayout) view.findViewById(R.id.tabs);

        // Builds one tab per adapter page and takes its text from getPageTitle, so the odd spacer
        // tabs start out with empty text.
        tabLayout.setupWithViewPager(viewPager);
        android.os.Handler handler = new Handler();
        // After layout, widen the disease tabs (even positions) and collapse the spacer tabs (odd positions)
        handler.postDelayed(new Runnable() {
            public void run() {
                // The TabLayout's first child is cast to the LinearLayout holding the tab views,
                // and child i of it is the tab at position i; every lookup below relies on that
                // structure.
                LinearLayout taTab = (LinearLayout)((LinearLayout)tabLayout.getChildAt(0)).getChildAt(0);
                LinearLayout.LayoutParams taParam = (LinearLayout.LayoutParams)taTab.getLayoutParams();
                // Disease tabs at positions 0, 2, 4, 6, 8 and 10 each get weight 0.8, so the six
                // share the strip equally.
                taParam.weight = 0.8f;
                taTab.setLayoutParams(taParam);
                LinearLayout taffTab = (LinearLayout)((LinearLayout)tabLayout.getChildAt(0)).getChildAt(2);
                LinearLayout.LayoutParams taffParam = (LinearLayout.LayoutParams)taffTab.getLayoutParams();
                taffParam.weight = 0.8f;
                taffTab.setLayoutParams(taffParam);

                LinearLayout hypTab=(LinearLayout)((LinearLayout)tabLayout.getChildAt(0)).getChildAt(4);
                LinearLayout.LayoutParams hypParams=(LinearLayout.LayoutParams)hypTab.getLayoutParams();
                hypParams.weight=0.8f;
                hypTab.setLayoutParams(hypParams);

                LinearLayout diaTab=(LinearLayout)((LinearLayout)tabLayout.getChildAt(0)).getChildAt(6);
                LinearLayout.LayoutParams diaParams=(LinearLayout.LayoutParams)diaTab.getLayoutParams();
                diaParams.weight=0.8f;
                diaTab.setLayoutParams(diaParams);

                LinearLayout oralTab=(LinearLayout)((LinearLayout)tabLayout.getChildAt(0)).getChildAt(8);
                LinearLayout.LayoutParams oralParams=(LinearLayout.LayoutParams)oralTab.getLayoutParams();
                oralParams.weight=0.8f;
                oralTab.setLayoutParams(oralParams);

                LinearLayout breastTab=(LinearLayout)((LinearLayout)tabLayout.getChildAt(0)).getChildAt(10);
                LinearLayout.LayoutParams breastParams=(LinearLayout.LayoutParams)breastTab.getLayoutParams();
                breastParams.weight=0.8f;
                breastTab.setLayoutParams(breastParams);

                LinearLayout region_tab = (LinearLayout)((LinearLayout)tabLayout.getChildAt(0)).getChildAt(1);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)region_tab.getLayoutParams();
                // Spacer tabs at positions 1, 3, 5, 7 and 9 get weight 0 so they take no share of
                // the free width.
                params.weight = 0.0f;
                region_tab.setLayoutParams(params);


                LinearLayout region_tab_one = (LinearLayout)((LinearLayout)tabLayout.getChildAt(0)).getChildAt(3);
                LinearLayout.LayoutParams params_one = (LinearLayout.LayoutParams)region_tab_one.getLayoutParams();
                params_one.weight = 0.0f;
                region_tab_one.setLayoutParams(params_one);

                LinearLayout region_tab_two = (LinearLayout)((LinearLayout)tabLayout.getChildAt(0)).getChildAt(5);
                LinearLayout.LayoutParams params_two = (LinearLayout.LayoutParams)region_tab_two.getLayoutParams();
                params_two.weight = 0.0f;
                region_tab_two.setLayoutParams(params_two);

                LinearLayout region_tab_three = (LinearLayout)((LinearLayout)tabLayout.getChildAt(0)).getChildAt(7);
                LinearLayout.LayoutParams params_three = (LinearLayout.LayoutParams)region_tab_three.getLayoutParams();
                params_three.weight = 0.0f;
                region_tab_three.setLayoutParams(params_three);

                LinearLayout region_tab_four = (LinearLayout)((LinearLayout)tabLayout.getChildAt(0)).getChildAt(9);
                LinearLayout.LayoutParams params_four = (LinearLayout.LayoutParams)region_tab_four.getLayoutParams();
                params_four.weight = 0.0f;
                region_tab_four.setLayoutParams(params_four);
                tabLayout.invalidate();
            }
        }, 100);
        // For each disease tab the code is stored before the pager moves, because a page the
        // switch creates reads the key in its onCreateView.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int tabPosition = tab.getPosition();
                SharedPreferences preferences =getActivity().getSharedPreferences("FirstLevelStepper", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // Removes every entry in the file before the new key is put; both take effect only
                // when apply is called.
                editor.clear();
                if (tabPosition == 0) {
                    editor.putString("mySavedKey", "gen");
                    editor.apply();
                    // Passing false jumps straight to the page without the sliding animation.
                    viewPager.setCurrentItem(tab.getPosition(), false);
                } else if(tabPosition==2){
                    editor.putString("mySavedKey", "hyp");
                    editor.apply();
                    viewPager.setCurrentItem(tab.getPosition(), false);
                }
                else if(tabPosition==4){
                    editor.putString("mySavedKey", "dia");
                    editor.apply();
                    viewPager.setCurrentItem(tab.getPosition(), false);
                }
                else if(tabPosition==6){
                    editor.putString("mySavedKey", "oral");
                    editor.apply();
                    viewPager.setCurrentItem(tab.getPosition(), false);
                }
                else if(tabPosition==8){
                    editor.putString("mySavedKey", "breast");
                    editor.apply();
                    viewPager.setCurrentItem(tab.getPosition(), false);
                }
                else if(tabPosition==10){
                    editor.putString("mySavedKey", "cerv");
                    editor.apply();
                    viewPager.setCurrentItem(tab.getPosition(), false);
                } else
                viewPager.setCurrentItem(tab.getPosition(), false);
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    /**
     * Supplies pages by position; FragmentPagerAdapter keeps the fragments it creates in the given
     * manager and reuses them for the same position.
     */
    public class MainTabsAdapter extends FragmentPagerAdapter {

        public MainTabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles exist only for disease positions; spacer positions fall through to the empty
            // string.
            switch (position) {
                case 0 :
                    return getResources().getString(R.string.general_tab);
                case 2 :
                    return getResources().getString(R.string.hypertension);
                case 4 :
                    return getResources().getString(R.string.diabeties);
                case 6 :
                    return getResources().getString(R.string.oral_cancer_tab);
                case 8 :
                    return getResources().getString(R.string.breast_cancer_tab);
                case 10 :
                    return getResources().getString(R.string.cervical_cancer_tab);
            }
            return "";
        }

        @Override
        public Fragment getItem(int position) {
            // Every disease position gets its own HelpSubTabsFragment; which disease it shows
            // comes from the stored key, not from the position.
            if(position==0||position==2 ||position==4 || position==6 ||position==8|| position==10) {
                return new HelpSubTabsFragment();
        } else return new HelpBlankFragment();
        }

        @Override
        public int getCount() {
            // Six disease pages plus the five spacers between them.
            return 11;
        }

    }

}
