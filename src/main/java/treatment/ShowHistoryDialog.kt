/*
 * Shows a patient's vital-sign history in a dialog. newInstance stores the patient ID in the
 * arguments. onCreateView inflates the layout and wires the list and close button. onViewCreated
 * builds a presenter, subscribes to its loading, empty, history and message streams, and then
 * fetches only when the network is up. Each history response is parsed into at most three rows for
 * the adapter.
 */
package treatment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.factory.HistoryPresenterFactory
import app.medicine.HistoryAdapter
import app.presenter.HistoryPresenter
import app.repository.HistoryRepository
import app.ui.setViewVisibility
import app.util2.ScreeningUtils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import com.google.gson.JsonObject

import org.daldanex.ncd.anm.R
import org.daldanex.ncd.choaddtreatment.App
import org.daldanex.ncd.choaddtreatment.model.ShowHistoryModel

class ShowHistoryDialog : DialogFragment() {
    /**
     * Null until onViewCreated builds it; each presenter call is null-safe, so any earlier use
     * does nothing.
     */
    private var presenter: HistoryPresenter? = null
    /**
     * One adapter lives as long as the dialog; setupRecyclerView attaches it, and bindHistoryData
     * replaces its rows.
     */
    private val adapter = HistoryAdapter()

    companion object {
        // Stored in the arguments, so each dialog keeps its own and a recreated one still has it.
        fun newInstance(patientID: String): ShowHistoryDialog {
            return ShowHistoryDialog().apply { arguments = Bundle().apply { putString("patientId", patientID) } }
        }

        // Does nothing if the layout has no progress bar. While loading, the no-history text is
        // hidden; once loading ends it is shown, and bindHistoryData hides it again when rows
        // arrive.
        private fun updateLoadingState(view: View?, isLoading: Boolean) {
            view?.findViewById<ProgressBar>(R.id.progressBar)?.let { progressBar ->
                progressBar.setViewVisibility(if (isLoading) View.VISIBLE else View.GONE)
                view.findViewById<TextView>(R.id.noHistoryText).visibility =
                    if (isLoading) View.GONE else View.VISIBLE
            }
        }

        private fun onMessageReceived(message: String) {
        }
    }

    /**
     * Runs on each empty-state emission with a fixed "Empty" or "NOT Empty" text.
     */
    private fun showEmptyToast(isEmpty: Boolean) {
        Toast.makeText(
            this.requireContext(),
            if (isEmpty) "Empty" else "NOT Empty",
            Toast.LENGTH_SHORT
        )
            .show()
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }

    // Keeps at most three history entries; each entry's fields are read from Gson's untyped maps
    private fun bindHistoryData(response: JsonObject) {
        // Each top-level key becomes the row's date, and its value is a list of entry maps.
        // Numbers arrive as Double, which is why the fields below use as Double and toInt. For
        // example, "sys": 120.9 becomes sys1 = 120.
        val map: Map<String, List<Any>> = Gson().fromJson(
            response,
            object : TypeToken<Map<String, List<Any>>>() {}.type
        )
        val arrivedData = ArrayList<ShowHistoryModel>()
        for ((k, v) in map) {
            // Gson parses untyped JSON into ArrayList and a Map (LinkedTreeMap in older Gson,
            // LinkedHashMap in newer), so these casts match how it reads Object values.
            for (data in v as ArrayList<*>) {
                // Fields missing from an entry keep these defaults of empty text or 0.
                val shm = ShowHistoryModel("", "", 0, 0, 0, 0, 0, 0)
                for ((key, value) in (data as Map<*, *>).entries) {
                    // Set inside the key loop, so an entry with no keys leaves date as "".
                    shm.date = k
                    when (key) {
                        "bpVitals" -> {
                            for ((vitalKey, vitalValue) in (value as Map<*, *>).entries) {
                                when (vitalKey) {
                                    "sys" -> {
                                        shm.sys1 = (vitalValue as Double).toInt()
                                    }

                                    "diast" -> {
                                        shm.diast1 = (vitalValue as Double).toInt()
                                    }

                                    "heartRate" -> {
                                        shm.bpm = (vitalValue as Double).toInt()
                                    }
                                }
                            }
                        }
                        "sugarVitals" -> {
                            for ((vitalKey, vitalValue) in (value as Map<*, *>).entries) {
                                when (vitalKey) {
                                    "rndBldGlc" -> {
                                        shm.rbs = (vitalValue as Double).toInt()
                                    }
                                }
                            }
                        }

                        "userId" -> {
                            shm.userID = value as String
                        }
                    }
                }
                // The break leaves only the inner loop. Each later date key still parses its first
                // entry and then breaks, so no more than three rows are ever kept. Gson keeps JSON
                // key order, so these are the first three entries in that order.
                if (arrivedData.size < 3) {
                    arrivedData.add(shm)
                } else {
                    break
                }
            }
        }

        // With no rows, the no-history text and the adapter's current rows stay as they were.
        if (arrivedData.size > 0) {
            val view = this.requireView()
            view.findViewById<TextView>(R.id.noHistoryText).visibility = View.GONE
            this.adapter.setHistory(arrivedData)
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the DialogFragment attaches the view itself.
        val view = inflater.inflate(R.layout.show_history_pop_up_layout_cho_edt, container, false)
        setupRecyclerView(view)
        setupButtons(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Done in onResume, when the dialog's window exists, to stretch the dialog to full width
        // with height fitted to content.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A fresh repository and presenter are built each time the view is created.
        val repository = HistoryRepository(App.getApiClient())
        presenter = HistoryPresenterFactory(repository).create()
        observeLoading(view, presenter)
        observeEmptyState(presenter)
        observeHistory(presenter)
        observeMessages(view, presenter)
        // Must follow the presenter assignment above; otherwise fetchHistory would be called on
        // null and nothing would load.
        fetchHistoryIfConnected()
    }

    private fun observeLoading(view: View, presenter: HistoryPresenter?) {
        presenter?.loadingState()?.observe(
            this,
            Observer { isLoading ->
                updateLoadingState(view, isLoading)
            })

    }

    private fun observeEmptyState(presenter: HistoryPresenter?) {
        presenter?.emptyState()?.observe(this, Observer<Boolean> { isEmpty ->
            showEmptyToast(isEmpty)
        })
    }

    private fun setupRecyclerView(view: View) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.historyList)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = adapter
        // Keeps the list from taking part in nested scrolling with an enclosing scrolling parent.
        recyclerView.isNestedScrollingEnabled = false
    }

    private fun setupButtons(view: View) {
        view.findViewById<Button>(R.id.closeButton).setOnClickListener { onCloseClick(it) }
    }

    private fun fetchHistoryIfConnected() {
        // When offline, the no-network text is shown and no request is made.
        if (ScreeningUtils.isNetworkAvailable(requireContext())) {
            this.requireView().findViewById<TextView>(R.id.noNetworkText).visibility = View.GONE
            // A missing "patientId" argument is sent as "".
            presenter?.fetchHistory(requireArguments().getString("patientId", ""))
        } else {
            this.requireView().findViewById<TextView>(R.id.noNetworkText).visibility = View.VISIBLE
        }
    }

    private fun observeMessages(view: View, presenter: HistoryPresenter?) {
        // Each message goes to onMessageReceived, whose body is empty.
        presenter?.messages()?.observe(this, Observer { message ->
            onMessageReceived(message)
        })
    }


    private fun observeHistory(presenter: HistoryPresenter?) {
        presenter?.historyData()?.observe(this, Observer<JsonObject> { response ->
            bindHistoryData(response)
        })
    }
}
