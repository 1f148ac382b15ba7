/*
 * Lists uploaded files by name, each row with a remove button. addFile appends a file record and
 * redraws the list. Tapping remove drops the entry from the in-memory list, deletes the matching
 * tele_consult_proofs rows from the database and then animates the row out.
 */
package app.medicine

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.j256.ormlite.stmt.DeleteBuilder
import com.j256.ormlite.stmt.Where
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.R
import org.daldanex.ncd.choaddtreatment.model.TreatmentFiles
import org.daldanex.ncd.common.ormlite.tele_consult_proofs

class UploadedFilesAdapter : RecyclerView.Adapter<UploadedFilesAdapter.FileViewHolder>() {
    val files: MutableList<TreatmentFiles.TeleconFile?>? = ArrayList()
    private var selectedIndex = -1

    fun addFile(fileName: String?, uploadId: String?, fileType: String?) {
        val file = TreatmentFiles.TeleconFile()
        file.fileName = fileName
        file.uploadId = uploadId
        file.fileType = fileType
        files?.add(file)
        notifyDataSetChanged()
    }

    /**
     * The entry leaves the list before notifyItemRemoved so the item count already matches. The
     * ORMLite delete runs on the calling thread and matches rows whose id column equals
     * documentID.
     */
    fun removeFile(position: Int, documentID: String) {
        files?.removeAt(position)
        val deleteBuilder: DeleteBuilder<tele_consult_proofs?, Int>? =
            MainActivity.getInstance2().databaseHelper
                .teleConsultProofsDao.deleteBuilder()
        val where: Where<tele_consult_proofs?, Int>? = deleteBuilder?.where()
        if (where != null) {
            where.eq("id", documentID)
        }
        deleteBuilder?.delete()
        notifyItemRemoved(position)
    }

    inner class FileViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(infoItem: String, documentID: String) {
            itemView.findViewById<TextView>(R.id.file_name_text).text = infoItem
            val removeButton = itemView.findViewById<ImageView>(R.id.remove_file_button)
            removeButton.setOnClickListener {
                // Reads adapterPosition at click time because earlier removals shift rows; at -1
                // the holder has no position and the click is ignored.
                if (adapterPosition > -1) {
                    selectedIndex = adapterPosition
                    removeFile(selectedIndex, documentID)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.upload_file_row_item, parent, false)
        return FileViewHolder(view)
    }

    /**
     * A null entry, file name or upload ID falls back to an empty string. The upload ID passed
     * here is what removeFile matches against the id column.
     */
    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        val fileName = files?.get(position)?.fileName ?: ""
        val documentID = files?.get(position)?.uploadId ?: ""
        holder.bind(fileName, documentID)
    }

    override fun getItemCount(): Int {
        return files?.size ?: 0
    }
}
