/*
 * Shows an editable list of Medicine rows in a RecyclerView and writes each edit straight back
 * into the Medicine objects it displays. The caller hands over the list and a numbering offset
 * through setMedicines. Each bind fills the row's spinners and fields, attaches listeners that
 * change that Medicine, and stamps it with the current user, facility and date. addMedicine,
 * removeMedicine and removeMedicinesForDisease change the list and notify the RecyclerView.
 * validateRows checks the inflated row views rather than the model objects, and it paints failing
 * fields with an error background.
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

import app.records.FacilityLevel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.R
import org.daldanex.ncd.choaddtreatment.response.Medicine

class MedicineAdapter : RecyclerView.Adapter<MedicineAdapter.MedicineViewHolder>() {
    /**
     * Null until setMedicines or addMedicine supplies a list. setMedicines stores the caller's
     * list by reference, so every add and remove here also changes the caller's list.
     */
    private var medicines: MutableList<Medicine>? = null
    /**
     * Added to each row's shown number: position 0 with offset 2 is labelled "Medicine 3" (0 + 2 +
     * 1).
     */
    private var rowOffset = 0
    /**
     * Set by onCreateViewHolder and null before the first holder is created; the instruction
     * spinner in bindMedicine builds its adapter from this field.
     */
    private var context: Context? = null
    /**
     * Records the position of the last row removed through the delete icon.
     */
    private var selectedPosition = -1

    /**
     * Creates the list on first use, then appends a blank Medicine and notifies only its slot. For
     * example, with two rows the new row is inserted at index 2.
     */
    fun addMedicine() {
        if (medicines == null) {
            medicines = ArrayList()
        }
        medicines?.add(Medicine())
        notifyItemInserted((medicines?.size ?: 1) - 1)
    }

    /**
     * position must lie within the list, or removeAt throws; only the removed slot is notified.
     */
    fun removeMedicine(position: Int) {
        medicines?.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Matches are removed from a copy so the list being iterated is not changed mid-loop. The
     * surviving rows are then written back into the same list object and the whole view is
     * refreshed. A null or empty list is left alone and nothing is notified.
     */
    fun removeMedicinesForDisease(diseaseUnchecked: String) {
        if (medicines != null) {
            if (medicines!!.size > 0) {
                val remaining = ArrayList<Medicine>()
                remaining.addAll(medicines!!)
                // Only rows of source type 0 are dropped: those for the given disease or still on the "Select" placeholder
                for (medicine in medicines!!) {
                    if (medicine.medicineSourceType != null && medicine.medicineSourceType == 0) {
                        // A source-type-0 row must have a non-null conditn, or the !! throws.
                        if (medicine.conditn == diseaseUnchecked || medicine.conditn!!.startsWith("Select")) {
                            remaining.remove(medicine)
                        }
                    }
                }
                medicines!!.clear()
                medicines!!.addAll(remaining)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Reads the given group's children, which are the row views currently attached, so detached
     * rows are not checked. Each child must be a LinearLayout whose first child is a
     * ConstraintLayout, or the casts throw. Error backgrounds are only set here and never cleared.
     */
    fun validateRows(viewGroup: ViewGroup): Boolean {
        val childCount = viewGroup.childCount
        var isValid = true
        for (k in 0 until childCount) {
            val childAt = viewGroup.getChildAt(k) as LinearLayout
            val viewGroupCL = childAt.getChildAt(0) as ConstraintLayout
            val spCond = viewGroupCL.findViewById<Spinner>(R.id.condition_spinner)
            val spMedicine = viewGroupCL.findViewById<AutoCompleteTextView>(R.id.medicine_auto_complete)
            val etDuration = viewGroupCL.findViewById<EditText>(R.id.duration_et)
            val etQuant = viewGroupCL.findViewById<EditText>(R.id.quant_used_et)
            val spFreq = viewGroupCL.findViewById<Spinner>(R.id.freq_spinner)
            // The spinner is hidden when bindMedicine shows the condition as fixed text, so only
            // visible spinners are checked; position 0 is the placeholder.
            if (spCond.visibility == View.VISIBLE) {
                if (spCond.selectedItemPosition == 0) {
                    isValid = false
                    spCond.setBackgroundResource(R.drawable.textfield_selector_error)
                }
            }
            // An empty value and "0" both count as missing.
            if (spMedicine.text.toString().isEmpty() || spMedicine.text.toString() == "0") {
                isValid = false
                spMedicine.setBackgroundResource(R.drawable.textfield_selector_error)
            }
            if (etDuration.text.toString().isEmpty() || etDuration.text.toString() == "0") {
                isValid = false
                etDuration.setBackgroundResource(R.drawable.textfield_selector_error)
            }
            if (etQuant.text.toString().isEmpty() || etQuant.text.toString() == "0") {
                isValid = false
                etQuant.setBackgroundResource(R.drawable.textfield_selector_error)
            }
            if (spFreq.selectedItemPosition == 0) {
                isValid = false
                spFreq.setBackgroundResource(R.drawable.textfield_selector_error)
            }
            // The check comes after every field of the row, so all bad fields of the first invalid
            // row are marked, and later rows are skipped.
            if (!isValid) {
                break
            }
        }
        return isValid
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; the parent's context is
     * kept on the adapter for the holders.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MedicineViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.medications_cho_row_item, parent, false)
        context = parent.context
        return MedicineViewHolder(itemView, context)
    }

    /**
     * No change is notified here, so the caller must refresh the view after handing over a new
     * list.
     */
    fun setMedicines(medications: MutableList<Medicine>?, offset: Int) {
        this.medicines = medications
        this.rowOffset = offset
    }

    override fun onBindViewHolder(holder: MedicineViewHolder, position: Int) {
        // Only reached when getItemCount is above 0, which means the list is non-null.
        val medication = medicines!![position]
        holder.bindMedicine(medication, position)

    }

    override fun getItemCount() = medicines?.size ?: 0

    /**
     * Declared inner so it can read rowOffset and context and call removeMedicine on the owning
     * adapter.
     */
    inner class MedicineViewHolder(itemView: View, mContext: Context?) : RecyclerView.ViewHolder(itemView) {
        private val context = mContext
        /**
         * Kept so the next bind of this recycled holder can detach the watcher that still points
         * at the previous Medicine.
         */
        private var nameWatcher: TextWatcher? = null
        /**
         * Detached at the start of the next bind for the same reason as nameWatcher.
         */
        private var durationWatcher: TextWatcher? = null

        @SuppressLint("SetTextI18n")
        fun bindMedicine(infoItem: Medicine, position: Int) {
            itemView.findViewById<TextView>(R.id.medicine_no_tv).setText(context?.resources?.getString(R.string.medicine) + " " + (position + this@MedicineAdapter.rowOffset + 1))

            // The holder's context must be non-null, or the !! throws; it comes from the parent in
            // onCreateViewHolder.
            val conditionAdapter = ArrayAdapter<String>(context!!.applicationContext,
                    R.layout.spinner_background, context.resources?.getStringArray(R.array.medicine_condition_array) ?: arrayOf())
            conditionAdapter.setDropDownViewResource(R.layout.spinner_item)
            itemView.findViewById<Spinner>(R.id.condition_spinner).adapter = conditionAdapter

            // The whole row is re-enabled first because a recycled holder may have been disabled
            // by an earlier bind in the else branch below.
            setEnabledRecursively(itemView.findViewById<ConstraintLayout>(R.id.medicine_row), true)
            // add saved values
            if ((infoItem.conditn == "Hypertension") || (infoItem.conditn == "Diabetes") || infoItem.conditn!!.isEmpty()) {
                // The spinner position comes from looking up the stored key in the key array; the
                // display array and the key array are used by matching position.
                itemView.findViewById<Spinner>(R.id.condition_spinner).setSelection(ScreeningUtils.indexInArray(MainActivity.getInstance2(), R.array.medicine_condition_array_key, infoItem.conditn))

                // The selected position is mapped back through the key array, so both arrays must
                // list their entries in the same order.
                itemView.findViewById<Spinner>(R.id.condition_spinner).setSpinnerItemSelectedListener {
                    infoItem.conditn = context.resources.getStringArray(R.array.medicine_condition_array_key)[it]
                }
                itemView.findViewById<TextView>(R.id.condition_tv).visibility = View.GONE
                itemView.findViewById<Spinner>(R.id.condition_spinner).visibility = View.VISIBLE
                // A source-type-1 row keeps the spinner visible but locked.
                if (infoItem.medicineSourceType != null && infoItem.medicineSourceType == 1) {
                    itemView.findViewById<Spinner>(R.id.condition_spinner).isEnabled = false
                }
            } else {
                // Any other condition is shown as read-only text instead of the spinner.
                itemView.findViewById<TextView>(R.id.condition_tv).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.condition_tv).isEnabled = false
                itemView.findViewById<Spinner>(R.id.condition_spinner).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.condition_tv).setText(infoItem.conditn)
                // Source types 1 and 2 lock the whole row here.
                if ((infoItem.medicineSourceType != null) && (infoItem.medicineSourceType == 1 || infoItem.medicineSourceType == 2)) {
                    val feedCondition = itemView.findViewById<ConstraintLayout>(R.id.medicine_row)
                    setEnabledRecursively(feedCondition, false)
                }
            }

            // The name list is fetched again on every bind.
            val map = AttachmentHelper().getMedicineNames()
            val adapter = ArrayAdapter<String>(context.applicationContext, R.layout.spinner_item, map)
            itemView.findViewById<AutoCompleteTextView>(R.id.medicine_auto_complete).threshold = 0
            itemView.findViewById<AutoCompleteTextView>(R.id.medicine_auto_complete).setAdapter(adapter)
            // The watcher from the previous bind is removed so it no longer writes to the
            // Medicine it was bound with.
            nameWatcher?.let { itemView.findViewById<AutoCompleteTextView>(R.id.medicine_auto_complete).removeTextChangedListener(it) }
            val medicineNameWatcher = object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    infoItem.name = itemView.findViewById<AutoCompleteTextView>(R.id.medicine_auto_complete).text.toString()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

            }
            nameWatcher = medicineNameWatcher
            itemView.findViewById<AutoCompleteTextView>(R.id.medicine_auto_complete).addTextChangedListener(medicineNameWatcher)
            // The text is set after the new watcher is attached, so the watcher copies this name
            // back into infoItem.name.
            itemView.findViewById<AutoCompleteTextView>(R.id.medicine_auto_complete).setText(infoItem.name)

            // Frequency
            val frequency = ArrayAdapter<String>(context.applicationContext, R.layout.spinner_background,
                    context.resources?.getStringArray(R.array.medicine_frequency_array)
                            ?: arrayOf())
            frequency.setDropDownViewResource(R.layout.spinner_item)
            itemView.findViewById<Spinner>(R.id.freq_spinner).adapter = frequency

            // Pre-fill value
            itemView.findViewById<Spinner>(R.id.freq_spinner).setSelection(ScreeningUtils.indexInArray(MainActivity.getInstance2(), R.array.medicine_frequency_array_key, infoItem.freq))

            // Listeners
            // Quantity is the duration in days times the frequency position; months and years are turned into days first
            itemView.findViewById<Spinner>(R.id.freq_spinner).setSpinnerItemSelectedListener {
                println("frequency position $it")

                if (infoItem.duratn!!.isNotEmpty())
                    infoItem.quan = Integer.parseInt(infoItem.duratn!!) * it
                else if (infoItem.duratnMonths!!.isNotEmpty()) {
                    infoItem.duratn = (Integer.parseInt(infoItem.duratnMonths!!) * 30).toString()
                    infoItem.quan = Integer.parseInt(infoItem.duratn!!) * it
                } else if (infoItem.duratnYears!!.isNotEmpty()) {
                    infoItem.duratn = (Integer.parseInt(infoItem.duratnYears!!) * 365).toString()
                    infoItem.quan = Integer.parseInt(infoItem.duratn!!) * it
                }
                infoItem.freq = context.resources.getStringArray(R.array.medicine_frequency_array_key)[it]

                // Setting this text fires the duration watcher, which recomputes quan from the
                // field and the spinner's current position.
                itemView.findViewById<EditText>(R.id.duration_et).setText(infoItem.duratn)
                itemView.findViewById<EditText>(R.id.quant_used_et).setText(infoItem.quan.toString())
            }

            durationWatcher?.let { itemView.findViewById<EditText>(R.id.duration_et).removeTextChangedListener(it) }
            // An empty duration, or the frequency placeholder at position 0, gives quan 0.
            // Otherwise quan is the duration times the position, so "7" at position 3 gives 21.
            // Text that is not a valid Int makes parseInt throw.
            val durationTextWatcher = object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (itemView.findViewById<EditText>(R.id.duration_et).text.toString().isEmpty())
                        infoItem.quan = 0
                    else if (itemView.findViewById<Spinner>(R.id.freq_spinner).selectedItemPosition == 0)
                        infoItem.quan = 0
                    else
                        infoItem.quan = Integer.parseInt(itemView.findViewById<EditText>(R.id.duration_et).text.toString()) * itemView.findViewById<Spinner>(R.id.freq_spinner).selectedItemPosition
                    // Stores the text as typed, including an empty string.
                    infoItem.duratn = itemView.findViewById<EditText>(R.id.duration_et).text.toString()
                    itemView.findViewById<EditText>(R.id.quant_used_et).setText(infoItem.quan.toString())
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

            }
            durationWatcher = durationTextWatcher
            itemView.findViewById<EditText>(R.id.duration_et).addTextChangedListener(durationTextWatcher)
            itemView.findViewById<EditText>(R.id.quant_used_et).setText(infoItem.quan.toString())

            // Instructions for use
            val instructions = this@MedicineAdapter.context?.let {
                ArrayAdapter<String>(it.applicationContext,
                        R.layout.spinner_background, it.resources?.getStringArray(R.array.medicine_instruction_array)
                        ?: arrayOf())
            }
            instructions?.setDropDownViewResource(R.layout.spinner_item)
            itemView.findViewById<Spinner>(R.id.spl_instruction_spinner).adapter = instructions

            // Prefill value
            itemView.findViewById<Spinner>(R.id.spl_instruction_spinner).setSelection(ScreeningUtils.indexInArray(MainActivity.getInstance2(), R.array.medicine_instruction_array_key, infoItem.spInst))

            // Listeners
            itemView.findViewById<Spinner>(R.id.spl_instruction_spinner).setSpinnerItemSelectedListener {
                // Position 0 is saved as an empty string instead of a key.
                infoItem.spInst = if (it == 0) "" else context.resources.getStringArray(R.array.medicine_instruction_array_key)[it]
            }

            // Each bind stamps the Medicine with the current user's id, the subcenter facility
            // code and today's date as two-digit day, two-digit month and four-digit year, even
            // when nothing was edited.
            infoItem.lastUpdatedBy = ScreeningUtils.currentUser.id
            infoItem.lastUpdatedFacility = FacilityLevel.SUBCENTER.code.toString()
            val currentDate = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Date())
            infoItem.date = currentDate

            // The holder itself is passed so the click uses its position at click time rather than
            // the position it was bound with, since earlier removals shift later rows.
            itemView.findViewById<ImageView>(R.id.delete_iv).setOnClickListener { onRemoveClick(this, this@MedicineAdapter, it) }
        }

        private fun onRemoveClick(holder: MedicineViewHolder, adapter: MedicineAdapter, view: View) {
            // adapterPosition is -1 when the holder has no current position, for example during
            // its removal, so a repeated tap does not call removeAt(-1).
            if (holder.adapterPosition > -1) {
                adapter.selectedPosition = holder.adapterPosition
                adapter.removeMedicine(holder.adapterPosition)
            }
        }
    }
}
