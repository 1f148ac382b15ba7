/*
 * Inflates the key contributors layout and returns it as the fragment's view; no data is loaded
 * and no listeners are attached.
 */
package app.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.daldanex.ncd.anm.R;

import app.util.FragmentMarker;

/**
 * Shows the key contributors page
 *
 */
public class ContributorsFragment extends Fragment implements FragmentMarker {

    public ContributorsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Passing false leaves attaching to the fragment manager, which adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.key_contributors, container, false);

        setupViews(view);

        return view;
    }

    private void setupViews(View view) {

    }

}
