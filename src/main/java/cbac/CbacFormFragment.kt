/*
 * Fragment that shows the CBAC form and fills it from a stored individual. onCreateView inflates
 * the layout and takes an optional "cphm_id" argument. onViewCreated runs after it and looks up
 * individuals whose id equals that value. If any match, it passes the view and the first match to
 * CbacForm.populateForm. The DAO is taken from MainActivity when the fragment is constructed, and
 * the views map is emptied when the view is destroyed.
 */
package cbac

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.cbac.CbacForm
import com.j256.ormlite.dao.RuntimeExceptionDao
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.R
import org.daldanex.ncd.common.ormlite.individual
import java.util.LinkedHashMap

open class CbacFormFragment : Fragment() {
    private val views: MutableMap<Int, View?> = LinkedHashMap()
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_cbac_form, container, false)
        val bundle = arguments
        if (bundle != null) {
            // Without this key cphmId stays null, and the form is left unfilled.
            if (bundle.containsKey("cphm_id")) {
                cphmId = bundle.getString("cphm_id")
            }
        }
        return view
    }

    /**
     * This runs during construction, before any lifecycle callback, so MainActivity's instance and
     * database helper must already be set up.
     */
    private var individualDao: RuntimeExceptionDao<individual, Int>? =
        MainActivity.getInstance2().getDatabaseHelper().getIndividualDao()
    private var cphmId: String? = null
    private var individuals: List<individual>? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no id the query is skipped and individuals stays null.
        if (cphmId != null) {
            individuals = individualDao!!.query(
                individualDao!!.queryBuilder()
                    .where().eq("id", cphmId)
                    .prepare()
            )
        }
        // This covers both a missing id and an id that matched no row. If several rows match, only
        // the first is used.
        if (!individuals.isNullOrEmpty()) {
            CbacForm.populateForm(
                view,
                individuals?.get(0)!!,
                context as Activity,
                2
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    private fun clearViews() {
        views.clear()
    }
}
