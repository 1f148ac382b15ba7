/*
 * Drives a list of MedicineListResponse rows, each binding its own nested adapters: one for
 * entered medicines and one for prescribed ones. setResponses, addEmptyResponse and setChecks
 * change the shared state and refresh rows. checkPrescriptions validates medicines against the
 * diabetes and hypertension flags and marks them. collectMedicines flattens everything into one
 * Medicine list. Both the outer adapter and every view holder's bind read the responses list and
 * the flags, so a change only shows after a refresh.
 */
package app.medicine

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.toMedicine
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.R
import org.daldanex.ncd.choaddtreatment.response.Medicine
import org.daldanex.ncd.choaddtreatment.response.MedicineListResponse
import org.daldanex.ncd.choaddtreatment.response.MedicinesPrescribed

class MedicineListAdapter : RecyclerView.Adapter<MedicineListAdapter.MedicineListViewHolder>() {
    /**
     * Null until setResponses or addEmptyResponse is called. getItemCount reports 0 while it is
     * null, so the non-null assertion in onBindViewHolder is not reached then.
     */
    private var responses: MutableList<MedicineListResponse>? = null
    private var listener: Listener? = null
    private var hypertensionChecked = false
    private var diabetesChecked = false
    private var buttonsEnabled = false
    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Creates the list on first use, appends a blank response and notifies only its insertion at
     * the last index. For example, a size of 3 after adding gives position 2.
     */
    fun addEmptyResponse() {
        if (responses == null) {
            responses = ArrayList()
        }
        responses?.add(MedicineListResponse())
        notifyItemInserted((if (responses != null) responses!!.size else 1) - 1)
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes made through either side
     * are shared; every row is then redrawn.
     */
    fun setResponses(list: MutableList<MedicineListResponse>) {
        this.responses = list
        notifyDataSetChanged()
    }

    /**
     * Stores the flags that onBindViewHolder and bind read, then redraws every row so the add
     * button state follows them.
     */
    fun setChecks(buttonsEnabled: Boolean, diabetesChecked: Boolean, hypertensionChecked: Boolean) {
        this.buttonsEnabled = buttonsEnabled
        this.diabetesChecked = diabetesChecked
        this.hypertensionChecked = hypertensionChecked
        notifyDataSetChanged()
    }

    /**
     * Walks every medicine of every response and returns false at the first conflict, or true if
     * there is none or there are no responses. For a Diabetes or Hypertension medicine, an
     * unchecked condition fails when the source type is 2 or 0. A checked condition fails when no
     * prescription is available and that condition is not under treatment. Medicines of any other
     * condition are skipped.
     */
    fun checkPrescriptions(
        diabetesChecked: Boolean,
        hypertensionChecked: Boolean,
        isDMUnderTreatment: Boolean,
        isHTUnderTreatment: Boolean,
        isPrescriptionAvailable: Boolean
    ): Boolean {
        if (responses != null) {
            for (resp in responses!!) {
                if (resp.medicines != null) {
                    for (medicine in resp.medicines!!) {
                        if (medicine.conditn == "Diabetes") {
                            if (!diabetesChecked && (medicine.medicineSourceType != null && medicine.medicineSourceType == 2)) {
                                return false
                            }
                            if (!diabetesChecked && medicine.medicineSourceType == 0) {
                                return false
                            }
                            // This test does not depend on the medicine itself, so any single
                            // Diabetes medicine fails the whole check in that state.
                            if (diabetesChecked && !isPrescriptionAvailable && !isDMUnderTreatment) {
                                return false
                            }
                            // Marks the medicine in place as source type 2. Because the method
                            // returns early, medicines visited before a failure keep this change.
                            if (diabetesChecked) {
                                medicine.medicineSourceType = 2
                            }
                        } else if (medicine.conditn == "Hypertension") {
                            if (!hypertensionChecked && (medicine.medicineSourceType != null && medicine.medicineSourceType == 2)) {
                                return false
                            }
                            if (!hypertensionChecked && medicine.medicineSourceType == 0) {
                                return false
                            }
                            if (hypertensionChecked && !isPrescriptionAvailable && !isHTUnderTreatment) {
                                return false
                            }
                            if (hypertensionChecked) {
                                medicine.medicineSourceType = 2
                            }
                        }
                    }
                }
            }
        }
        return true
    }

    /**
     * Needs responses, and in each response both medicinesPrescribed and medicines, to be
     * non-null, and toMedicine must return non-null; otherwise an assertion throws. Within each
     * response the converted prescribed entries come first: two prescribed and one entered
     * medicine give three items in that order.
     */
    fun collectMedicines(): MutableList<Medicine> {
        val list: MutableList<Medicine> = ArrayList()
        for (i in responses!!.indices) {
            for (j in responses!![i].medicinesPrescribed!!.indices) {
                val pres = responses!![i].medicinesPrescribed!![j]
                list.add(pres.toMedicine()!!)
            }
            for (j in responses!![i].medicines!!.indices) {
                val med = responses!![i].medicines!![j]
                list.add(med)
            }
        }
        return list
    }

    /**
     * Each holder creates its two nested adapters once and reuses them, so rebinding only swaps
     * their data.
     */
    inner class MedicineListViewHolder(val itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val medicineAdapter: MedicineAdapter
        val prescribedAdapter: MedicationAdapter

        init {
            medicineAdapter = MedicineAdapter()
            prescribedAdapter = MedicationAdapter()
        }

        @SuppressLint("SetTextI18n")
        fun bind(infoItem: MedicineListResponse) {
            // Totals medicines across all responses, not just this row, so every row's title shows
            // the same overall count. Every response must have non-null lists here.
            var allMedicinesCount = 0
            for (resp in responses!!) {
                allMedicinesCount += resp.medicines!!.size + resp.medicinesPrescribed!!.size
            }

            var totPastmedicines = 0
            for (resp in responses!!) {
                totPastmedicines += resp.medicinesPrescribed!!.size
            }

            // With no medicines anywhere, the empty message shows and the title has no count.
            // Otherwise 4 medicines, for example, give the title followed by (4).
            if (allMedicinesCount == 0) {
                itemView.findViewById<TextView>(R.id.no_medicines_text).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.current_medications_title)
                    .text = MainActivity.getInstance2().getString(R.string.current_medications)
            } else {
                itemView.findViewById<TextView>(R.id.no_medicines_text).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.current_medications_title)
                    .text = MainActivity.getInstance2().getString(R.string.current_medications) + " (" + allMedicinesCount + ")"
            }
            val medicineRecycler = itemView.findViewById<RecyclerView>(R.id.medicine_recycler_view)
            // Turning nested scrolling off keeps the inner list from scrolling on its own inside
            // the outer one.
            medicineRecycler.layoutManager = LinearLayoutManager(medicineRecycler.context, RecyclerView.VERTICAL, false)
            medicineRecycler.adapter = medicineAdapter
            medicineRecycler.isNestedScrollingEnabled = false
            var medicineList: List<Medicine> = ArrayList()
            // When both flags are set, hypertension takes precedence over diabetes in this
            // filtered list; with neither set, it stays empty.
            if (hypertensionChecked) {
                if (infoItem.medicines != null) {
                    medicineList = infoItem.medicines!!
                        .filter { medicine -> medicine.conditn == "Hypertension" }
                }
            } else if (diabetesChecked) {
                if (infoItem.medicines != null) {
                    medicineList = infoItem.medicines!!
                        .filter { medicine -> medicine.conditn == "Diabetes" }
                }
            }
            medicineAdapter.setMedicines(infoItem.medicines, totPastmedicines)

            val medicinePrescribedRecycler = itemView.findViewById<RecyclerView>(R.id.prescribed_recycler_view)
            medicinePrescribedRecycler.layoutManager = LinearLayoutManager(medicinePrescribedRecycler.context, RecyclerView.VERTICAL, false)
            medicinePrescribedRecycler.adapter = prescribedAdapter
            medicinePrescribedRecycler.isNestedScrollingEnabled = false
            var medicinePrescribedList: List<MedicinesPrescribed> =
                ArrayList()
            if (hypertensionChecked) {
                if (infoItem.medicinesPrescribed != null) {
                    medicinePrescribedList = infoItem.medicinesPrescribed!!
                        .filter { medicine ->
                            medicine.conditn == "Hypertension"
                        }
                }
            } else if (diabetesChecked) {
                if (infoItem.medicinesPrescribed != null) {
                    medicinePrescribedList = infoItem.medicinesPrescribed!!
                        .filter { medicine ->
                            medicine.conditn == "Diabetes"
                        }
                }
            }
            prescribedAdapter.setMedicines(infoItem.medicinesPrescribed)

            // A new row is added only after validateRows accepts the inner list's current rows.
            // The click increments the count captured from this bind, so 3 becomes 4 in the title;
            // the next bind recomputes it from responses.
            itemView.findViewById<Button>(R.id.add_medicine_button).setOnClickListener {
                if (medicineAdapter.validateRows(itemView.findViewById<RecyclerView>(R.id.medicine_recycler_view))) {
                    itemView.findViewById<TextView>(R.id.no_medicines_text).visibility = View.GONE
                    allMedicinesCount++
                    itemView.findViewById<TextView>(R.id.current_medications_title).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.current_medications_title).text = MainActivity.getInstance2().getString(R.string.current_medications) + " (" + allMedicinesCount + ")"
                    medicineAdapter.addMedicine()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MedicineListViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.medicine_parent_recycler, parent, false)

        return MedicineListViewHolder(view)
    }

    override fun onBindViewHolder(holder: MedicineListViewHolder, position: Int) {
        // The add button is enabled only when buttons are enabled and diabetes or hypertension is
        // checked.
        holder.itemView.findViewById<Button>(R.id.add_medicine_button)
            .isEnabled = buttonsEnabled && (diabetesChecked || hypertensionChecked)
        holder.bind(responses!![position])
    }

    override fun getItemCount(): Int {
        return if (responses != null) responses!!.size else 0
    }

    interface Listener
}
