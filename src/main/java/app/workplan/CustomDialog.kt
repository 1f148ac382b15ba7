/*
 * Shows a dialog for recording the action taken on one follow-up. The create factory looks up the
 * follow-up row by id and picks a title from its type, plus an explanation message for some types.
 * onViewCreated fills the layout and chooses spinner entries by screen type. It also prefills and
 * lets the user pick a date, and on confirm hands the date text, the chosen action key and both
 * ids to a DialogListener. That listener comes from the target fragment in onAttach, so the caller
 * must set a target fragment implementing DialogListener before showing the dialog.
 */
package app.workplan

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.util.DateUtils
import app.util2.AppConstants
import app.util2.DatePickerHelper
import app.util2.ScreeningUtils
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.R
import java.util.Date

class CustomDialog : DialogFragment() {
    /**
     * Assigned only in onAttach from the target fragment; the confirm button reads it.
     */
    private lateinit var dialogListener: DialogListener
    private var title: String?=null
    /**
     * These ids, screenType, title and message are plain fields set by create rather than an
     * arguments bundle, so they hold only on the instance that create returned.
     */
    private var followUpId: String? = null
    private var individualId: String? = null
    /**
     * Holds the last date picked, in the format from formatApiDate; starts null and is passed
     * through parseDate as the third argument of showDatePickerWithMin on each opening of the
     * picker.
     */
    private var selectedDate: String?=null
    private var screenType:String?=null

    private var logTag = "CustomDialog"
    /**
     * Stays empty until the spinner reports a selection, and also when screenType matches none of
     * the labels checked in onItemSelected.
     */
    private var actionValue = ""
    /**
     * An empty default keeps the explanation label hidden unless create copies a reason in.
     */
    private var message: String? = ""

    interface DialogListener {
        /**
         * resultValue is the raw text of the date field at the moment confirm is tapped.
         */
        fun onResult(
            resultValue: String,
            actionValue: String?,
            followupId: String?,
            individualId: String?
        )
    }

    // Define the method to create a new instance of CustomDialog
    companion object Factory {
        /**
         * Only the first row matching the "id" column is used; with no match, title stays null and
         * message stays empty. Only the E and E_ASHA types copy the row's reason into message.
         * Example: a type equal to ScreeningCategory.CS.toString() gets the pending title and no
         * message. A type matching no branch falls to the explicit_sc title, also without a
         * message.
         */
        fun create(
            mFollowUpID: String?,
            mIndividualId: String?,
            mScreenType: String?
        ): CustomDialog {
            val customDialog = CustomDialog()

            customDialog.followUpId = mFollowUpID
            customDialog.individualId = mIndividualId
            customDialog.screenType = mScreenType

           // The query runs through the MainActivity singleton's DAO on the calling thread, before
           // the dialog is shown.
           val followUp= MainActivity.getInstance2()
                .databaseHelper.getFollowUpDao().queryForEq(
                    "id",
                    customDialog.followUpId
                )
            if (followUp != null && followUp.size > 0) {
                if (followUp[0].type == AppConstants.ScreeningCategory.E.toString()) {
                    customDialog.title = MainActivity.getInstance2().getString(R.string.workplan_action_title_explicit_hf)
                    customDialog.message = followUp.get(0)?.reason
                } else if (followUp[0].type == AppConstants.AshaType.E_ASHA.label) {
                    customDialog.title = MainActivity.getInstance2().getString(R.string.workplan_action_title_explicit_sc)
                    customDialog.message = followUp.get(0)?.reason
                } else if ( followUp[0].type == AppConstants.ScreeningCategory.CS.toString() ||  followUp[0].type == AppConstants.AshaType.CS_ASHA.label) {
                    customDialog.title = MainActivity.getInstance2().getString(R.string.workplan_action_title_pending)
                } else if ( followUp[0].type == AppConstants.ScreeningCategory.RS.toString() ||  followUp[0].type == AppConstants.ScreeningCategory.S.toString()) {
                    customDialog.title = MainActivity.getInstance2().getString(R.string.workplan_action_title_not_reached)
                } else if ( followUp[0].type == AppConstants.ScreeningCategory.M.toString() ||  followUp[0].type == AppConstants.AshaType.M_ASHA.label) {
                    customDialog.title = MainActivity.getInstance2().getString(R.string.workplan_action_title_monthly)
                } else if ( followUp[0].type == AppConstants.ScreeningCategory.LA.toString() ||  followUp[0].type == AppConstants.ScreeningCategory.LM.toString() ||  followUp[0].type == AppConstants.AshaType.LA_ASHA.label || followUp[0].type == AppConstants.AshaType.LM_ASHA.label) {
                    customDialog.title = MainActivity.getInstance2().getString(R.string.workplan_action_title_lost)
                } else {
                    customDialog.title = MainActivity.getInstance2().getString(R.string.workplan_action_title_explicit_sc)
                }
            }
            return customDialog
        }
    }

    /**
     * The view is inflated without attaching to the container; the dialog window hosts it.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.action_alert_dialog, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null title gives an empty title view.
        view.findViewById<TextView>(R.id.info_title).text = title
        if (message.isNullOrEmpty()) {
            // INVISIBLE hides the label but keeps its space; the explanation text view itself is
            // left unchanged in that case.
            view.findViewById<TextView>(R.id.info_explanation_label).visibility = View.INVISIBLE
        } else {
            view.findViewById<TextView>(R.id.info_explanation).text = message
        }

        // Prefilled with today's date, so confirming without using the picker returns today.
        view.findViewById<EditText>(R.id.field_data).setText(DateUtils.todayDate())


        // Stays null when screenType equals none of the labels, leaving the spinner with no
        // entries. A null screenType compares unequal to every label.
        var spinnerAdapter: ArrayAdapter<CharSequence>? = null
        if (screenType.equals(MainActivity.getInstance2().resources.getString(R.string.lbl_uncontrolled_monthly_check_up)) || screenType.equals(MainActivity.getInstance2().resources.getString(R.string.lbl_controlled_monthly_check_up))  || screenType.equals(MainActivity.getInstance2().resources.getString(R.string.lbl_specialist_advice_visit))) {
            spinnerAdapter =
                ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.action_taken_value_general, R.layout.spinner_textview)
        } else if (screenType.equals(MainActivity.getInstance2().resources.getString(R.string.lbl_referred_not_reached))  || screenType.equals(MainActivity.getInstance2().resources.getString(R.string.lbl_lost_follow_up))   || screenType.equals(MainActivity.getInstance2().resources.getString(R.string.lbl_unactionable))) {
            spinnerAdapter =
                ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.action_taken_value_general, R.layout.spinner_textview)
        } else if ( screenType.equals(MainActivity.getInstance2().resources.getString(R.string.lbl_pending_screening))) {
            spinnerAdapter =
                ArrayAdapter.createFromResource(MainActivity.getInstance2(), R.array.action_taken_value_pending_action, R.layout.spinner_textview)
        }
        val hypertensionAnswer = view.findViewById<Spinner>(R.id.action_taken_value)
        hypertensionAnswer.adapter = spinnerAdapter
        // Maps the selected position into the key array that matches the display array chosen
        // above. For example, with the pending screening label, position 2 yields the third entry
        // of action_taken_value_pending_action_key. A Spinner with entries normally reports
        // position 0 once laid out, so actionValue usually holds the first key even without user
        // input.
        hypertensionAnswer.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                if (screenType.equals(MainActivity.getInstance2().resources.getString(R.string.lbl_uncontrolled_monthly_check_up)) || screenType.equals(MainActivity.getInstance2().resources.getString(R.string.lbl_controlled_monthly_check_up))  || screenType.equals(MainActivity.getInstance2().resources.getString(R.string.lbl_specialist_advice_visit))) {
                    actionValue = ScreeningUtils.getArrayItem(
                        MainActivity.getInstance2(),
                        R.array.action_taken_value_general_key,
                        hypertensionAnswer.selectedItemPosition
                    )
                } else if (screenType.equals(MainActivity.getInstance2().resources.getString(R.string.lbl_referred_not_reached))  || screenType.equals(MainActivity.getInstance2().resources.getString(R.string.lbl_lost_follow_up))   || screenType.equals(MainActivity.getInstance2().resources.getString(R.string.lbl_unactionable))) {
                    actionValue = ScreeningUtils.getArrayItem(
                        MainActivity.getInstance2(),
                        R.array.action_taken_value_general_key,
                        hypertensionAnswer.selectedItemPosition
                    )
                } else if ( screenType.equals(MainActivity.getInstance2().resources.getString(R.string.lbl_pending_screening))) {
                    actionValue =ScreeningUtils.getArrayItem(
                        MainActivity.getInstance2(),
                        R.array.action_taken_value_pending_action_key,
                        hypertensionAnswer.selectedItemPosition
                    )
                }

            }

            // Leaves actionValue at its previous value.
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Tapping the drawable at the end of the date field opens the date picker
        view.findViewById<EditText>(R.id.field_data).setOnTouchListener { _: View, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_UP) {
                // compoundDrawables[2] is the right-hand drawable. The threshold is the field's
                // right edge minus that drawable's width, e.g. right 600 and width 48 give 552, so
                // taps at rawX 552 or more open the picker.
                val drawableEnd =
                    requireView().findViewById<EditText>(R.id.field_data).right - requireView().findViewById<EditText>(
                        R.id.field_data
                    ).compoundDrawables[2].bounds.width()
                if (event.rawX >= drawableEnd) {
                    // The listener is set before the picker is shown, so the picked date is stored
                    // in selectedDate for the next opening.
                    DatePickerHelper.setDateListener { date: Date? ->
                        selectedDate = DatePickerHelper.formatApiDate(date)
                    }
                    DatePickerHelper.showDatePickerWithMin(
                        MainActivity.getInstance2(), requireView().findViewById(
                            R.id.field_data
                        ), ScreeningUtils.parseDate(selectedDate)
                    )
                }
            }
            // Returning false leaves the touch unconsumed, so the field still gets normal focus
            // and cursor handling.
            false
        }
        // Reads the field text at click time, so manual edits and picker updates are both
        // included.
        view.findViewById<Button>(R.id.button_confirm).setOnClickListener {
            dialogListener.onResult(
                requireView().findViewById<EditText>(R.id.field_data).text.toString(),
                actionValue,followUpId,individualId

            )
            // getDialog() is called through a null-safe call, so dismissal is skipped when it
            // returns null.
            dialog?.dismiss()
        }
        // Cancel dismisses without calling the listener, so no result is reported.
        view.findViewById<Button>(R.id.button_cancel)
            .setOnClickListener { dialog?.dismiss() }

    }

    /**
     * Runs before onCreateView, so the listener is assigned before the buttons are wired.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The target fragment is cast to DialogListener here; if that cast fails the exception
            // is caught and the message string is built but never kept, so dialogListener stays
            // uninitialized and a confirm tap then throws UninitializedPropertyAccessException.
            dialogListener = targetFragment as DialogListener
        } catch (e: ClassCastException) {
            "onAttach: ClassCastException : " + e.message
        }
    }

    /**
     * Adds nothing beyond the superclass teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
    }
}
