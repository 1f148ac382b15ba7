/*
 * Fragment that only inflates the help_blank layout and returns it, with no state or listeners; it
 * also implements the FragmentMarker interface.
 */
package app.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.util.FragmentMarker;

public class HelpBlankFragment extends Fragment implements FragmentMarker {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(org.daldanex.ncd.anm.R.layout.help_blank, container, false);
        return view;
    }

}
