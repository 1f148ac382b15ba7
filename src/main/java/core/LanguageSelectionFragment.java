/*
 * Lets the user pick the app language from a single-choice list and then applies it. The list
 * shows the labels from language_option. The chosen position indexes language_option_key, so the
 * two arrays must keep the same order and length. The key is saved, passed to MainActivity's
 * setLocale, and screen 0 is then shown.
 */
package core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.util2.SessionPrefs;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;

/**
 * Screen 101, shown on a fresh install (no stored "language"): the user picks the app's language
 * from language_option; its key (language_option_key) is stored in the preference "language" and
 * applied, and the login screen (0) opens.
 */
public class LanguageSelectionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.language_dialog, container, false);
        ListView languages = view.findViewById(R.id.lv_language);
        languages.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.language_option)));
        languages.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Preselecting the first row means getCheckedItemPosition never returns -1 when OK is
        // pressed without a tap; -1 would index past the key array.
        languages.setItemChecked(0, true);
        view.findViewById(R.id.btnOk).setOnClickListener(v -> onLanguageChosen(languages.getCheckedItemPosition()));
        return view;
    }

    private void onLanguageChosen(int position) {
        // The position maps one-to-one onto the keys array, so row 0 gives the first key.
        String language = getResources().getStringArray(R.array.language_option_key)[position];
        SessionPrefs.setStringPreference("language", language);
        MainActivity.getInstance2().setLocale(language);
        MainActivity.getInstance2().showScreen(0, null);
    }
}
