/*
 * A spinner that lets the user tick several options in a dialog and shows the ticked labels,
 * comma-joined, as its single displayed entry. setItems loads the labels and resets the checked
 * array. performClick builds the dialog, whose rows come from SelectionAdapter and write straight
 * into that shared array. A checked None entry locks the other rows, and an Other entry, or a lone
 * choice beside None when the list has no Other, reveals a free-text field whose value is kept in
 * others. OK rebuilds the summary, stores the text, notifies the OnTapListener and closes the
 * dialog; setItems must run first, since choices and checked start null.
 */
package org.daldanex.ncd.common.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.ContextCompat;

import app.util2.SessionPrefs;
import app.util2.OnTapListener;

import reporting.CrashReporter;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.daldanex.ncd.anm.R;

public class MultiSelectionSpinner extends AppCompatSpinner implements
		DialogInterface.OnMultiChoiceClickListener {

	/**
	 * Raw labels as passed to setItems, possibly led by the select prompt; choices below is the
	 * shown list with that prompt trimmed.
	 */
	String[] items = null;
	String[] choices = null;
	/**
	 * Indexed like choices but sized items.length, and shared by reference with every
	 * SelectionAdapter, so row checkboxes update it directly.
	 */
	boolean[] checked = null;
	/**
	 * Always holds exactly one string, either the current summary or a prompt.
	 */
	ArrayAdapter<String> summaryAdapter;
	String selectedSummary = null;
	AlertDialog dialog = null;
	ListView listView;

	OnTapListener onMultiClickListener;
	private String others = "";
	/**
	 * Stops performClick from opening a second dialog; it is cleared only by a successful OK.
	 */
	private boolean dialogShowing = false;
	private EditText otherEditText;
	private boolean othersAllowed = false;
	/**
	 * True while None is not locking the list; selectNoneMode clears it and resetAdapter sets it
	 * again.
	 */
	private boolean noneExclusive = true;

	public MultiSelectionSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		summaryAdapter = new ArrayAdapter<String>(context,
				R.layout.spinner_textview);
		// Goes to the superclass because this class's own setAdapter only reports an error.
		super.setAdapter(summaryAdapter);
	}

	/**
	 * Joins checked choices with ", ", so checked A and C gives "A, C"; with nothing checked it
	 * returns the select prompt. If Other is checked, others are allowed and the text field is
	 * empty, it returns the error message instead and leaves selectedSummary unchanged.
	 */
	private String buildSummary() {
		// refresh text on spinner
		StringBuilder spinnerBuffer = new StringBuilder();
		boolean someUnselected = false;
		boolean someSpinner = false;

		for (int i = 0; i < choices.length; i++) {
			if (checked[i] == true) {
				if (someSpinner) {
					spinnerBuffer.append(", ");
				}
				spinnerBuffer.append(choices[i]);
				// A checked Other means the free-text field must be filled before OK is accepted.
				if (choices[i].equals(getContext().getString(R.string.other))) {
					someSpinner = true;
					someUnselected = true;
				}
				else {
					someSpinner = true;
				}
			}
		}
		// if nothing is selected
		if (spinnerBuffer.toString().isEmpty()) {
			spinnerBuffer.append(getContext().getString(
					R.string.select_keyword_value));
		} else if (othersAllowed && someUnselected && otherEditText != null) {
			// if others is selected
			if (otherEditText.getText().toString().isEmpty()) {
				return getContext().getString(
						R.string.lbl_multi_select_other_error_message);
			}
		}

		selectedSummary = spinnerBuffer.toString();
		return spinnerBuffer.toString();
	}

	/**
	 * When none is selected from the select list, it is made selected and all
	 * the others are unchecked and made non-selectable
	 */
	private void selectNoneMode() {
		// Stays 0 if no label matches None.
		int position = 0;
		noneExclusive = false;
		for (int i = 0; i < choices.length; i++) {
			if (choices[i].equalsIgnoreCase(getContext().getString(
					R.string.none_value))) {
				position = i;
				checked[i] = true;
			} else {
				checked[i] = false;
			}
		}

		// None excludes free text, so the stored text is cleared and the field hidden.
		setOthers("");
		otherEditText.setText(getOthers());
		otherEditText.setVisibility(View.GONE);
		// Exclusive mode disables every row except None's, so None is the only box the user can
		// untick.
		SelectionAdapter adapter = new SelectionAdapter(choices, checked, true,
				position);
		listView.setAdapter(adapter);
		listView.setDivider(null);
	}

	/**
	 * Since a "None" was previously selected, this time all the items are
	 * enabled and shown
	 */
	private void resetAdapter() {
		// A fresh non-exclusive adapter over the same checked array re-enables every row; boxes
		// cleared by selectNoneMode stay cleared.
		noneExclusive = true;
		SelectionAdapter adapter = new SelectionAdapter(choices, checked);
		listView.setAdapter(adapter);
		listView.setDivider(null);
	}

	/**
	 * When the list has no Other option, show the others text box while a
	 * single item besides None is checked; otherwise clear and hide it.
	 */
	private void updateOtherField() {
		// otherSelected and noneSelected record whether those labels exist in the list, not
		// whether they are checked; totalSelection counts only the other checked entries.
		boolean otherSelected = false;
		boolean noneSelected = false;
		boolean anyChecked = false;
		int totalSelection = 0;
		for (int i = 0; i < choices.length; i++) {
			if (choices[i].equalsIgnoreCase(getContext().getString(
					R.string.other))) {
				otherSelected = true;
			} else if (choices[i].equalsIgnoreCase(getContext().getString(
					R.string.none_value))) {
				noneSelected = true;
			} else if (checked[i]) {
				totalSelection = totalSelection + 1;
				anyChecked = true;
			}
		}
		// With list [None, A, B] and only A checked, totalSelection is 1 and the field is shown;
		// with A and B checked it is 2 and the field is left as it was.
		if (!otherSelected && totalSelection <= 1) {
			if (noneSelected && anyChecked) {
				otherEditText.requestFocus();
				otherEditText.setTextColor(ContextCompat.getColor(
						getContext(), R.color.black));

				otherEditText.setEnabled(true);
				otherEditText.setHint(R.string.lbl_does_this_person_others_title);
				otherEditText.setVisibility(View.VISIBLE);
				otherEditText.setText(getOthers());
			} else {
				setOthers("");
				otherEditText.setText(getOthers());
				otherEditText.setVisibility(View.GONE);
			}
		}

	}

	private void onOkClicked(View v) {

		// buildSummary is run once to test for the error text, so a failed check shows a toast and
		// keeps the dialog open.
		String summary = buildSummary();
		if (summary
				.contains(getContext()
						.getString(
								R.string.lbl_multi_select_other_error_message))) {
			Toast.makeText(getContext(), summary, Toast.LENGTH_LONG).show();
		} else {
			summaryAdapter.clear();
			summaryAdapter.add(buildSummary());
			// selectedSummary was just set by buildSummary, since the error case returned above.
			if (selectedSummary != null) {
				dialogShowing = false;
				setOthers(otherEditText.getText().toString());
				// The listener is called without a null check, so setOnClickMultiSelectListener
				// must be called before OK is pressed.
				onMultiClickListener.onClick(this);
				dialog.cancel();
			}
		}

	}

	/**
	 * Indices point into checked, which lines up with choices.
	 */
	public List<Integer> getSelectedIndicies() {
		List<Integer> selection = new LinkedList<Integer>();
		for (int i = 0; i < items.length; ++i) {
			if (checked[i]) {
				selection.add(Integer.valueOf(i));
			}
		}
		return selection;
	}

	/**
	 * Same joining as buildSummary but with no prompt or error substitution; returns an empty
	 * string when nothing is checked.
	 */
	public String getSelectedItemsAsString() {
		StringBuilder sb = new StringBuilder();
		boolean foundOne = false;

		for (int i = 0; i < choices.length; ++i) {
			if (checked[i]) {
				if (foundOne) {
					sb.append(", ");
				}
				foundOne = true;

				sb.append(choices[i]);
			}
		}
		return sb.toString();
	}

	public List<String> getSelectedStrings() {
		List<String> selection = new LinkedList<String>();
		for (int i = 0; i < choices.length; ++i) {
			if (checked[i]) {
				selection.add(choices[i]);
			}
		}
		return selection;
	}

	public void setItems(String[] items, boolean othersAllowed) {
		this.items = items;
		this.othersAllowed = othersAllowed;
		// The prompt check below decides whether this trimmed array is used.
		this.choices = new String[items.length - 1]; // TODO: fix this logic

		// because
		// first
		// element
		// is
		// Select:
		// For
		// now
		// just
		// checking
		// to
		// see
		// if
		// that's
		// true,
		// if
		// so,
		// trim
		// it
		// off
		if (items[0] != null
				&& items[0]
						.contains(getContext()
								.getString(
										R.string.select_keyword_value))) {
			// For items [prompt, "A", "B"], choices becomes ["A", "B"]; otherwise choices is the
			// same array as items.
			System.arraycopy(this.items, 1, choices, 0, this.items.length - 1);
		} else {
			choices = this.items; // else choices=items, since there's no
			// "Select:" to trim off
		}

		// Every earlier selection is dropped, and the spinner shows items[0] until something is
		// chosen.
		checked = new boolean[items.length];
		summaryAdapter.clear();
		summaryAdapter.add(this.items[0]); // force it to just say "Select:"
		Arrays.fill(checked, false);
	}

	/**
	 * Multi-choice dialog callback: updates one slot and refreshes the summary; an out-of-range
	 * index only creates a CrashReport.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		if (checked != null && which < checked.length) {
			checked[which] = isChecked;
			summaryAdapter.clear();
			summaryAdapter.add(buildSummary());
		} else {
			new CrashReporter.CrashReport("Argument 'which' is out of bounds.", new IllegalArgumentException());
		}
	}

	@Override
	public boolean performClick() {

		SessionPrefs.hideKeyboard();
		// A click while a dialog from an earlier click is open does nothing further.
		if(dialogShowing){
			return true;
		}
		else{
			dialogShowing=true;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		View innerView = LayoutInflater.from(getContext()).inflate(
				R.layout.multi_spinner_list_view, null);
		builder.setView(innerView);

		listView = (ListView) innerView
				.findViewById(R.id.multi_spinner_list);

		Button button = (Button) innerView
				.findViewById(R.id.mulit_spinner_ok);

		otherEditText = (EditText) innerView
					.findViewById(R.id.multi_spinner_other);
		otherEditText.setText(getOthers());

		// The field starts hidden and disabled when no text is stored or others are not allowed;
		// updateOtherField may then reveal it.
		if (getOthers() == null || getOthers().isEmpty() || !othersAllowed ) {
				otherEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.darkgrey));
				otherEditText.setEnabled(false);
				otherEditText.setVisibility(View.GONE);
				updateOtherField();
		} else {
				otherEditText.setEnabled(true);
				otherEditText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
				otherEditText.setVisibility(View.VISIBLE);
		} 

		button.setOnClickListener(v -> onOkClicked(v));

		// Finds a checked None, if any, so that reopening the dialog keeps the list locked.
		int exclusiveIndex = 0;
		boolean noneCheck = false;
		for (int i = 0; i < choices.length; ++i) {
			if (checked[i] == true) {
				if (choices[i]
						.equalsIgnoreCase(getContext().getString(
								R.string.none_value))) {
					noneCheck = true;
					exclusiveIndex = i;
				}
			}
		}

		SelectionAdapter adapter;
		// A checked None locks the list, whatever its position.
		if (noneCheck) {
			adapter = new SelectionAdapter(choices, checked, true,
					exclusiveIndex);
		} else {
			adapter = new SelectionAdapter(choices, checked);
		}

		listView.setAdapter(adapter);
		listView.setDivider(null);
		// Without cancel, OK is the only path that closes the dialog and resets dialogShowing.
		builder.setCancelable(false);
		dialog = builder.create();
		dialog.show();

		return true;
	}

	/**
	 * Holds the same label and checked arrays as the spinner, so changes made through it are seen
	 * by every other method.
	 */
	private class SelectionAdapter extends BaseAdapter {
		String[] labels;
		boolean[] checkedStates;
		boolean exclusive = false;
		int exclusiveIndex = 0;

		public SelectionAdapter(String[] labels, boolean[] checkedStates){
			this.labels = labels;
			this.checkedStates = checkedStates;
		}

		public SelectionAdapter(String[] labels, boolean[] checkedStates,
				boolean exclusive, int exclusiveIndex) {
			this.labels = labels;
			this.checkedStates = checkedStates;
			this.exclusive = exclusive;
			this.exclusiveIndex = exclusiveIndex;

		}

		@Override
		public int getCount() {
			return labels.length;
		}

		@Override
		public Object getItem(int position) {
			// Rows are drawn only from labels and checkedStates, so no item object is needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Ticking Other reveals the text field when allowed, ticking None enters lock mode, and
		 * anything else refreshes the field; unticking Other clears its text and unticking None
		 * unlocks the list.
		 */
		private void onItemChecked(int position, CompoundButton buttonView,
				boolean checked) {
			if (checked) {
				MultiSelectionSpinner.this.checked[position] = true;
				if (labels[position].equalsIgnoreCase(getContext().getString(
						R.string.other)) && othersAllowed) {
					otherEditText.requestFocus();
					otherEditText.setTextColor(ContextCompat
							.getColor(getContext(), R.color.black));
					otherEditText.setEnabled(true);
					otherEditText.setHint(R.string.specify_other);
					otherEditText.setVisibility(View.VISIBLE);
					otherEditText.setText(getOthers());
				} else if (labels[position].equalsIgnoreCase(getContext()
						.getString(R.string.none_value)) && noneExclusive) {
					selectNoneMode();
				} else {
					updateOtherField();
				}
			} else {
				MultiSelectionSpinner.this.checked[position] = false;
				if (labels[position].equalsIgnoreCase(getContext().getString(
						R.string.other))) {
					setOthers("");
					otherEditText.setText(getOthers());
					otherEditText.setVisibility(View.GONE);
				} else if (labels[position].equalsIgnoreCase(getContext()
						.getString(R.string.none_value))) {
					resetAdapter();
				} else {
					updateOtherField();
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so each checkbox gets exactly one listener.
			View view = LayoutInflater.from(getContext()).inflate(
					R.layout.mulit_select_adapter_row, parent, false);
			TextView spinnerText = (TextView) view
					.findViewById(R.id.spinner_textview);
			CheckBox exclusiveCheckBox = (CheckBox) view
					.findViewById(R.id.checkbox1);

			// The state is set before the listener is attached, so restoring it does not trigger
			// onItemChecked.
			exclusiveCheckBox.setChecked(checkedStates[position]);
			spinnerText.setText(labels[position]);
			if (exclusive && position != exclusiveIndex) {
				exclusiveCheckBox.setEnabled(false);
			}
			exclusiveCheckBox.setOnCheckedChangeListener((buttonView,
					isChecked) -> {
                onItemChecked(position, buttonView, isChecked);
            });
			return view;
		}
	}

	/**
	 * Only records a CrashReport; the summary adapter set in the constructor stays in place.
	 */
	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		new CrashReporter.CrashReport(
				"setAdapter is not supported by MultiSelectSpinner.", new RuntimeException());
	}

	/**
	 * Adds to the current checks without clearing them; leading spaces are dropped and matching
	 * ignores case, so " b" checks "B". Labels with no match are ignored.
	 */
	public void setSelection(String[] selection) {
		for (String sel : selection) {
			for (int j = 0; j < choices.length; ++j) {
				if (choices[j].equalsIgnoreCase(sel.replaceFirst("^\\s*", ""))) {
					checked[j] = true;
					break;
				}
			}
		}
		summaryAdapter.clear();
		summaryAdapter.add(buildSummary());
	}

	@Override
	public void setSelection(int index) {
		for (int i = 0; i < checked.length; i++) {
			checked[i] = false;
		}
		if (index - 1 >= 0 && index - 1 < checked.length) {
			checked[index - 1] = true;
		}
		summaryAdapter.clear();
		summaryAdapter.add(buildSummary());
	}

	/**
	 * Zero-based; on a bad index it throws after earlier valid indices are already set and before
	 * the summary is refreshed.
	 */
	public void setSelection(int[] selectedIndicies) {
		for (int i = 0; i < checked.length; i++) {
			checked[i] = false;
		}

		for (int index : selectedIndicies) {
			if (index >= 0 && index < checked.length) {
				checked[index] = true;
			} else {
				throw new IllegalArgumentException("Index " + index
						+ " is out of bounds.");
			}
		}

		summaryAdapter.clear();
		summaryAdapter.add(buildSummary());
	}

	/**
	 * Free text typed for Other, stored on OK and cleared when Other or None rules hide the field.
	 */
	public String getOthers() {
		return others;
	}

	public void setOnClickMultiSelectListener(OnTapListener listener) {
		this.onMultiClickListener = listener;
	}

	public void setOthers(String others) {
		this.others = others;
	}
}
