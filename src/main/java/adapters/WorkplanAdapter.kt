/*
 * Binds a list of workplan entries to rows inflated from row_workplan_list_details for a
 * RecyclerView. onCreateViewHolder inflates a row, onBindViewHolder hands the entry at that
 * position to ItemViewHolder.bind, and bind fills every view in the row. The row shows the name,
 * age, masked phone, gender label, a photo or gender icon, an optional note and a score, and it
 * wires click handlers. Which score and action views appear depends on screenType. Taps on the
 * score or the action icon go to subItemClickListener, so setSubItemClickListener must be called
 * before those views can be tapped.
 */
package adapters

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayOutputStream
import java.util.Locale

import listeners.SubItemClickListener
import model.WorkplanItem

import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.R

import app.util2.ScreeningUtils
import utils.MaskingUtils

/**
 * The activity is used for Glide loads and for the two pending-screen labels. When it is null, no
 * gender icon is loaded and those two label checks compare screenType against null.
 */
class WorkplanAdapter(private val items: List<WorkplanItem>?, val screenType: String?, val activity: Activity?) : RecyclerView.Adapter<WorkplanAdapter.ItemViewHolder>() {

    /**
     * This is read only inside the score and action-icon click lambdas. Binding works without it,
     * but a tap before setSubItemClickListener throws UninitializedPropertyAccessException.
     */
    private lateinit var subItemClickListener: SubItemClickListener

    fun setSubItemClickListener(subItemClickListener: SubItemClickListener) {
        this.subItemClickListener = subItemClickListener
    }

    /**
     * It is an inner class so bind can read screenType, activity and subItemClickListener from the
     * adapter.
     */
    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The item may be null, as onBindViewHolder passes items?.get(position). Every access
         * below is null-guarded, so a null item yields empty or placeholder values.
         */
        fun bind(item: WorkplanItem?) {
            itemView.findViewById<TextView>(R.id.nameText).text = item?.name
            // Locale.ENGLISH keeps ASCII digits whatever the device locale, so age 42 becomes
            // "42". A null age is formatted by Formatter as the text "null".
            itemView.findViewById<TextView>(R.id.ageText).text =
                String.format(Locale.ENGLISH, "%d", item?.age)
            itemView.findViewById<TextView>(R.id.phoneText).text = item?.mobileNumber
            // The run block evaluates to Unit, which is never null. The elvis branch below
            // therefore runs only when mobileNumber itself is null, and both null and empty
            // numbers show "-" with the phone icon.
            item?.mobileNumber?.run {
                if (isNotEmpty()) {
                    itemView.findViewById<TextView>(R.id.phoneText).setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_icon, 0, 0, 0)
                    itemView.findViewById<TextView>(R.id.phoneText).text = MaskingUtils.maskSensitiveId(item.mobileNumber)
                } else {
                    itemView.findViewById<TextView>(R.id.phoneText).setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_icon, 0, 0, 0)

                    itemView.findViewById<TextView>(R.id.phoneText).text = "-"
                }
            }?: run{
                itemView.findViewById<TextView>(R.id.phoneText).setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_icon, 0, 0, 0)
                itemView.findViewById<TextView>(R.id.phoneText).text = "-"
            }

            // The raw genderId set here is replaced at once by the label that
            // ScreeningUtils.getGenderOrMaritalLabel returns for it.
            itemView.findViewById<TextView>(R.id.genderText).text = item?.genderId
            (ScreeningUtils.getGenderOrMaritalLabel(item?.genderId, true).also { itemView.findViewById<TextView>(R.id.genderText).text = it })

            // A photo with bytes is shown as a bitmap. An empty photo array falls to the gender
            // icon, the same as a null photo in the elvis branch below.
            item?.photo?.let {
                if (it.isNotEmpty() && !it.equals("")) {
                    // The stored bytes are decoded, re-encoded as JPEG at quality 100 and decoded
                    // again before display, so the view always receives a bitmap that has passed
                    // through JPEG encoding.
                    val bitmap = BitmapFactory.decodeByteArray(item.photo, 0, item.photo!!.size)
                    val byteArrayOutputStream = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                    val compressedByteArray = byteArrayOutputStream.toByteArray()
                    val compressedBitmap =
                        BitmapFactory.decodeByteArray(compressedByteArray, 0, compressedByteArray.size)
                    itemView.findViewById<CircleImageView>(R.id.profileImage).setImageBitmap(compressedBitmap)
                } else {
                    // The String? equals extension is case-sensitive and returns false for a null
                    // genderId. Only "M" and "F" pick the male and female icons, and anything
                    // else, including null or "m", gets the transgender icon.
                    if (item?.genderId.equals("M")) {
                        activity?.let {
                            Glide.with(it).load(R.drawable.icon_male).
                            circleCrop().placeholder(R.drawable.add_photo_new).into(itemView.findViewById<CircleImageView>(R.id.profileImage))
                        }
                    } else if (item?.genderId.equals("F")) {
                        activity?.let {
                            Glide.with(it).load(R.drawable.icon_female).
                            circleCrop().placeholder(R.drawable.add_photo_new).into(itemView.findViewById<CircleImageView>(R.id.profileImage))
                        }
                    } else {
                        activity?.let {
                            Glide.with(it).load(R.drawable.icon_transgender).
                            circleCrop().placeholder(R.drawable.add_photo_new).into(itemView.findViewById<CircleImageView>(R.id.profileImage))
                        }
                    }
                }
            } ?:run{
                // This matches the empty-photo branch above and is used when the photo is null.
                // Glide shows add_photo_new while the circle-cropped icon loads.
                if (item?.genderId.equals("M")) {
                    activity?.let {
                        Glide.with(it).load(R.drawable.icon_male).
                        circleCrop().placeholder(R.drawable.add_photo_new).into(itemView.findViewById<CircleImageView>(R.id.profileImage))
                    }
                } else if (item?.genderId.equals("F")) {
                    activity?.let {
                        Glide.with(it).load(R.drawable.icon_female).
                        circleCrop().placeholder(R.drawable.add_photo_new).into(itemView.findViewById<CircleImageView>(R.id.profileImage))
                    }
                } else {
                    activity?.let {
                        Glide.with(it).load(R.drawable.icon_transgender).
                        circleCrop().placeholder(R.drawable.add_photo_new).into(itemView.findViewById<CircleImageView>(R.id.profileImage))
                    }
                }
            }


            // The note view is hidden first and shown again only for a non-blank note, so a
            // recycled row never shows an earlier note.
            itemView.findViewById<TextView>(R.id.noteText).visibility = View.GONE
            item?.reason?.let {
                if (!it.isBlank()) {
                    val noteTextView = itemView.findViewById<TextView>(R.id.noteText)
                    noteTextView.visibility = View.VISIBLE
                    noteTextView.text = it
                }
            }

            // A new listener is set on every bind and replaces the one left by the row's previous
            // item. It therefore always acts on the item bound last.
            itemView.setOnClickListener {
                item?.let {
                    // Only rows with a non-empty id open screen 55; the bundle also carries
                    // the current anmId as userName.
                    if (it.id != null && it.id?.isNotEmpty() == true) {
                        val bundle = Bundle()
                        bundle.putString("cphm_id", it.id)
                        bundle.putString("userName", MainActivity.getInstance2().anmId)
                        MainActivity.getInstance2().showScreen(55, bundle)
                    }
                }
            }

            // On the pending CBAC and pending enrollment screens, both the score text and the
            // action icon are hidden and no listener is attached to either.
            if (screenType.equals(activity?.resources?.getString(R.string.lbl_pending_cbac)) || screenType.equals(activity?.resources?.getString(R.string.lbl_pending_enrollment_info))){
                itemView.findViewById<TextView>(R.id.cbacScoreText).visibility = View.GONE
                itemView.findViewById<ImageView>(R.id.actionIcon).visibility = View.GONE
            }else {
                // A non-blank score must parse as an integer. Scores above 4 are shown in red, so
                // "7" gives the cbac_normal label followed by ":7 " in red. "4" or lower uses
                // login_label_color_55.
                if (!item?.score.isNullOrBlank()) {
                    if (Integer.valueOf(item?.score.toString()) > 4) {
                        itemView.findViewById<TextView>(R.id.cbacScoreText).text =
                            String.format(
                                "%s:%s ",
                                MainActivity.getInstance2().getString(R.string.cbac_normal),
                                item?.score
                            )
                        (itemView.findViewById<TextView>(R.id.cbacScoreText)).setTextColor(Color.RED)
                    } else {
                        itemView.findViewById<TextView>(R.id.cbacScoreText).text =
                            String.format(
                                "%s:%s ",
                                MainActivity.getInstance2().getString(R.string.cbac_normal),
                                item?.score
                            )
                        (itemView.findViewById<TextView>(R.id.cbacScoreText)).setTextColor(
                            MainActivity.getInstance2().getColor(R.color.login_label_color_55)
                        )
                    }
                } else {
                    // A null or blank score shows "-" after the label, with ic_alert drawn at the
                    // end of the text.
                    itemView.findViewById<TextView>(R.id.cbacScoreText).text =
                        String.format(
                            "%s:%s ",
                            MainActivity.getInstance2().getString(R.string.cbac_normal),
                            "-"
                        )
                    itemView.findViewById<TextView>(R.id.cbacScoreText).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_alert, 0)
                }

                // adapterPosition is read when the tap happens, not at bind time, so it reflects
                // the row's current position.
                itemView.findViewById<TextView>(R.id.cbacScoreText).setOnClickListener {
                    subItemClickListener.onCbacScoreClick(item, adapterPosition)
                }

                // The listed screen labels are compared ignoring case, and only those screens get
                // a clickable action icon. For every other screen the icon is hidden.
                if(screenType?.equals(MainActivity.getInstance2().resources.getString(R.string.lbl_pending_screening),true)!! ||
                    screenType.equals(MainActivity.getInstance2().resources.getString(R.string.lbl_uncontrolled_monthly_check_up),true) ||
                    screenType.equals(MainActivity.getInstance2().resources.getString(R.string.lbl_controlled_monthly_check_up),true) ||
                    screenType.equals(MainActivity.getInstance2().resources.getString(R.string.lbl_specialist_advice_visit),true) ||
                    screenType.equals(MainActivity.getInstance2().resources.getString(R.string.lbl_referred_not_reached),true) ||
                    screenType.equals(MainActivity.getInstance2().resources.getString(R.string.lbl_lost_follow_up),true) ||
                    screenType.equals(MainActivity.getInstance2().resources.getString(R.string.lbl_unactionable),true)){

                    itemView.findViewById<ImageView>(R.id.actionIcon).setOnClickListener {
                        subItemClickListener.onActionIconClick(item, adapterPosition)
                    }

                }else{
                    itemView.findViewById<ImageView>(R.id.actionIcon).visibility = View.GONE
                }
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        // attachToRoot is false because RecyclerView adds the row to the parent itself. Passing
        // the parent still applies its layout params.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_workplan_list_details, parent, false)
        return ItemViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        // If items is null, bind receives null.
        holder.bind(items?.get(position))
    }

    /**
     * The row count is read from items each time RecyclerView asks, so it follows the list passed
     * to the constructor.
     */
    override fun getItemCount(): Int = items!!.size
}
