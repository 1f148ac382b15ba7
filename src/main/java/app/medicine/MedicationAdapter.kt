/*
 * Binds a mutable list of prescribed medicines to editable rows in a RecyclerView, and writes each
 * edit straight back into the bound MedicinesPrescribed object. The adapter holds the list, the
 * context it inflates with and the position of the last removed row. Each view holder keeps its
 * two text watchers so that a later bind can detach the old ones before it attaches new ones. bind
 * fills a row in a fixed order: row number, condition, medicine name, frequency, duration with
 * quantity, special instruction, then the delete icon, which leads to removeItem. validateRows is
 * called separately with the list's ViewGroup and checks the on-screen fields rather than the
 * model objects.
 */
package app.medicine

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import app.helpers.AttachmentHelper
import app.ui.setEnabledRecursively
import app.ui.setSpinnerItemSelectedListener
import app.util2.ScreeningUtils

import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.R
import org.daldanex.ncd.choaddtreatment.response.MedicinesPrescribed

class MedicationAdapter:
    RecyclerView.Adapter<MedicationAdapter.MedicationViewHolder>() {

    /**
     * The list is held by reference, so removeItem and the listeners in bind change the caller's
     * list and its elements directly.
     */
    private var medicines: MutableList<MedicinesPrescribed>? = null
    /**
     * Set in onCreateViewHolder from the parent. bind reads it only for the instruction spinner,
     * so it stays null until the first holder is created.
     */
    private var context: Context? = null
    /**
     * Records the adapter position of the last row removed through the delete icon. It starts as
     * NO_POSITION, which is -1.
     */
    private var selectedPosition = RecyclerView. NO_POSITION

    /**
     * Stores the reference only and makes no notify call, so the caller decides when the
     * RecyclerView refreshes. getItemCount reports 0 while this is null.
     */
    fun setMedicines(medicineList: MutableList<MedicinesPrescribed>?) {
        medicines = medicineList
    }

    /**
     * Removes the entry from the list and announces only that one position. Rows after it shift
     * down by one position.
     */
    fun removeItem(position: Int) {
        medicines?.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * mContext is the parent context passed in by onCreateViewHolder, and bind dereferences it
     * with !!.
     */
    inner class MedicationViewHolder(itemView: View, private val mContext: Context?) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * Kept so that the next bind of this recycled holder can remove the watcher that still
         * writes into the previously bound item.
         */
        private var nameWatcher: TextWatcher? = null
        private var durationWatcher: TextWatcher? = null

        /**
         * Acts only while the holder reports a real adapter position, so removeAt never receives
         * -1.
         */
        private fun onRemoveClick() {

            if (adapterPosition > RecyclerView.NO_POSITION) {
                selectedPosition = adapterPosition
                removeItem(adapterPosition)

            }
        }

        /**
         * i is used only for the visible row label, so position 0 is shown as "1".
         */
        @SuppressLint("SetTextI18n")
        fun bind(infoItem: MedicinesPrescribed, i: Int) {

            ///////  COUNT OF ROWS //////////
            itemView.findViewById<TextView>(R.id.medicine_no_tv).text =
                mContext?.resources?.getString(R.string.medicine) + " " + (i + 1)

            ////////// Condition spinner   //////////
            val c = mContext!!.resources?.getStringArray(R.array.medicine_condition_array)

            // Labels come from medicine_condition_array, while the stored value comes from
            // medicine_condition_array_key at the same index, so the two arrays are expected to
            // line up entry by entry.
            val conditionSpinnerAdapter: ArrayAdapter<String?> = ArrayAdapter(
                mContext.applicationContext, R.layout.spinner_background,
                c ?: arrayOf()
            )


            conditionSpinnerAdapter.setDropDownViewResource(R.layout.spinner_item)

            itemView.findViewById<Spinner>(R.id.condition_spinner).adapter = conditionSpinnerAdapter
            // The whole row is enabled first because a recycled view may have been disabled by the
            // read-only branch during an earlier bind.
            setEnabledRecursively(itemView.findViewById<ConstraintLayout>(R.id.medicine_row), true)

            // The spinner is used only when conditn contains Hypertension or Diabetes, or is
            // empty. Any other text is shown read-only in condition_tv.
            if ((infoItem.conditn?.contains("Hypertension") == true) || (infoItem.conditn?.contains("Diabetes") == true) || infoItem.conditn!!.isEmpty()) {
                val hypertensionIndex = ScreeningUtils.indexInArray(
                    MainActivity.getInstance2(), R.array.medicine_condition_array_key, infoItem.conditn)
                // The stored key is mapped to its index in the key array, which selects the label
                // at the same index.
                itemView.findViewById<Spinner>(R.id.condition_spinner).setSelection(hypertensionIndex)
                itemView.findViewById<Spinner>(R.id.condition_spinner).setSpinnerItemSelectedListener { selectedPosition ->
                    infoItem.conditn =
                        mContext.resources.getStringArray(R.array.medicine_condition_array_key)[selectedPosition]
                }
                itemView.findViewById<TextView>(R.id.condition_tv).visibility = View.GONE
                itemView.findViewById<Spinner>(R.id.condition_spinner).visibility = View.VISIBLE
                // Source types 1 and 2 lock only the spinner here, leaving name, frequency and
                // duration editable.
                if (infoItem.medicineSourceType == 1 || infoItem.medicineSourceType == 2){
                    itemView.findViewById<Spinner>(R.id.condition_spinner).isEnabled = false

                }

            } else {
                itemView.findViewById<TextView>(R.id.condition_tv).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.condition_tv).isEnabled = false
                itemView.findViewById<Spinner>(R.id.condition_spinner).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.condition_tv).setText(infoItem.conditn)
                // In the read-only branch the same source types disable the entire row instead.
                if (infoItem.medicineSourceType == 1 || infoItem.medicineSourceType == 2){
                    val medicineRow = itemView.findViewById<ConstraintLayout>(R.id.medicine_row)
                    setEnabledRecursively(medicineRow, false)
                }

            }
            ////////// Medicine Name //////////
            val helper2 = AttachmentHelper()
            val m = helper2.getMedicineNames()
            val p = ArrayAdapter(mContext.applicationContext, R.layout.spinner_item, m)
            itemView.findViewById<AutoCompleteTextView>(R.id.medicine_auto_complete).threshold = 0
            itemView.findViewById<AutoCompleteTextView>(R.id.medicine_auto_complete).setAdapter(p)

            // The listener from the previous bind is removed before a new one is added, so only
            // the current item is written.
            nameWatcher?.let { itemView.findViewById<AutoCompleteTextView>(R.id.medicine_auto_complete).removeTextChangedListener(it) }
            // Copies the full field text into infoItem.name after every change.
            val nameTextWatcher = object :
                TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    infoItem.name =
                        itemView.findViewById<AutoCompleteTextView>(R.id.medicine_auto_complete).text.toString()
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                }

            }
            nameWatcher = nameTextWatcher
            itemView.findViewById<AutoCompleteTextView>(R.id.medicine_auto_complete).addTextChangedListener(nameTextWatcher)

            // The text is set after the watcher is attached, so restoring it also writes it back
            // into name.
            itemView.findViewById<AutoCompleteTextView>(R.id.medicine_auto_complete).setText(infoItem.name);

            ////////// Frequency spinner  //////////
            val frequencies = mContext.resources?.getStringArray(R.array.medicine_frequency_array)

            // Frequency labels and medicine_frequency_array_key keys are paired by index, in the
            // same way as the condition arrays.
            val spinnerAdapter: ArrayAdapter<String?> = ArrayAdapter(
                mContext.applicationContext, R.layout.spinner_background,
                frequencies ?: arrayOf()
            )


            spinnerAdapter.setDropDownViewResource(R.layout.spinner_item)

            itemView.findViewById<Spinner>(R.id.freq_spinner).adapter = spinnerAdapter

            val index = ScreeningUtils.indexInArray(
                MainActivity.getInstance2(), R.array.medicine_frequency_array_key, infoItem.freq)
            itemView.findViewById<Spinner>(R.id.freq_spinner).setSelection(index)
            // Duration is taken from the first filled field, in the order days, months, years. A
            // month counts as 30 days and a year as 365, and the result is written back into
            // duratn. For example, duratnMonths "3" at position 2 gives duratn "90" and quan 180,
            // and duratnYears "1" at position 2 gives "365" and 730.
            itemView.findViewById<Spinner>(R.id.freq_spinner).setSpinnerItemSelectedListener { selectedPosition ->
                println("frequency position $selectedPosition")

                // Quantity is the duration in days times the frequency position
                if(infoItem.duratn!!.isNotEmpty()){
                    infoItem.quan = infoItem.duratn!!.toInt() * selectedPosition
                }else if(infoItem.duratnMonths!!.isNotEmpty()){
                    infoItem.duratn = (infoItem.duratnMonths!!.toInt() * 30).toString();
                    infoItem.quan = infoItem.duratn!!.toInt() * selectedPosition
                }else if(infoItem.duratnYears!!.isNotEmpty()){
                    infoItem.duratn = (infoItem.duratnYears!!.toInt() * 365).toString();
                    infoItem.quan = infoItem.duratn!!.toInt() * selectedPosition
                }


                infoItem.freq =
                    mContext.resources.getStringArray(R.array.medicine_frequency_array_key)[selectedPosition]
                // Writing duration_et fires durationTextWatcher, which recomputes quan from this
                // text and the spinner's current selection and rewrites quant_used_et.
                itemView.findViewById<EditText>(R.id.duration_et).setText((infoItem.duratn));
                itemView.findViewById<EditText>(R.id.quant_used_et).setText((infoItem.quan).toString());

            }

            // Detaches the watcher from the previous bind so that duration edits reach only the
            // current item.
            durationWatcher?.let { itemView.findViewById<EditText>(R.id.duration_et).removeTextChangedListener(it) }
            val durationTextWatcher = object : TextWatcher {
                    override fun beforeTextChanged(
                        s: CharSequence,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {

                    }

                    override fun onTextChanged(
                        s: CharSequence,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {

                    }

                    // An empty field or frequency position 0 gives a quantity of 0. Otherwise, for
                    // example, text "7" at position 3 gives quan 21. toInt throws on text that is
                    // not an integer.
                    override fun afterTextChanged(s: Editable?) {
                        val textValue = itemView.findViewById<EditText>(R.id.duration_et).text.toString();
                        if (textValue.isEmpty()) {
                            infoItem.quan = 0
                        } else {
                            val freqSpinner = itemView.findViewById<Spinner>(R.id.freq_spinner);
                            if (freqSpinner.selectedItemPosition == 0) {
                                infoItem.quan = 0
                            } else {
                                infoItem.quan = textValue.toInt() * freqSpinner.selectedItemPosition

                            }
                        }
                        // duratn stores the raw text, so clearing the field stores an empty
                        // string.
                        infoItem.duratn = itemView.findViewById<EditText>(R.id.duration_et).text.toString();
                        itemView.findViewById<EditText>(R.id.quant_used_et).setText((infoItem.quan).toString());
                    }

                }
            durationWatcher = durationTextWatcher
            itemView.findViewById<EditText>(R.id.duration_et).addTextChangedListener(durationTextWatcher)

            // Shows the stored quantity at bind time, before any listener has changed it.
            itemView.findViewById<EditText>(R.id.quant_used_et).setText((infoItem.quan).toString());

            ////////// Instruction spinner  //////////
            val medicineInstructionsList = context?.resources?.getStringArray(R.array.medicine_instruction_array)

            // Built from the adapter's context field rather than mContext. Both are taken from the
            // same parent in onCreateViewHolder.
            val instructionAdapter: ArrayAdapter<String?>? = context?.let {
                ArrayAdapter(
                    it.applicationContext, R.layout.spinner_background,
                    medicineInstructionsList ?: arrayOf()
                )
            }

            instructionAdapter?.setDropDownViewResource(R.layout.spinner_item)

            itemView.findViewById<Spinner>(R.id.spl_instruction_spinner).adapter = instructionAdapter
            val spinnerIndex = ScreeningUtils.indexInArray(
                MainActivity.getInstance2(), R.array.medicine_instruction_array_key, infoItem.spInst)
            itemView.findViewById<Spinner>(R.id.spl_instruction_spinner).setSelection(spinnerIndex)
            // Position 0 stores an empty string, so the first entry means no instruction. Every
            // other position stores the matching key.
            itemView.findViewById<Spinner>(R.id.spl_instruction_spinner).setSpinnerItemSelectedListener { selectedPosition ->
                infoItem.spInst =
                    if (selectedPosition == 0) ""
                    else mContext.resources.getStringArray(R.array.medicine_instruction_array_key)[selectedPosition]
            }

            // The click goes through onRemoveClick, which checks the position before anything is
            // removed.
            itemView.findViewById<ImageView>(R.id.delete_iv).setOnClickListener { onRemoveClick() }


        }
    }

    /**
     * setMedicines must have supplied a list before binding, since the list is dereferenced with
     * !! and indexed directly by position.
     */
    override fun onBindViewHolder(holder: MedicationViewHolder, position: Int) {
        holder.bind(medicines!![position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MedicationViewHolder {
        val viewLayout =
            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.medications_cho_row_item,
                    parent,
                    false
                );

        // Overwritten each time a holder is created, and the same value is handed to that holder
        // as mContext.
        context = parent.context
        return MedicationViewHolder(viewLayout, context)
    }

    override fun getItemCount(): Int {
        return medicines?.size ?: 0;
    }

    /**
     * Walks the direct children of the given ViewGroup and expects each to be a LinearLayout whose
     * first child is the row ConstraintLayout. Fields that fail a check get the error background.
     * Within a failing row every field is still checked, but the loop stops after that row. For
     * example, if row 2 has an empty duration, rows 1 and 2 are checked and row 3 is not.
     */
    fun validateRows(viewGroup: ViewGroup): Boolean {
        var isValid = true
        val count = viewGroup.childCount
        for (i in 0 until count) {
            val v = viewGroup.getChildAt(i) as LinearLayout
            val rowLayout = v.getChildAt(0) as ConstraintLayout
            val spinnerCondition = rowLayout.findViewById<Spinner>(R.id.condition_spinner)
            val spinnerFreq = rowLayout.findViewById<Spinner>(R.id.freq_spinner)
            val medicineInput = rowLayout.findViewById<AutoCompleteTextView>(R.id.medicine_auto_complete)
            val durationInput = rowLayout.findViewById<EditText>(R.id.duration_et)
            val quantityInput = rowLayout.findViewById<EditText>(R.id.quant_used_et)

            // The condition spinner counts only when it is visible, so rows that show condition_tv
            // skip this check.
            if (spinnerCondition.visibility == View.VISIBLE){
                if (spinnerCondition.selectedItemPosition == 0) {
                    spinnerCondition.setBackgroundResource(R.drawable.textfield_selector_error)
                    isValid = false
                }
            }

            // Exactly "0" is treated like an empty field for name, duration and quantity.
            if (medicineInput.text.toString().isEmpty() || medicineInput.text.toString() == "0") {
                medicineInput.setBackgroundResource(R.drawable.textfield_selector_error)
                isValid = false
            }

            if (durationInput.text.toString().isEmpty() || durationInput.text.toString() == "0") {
                durationInput.setBackgroundResource(R.drawable.textfield_selector_error)
                isValid = false
            }

            if (quantityInput.text.toString().isEmpty() || quantityInput.text.toString() == "0") {
                quantityInput.setBackgroundResource(R.drawable.textfield_selector_error)
                isValid = false

            }
            // Frequency position 0 is rejected, and that is the same position for which the
            // watchers compute a quantity of 0.
            if (spinnerFreq.selectedItemPosition == 0) {
                spinnerFreq.setBackgroundResource(R.drawable.textfield_selector_error)
                isValid = false

            }
            // The first row with any failure ends the scan, so the result is false.
            if (isValid == false) break
        }
        return isValid
    }

}
