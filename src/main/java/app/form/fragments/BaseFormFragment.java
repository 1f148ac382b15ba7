package app.form.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Template for form screens: onCreateView always inflates through createContentView and then hands
 * the result to setupViews, so subclasses implement those two hooks instead of overriding
 * onCreateView.
 */
public abstract class BaseFormFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflation must come first; setupViews receives exactly the root this returns, and that
        // same view is what the fragment manager attaches.
        View view = createContentView(inflater, container, savedInstanceState);
        setupViews(view);
        return view;
    }

    /**
     * This should be used to inflate your #R.layout layout and then perform any desired restoration
     * of state.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment
     * @param container          If non-null, this is the parent view that the fragment's UI should be attached to.
     *                           The fragment should not add the view itself, but this can be used to generate the
     *                           LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given
     *                           here.
     * @return Return the root view
     */
    public abstract View createContentView(LayoutInflater inflater, ViewGroup container,
                                           Bundle savedInstanceState);

    /**
     * This should be used to map your view and perform any desired state/visibility changes of the
     * views.
     *
     * @param view subclass of #android.view.View
     */
    protected abstract void setupViews(View view);

}
