/*
 * Binds a mixed list of date header rows and person rows for an individual search screen. Each
 * Item reports its own view type (DateItem 0, PersonItem 1), which getItemViewType returns and
 * which onCreateViewHolder and onBindViewHolder switch on to pick the layout, the holder and the
 * casts. A person row shows the name, a masked phone number, the age, a gender label, a photo or
 * gender icon, and a CBAC score. A score that is still pending goes to CbacScoreLoader together
 * with refreshCallback, which redraws the whole list. Taps on a row and on its score go out
 * through ClickListener.
 */
package app.search;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.helpers.CbacScoreLoader;
import app.model.CategoryItem;
import app.util2.DatePickerHelper;
import app.util2.ScreeningUtils;
import app.util2.SessionPrefs;
import utils.MaskingUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Locale;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;

public class IndividualSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list, held by reference and not copied. Adapter positions map one-to-one to its
     * indexes, and it must hold only DateItem or PersonItem instances so the casts in
     * onBindViewHolder succeed.
     */
    private List<Item> items;
    private Activity activity;
    private ClickListener listener;
    /**
     * Method reference to refresh, handed to CbacScoreLoader.load; calling it invalidates every
     * row through notifyDataSetChanged.
     */
    private RefreshCallback refreshCallback = this::refresh;


    /**
     * Single callback that redraws the list; the adapter's own instance points at refresh.
     */
    public interface RefreshCallback {
        void onRefresh();
    }
    /**
     * The activity is kept as the Glide context for photo and icon loading.
     */
    public IndividualSearchAdapter(List<Item> list, ClickListener clickListener, Activity activity) {
        this.items = list;
        this.listener = clickListener;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder vh;
        // View type 0 inflates a date header row and 1 a person row, matching the types that
        // DateItem and PersonItem report; no other type has a layout.
        switch (viewType) {

            case 0:
                View v1 = layoutInflater.inflate(R.layout.date_row, parent, false);
                vh = new DateViewHolder(v1);
                break;
            case 1:
                View v2 = layoutInflater.inflate(R.layout.individual_search_row, parent, false);
                vh = new PersonViewHolder(v2);
                break;

            default:
                vh = null;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The holder's type matches the item at this position, so each case pairs DateItem with
        // DateViewHolder and PersonItem with PersonViewHolder.
        switch (holder.getItemViewType()) {

            case 0: DateItem dateItem = (DateItem) items.get(position);
                DateViewHolder dvh = (DateViewHolder) holder;
                dvh.dateText.setText(dateItem.getText());
                break;

            case 1:
                PersonItem personItem = (PersonItem) items.get(position);
                PersonViewHolder pvh = (PersonViewHolder) holder;
                CategoryItem categoryItem = personItem.getInfo();
                // Click handlers are set again on every bind because holders are recycled between
                // rows; the CBAC score string is what a tap on the score view passes to
                // onDetailSelected.
                pvh.setClickActions(categoryItem.getIndividualId(), pvh.cbacView, categoryItem.getCbacScore(), listener);

                // The name is shown when it is present; otherwise the name view is cleared.
                if(categoryItem.getName() != null && !categoryItem.getName().isEmpty()) {
                    pvh.nameView.setText(categoryItem.getName());
                } else {
                    pvh.nameView.setText("");
                }
                // The phone icon is set in both branches. A present number is shown through
                // MaskingUtils.maskSensitiveId, and a null or empty one shows a dash.
                if (categoryItem.getPhoneNumber() != null && !categoryItem.getPhoneNumber().isEmpty()) {
                    pvh.phoneView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_icon, 0, 0, 0);
                    pvh.phoneView.setText(MaskingUtils.maskSensitiveId(categoryItem.getPhoneNumber()));
                }else {
                    pvh.phoneView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_icon, 0, 0, 0);
                    pvh.phoneView.setText("-");
                }

                // Age is computed in whole years from the date of birth when there is one;
                // otherwise the stored age is printed. Locale.ENGLISH keeps the digits ASCII
                // whatever the device locale.
                if (categoryItem.getDateOfBirth() !=null) {
                    pvh.ageView.setText(String.format(Locale.ENGLISH, "%d", DatePickerHelper.getAgeYears(categoryItem.getDateOfBirth())));
                } else {
                    pvh.ageView.setText(String.format(Locale.ENGLISH, "%d", categoryItem.getAge()));
                }
                // The photo and the gender icon are chosen only when a gender is present;
                // otherwise the label is cleared and the placeholder image is shown.
                if(categoryItem.getGender() != null && !categoryItem.getGender().isEmpty()) {
                    pvh.genderView.setText(ScreeningUtils.getGenderOrMaritalLabel(categoryItem.getGender(), true));

                    // Stored photo bytes take priority over the gender icon; they are decoded,
                    // re-encoded as JPEG at quality 100 and decoded again before display.
                    if(categoryItem.getPhoto()!=null && categoryItem.getPhoto().length > 0){
                        Bitmap bmp = BitmapFactory.decodeByteArray(categoryItem.getPhoto(), 0, categoryItem.getPhoto().length);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] byteArray = stream.toByteArray();
                        bmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                        pvh.photo.setImageBitmap(bmp);

                    }else if(categoryItem.getGender().equalsIgnoreCase("M")) {
                        (
                                com.bumptech.glide.Glide.with(activity)
                                        .load(R.drawable.icon_male).circleCrop()
                                        .placeholder(R.drawable.add_photo_new))
                                .into(pvh.photo);
                    } else if(categoryItem.getGender().equalsIgnoreCase("F")) {
                        // Gender codes compare case-insensitively, so "f" also matches here; any
                        // non-empty code other than M or F reaches the transgender icon below. All
                        // three icons are circle-cropped with add_photo_new as the placeholder.
                        com.bumptech.glide.Glide.with(activity)
                                .load(R.drawable.icon_female).circleCrop()
                                .placeholder(R.drawable.add_photo_new)
                                .into(pvh.photo);

                    }else {
                        com.bumptech.glide.Glide.with(activity).load(R.drawable.icon_transgender).circleCrop().placeholder(R.drawable.add_photo_new).into(pvh.photo);

                    }

                } else {
                    pvh.genderView.setText("");
                    // With no gender, the add-photo image itself is loaded and circle-cropped.
                    com.bumptech.glide.Glide.with(activity).load(R.drawable.add_photo_new).circleCrop().into(pvh.photo);
                }

                // A pending score is not drawn in this bind; the loader receives the record and
                // refreshCallback, and this branch sets no score text.
                if(categoryItem.isCbacScorePending()) {
                    CbacScoreLoader.load(categoryItem.getIndividualId(), MainActivity.getInstance2().getDatabaseHelper().getWritableDb(), categoryItem, refreshCallback);
                } else {
                    // A score counts as present unless it is null, empty or a lone dash after
                    // trimming; a present score must parse as an integer.
                    if (categoryItem.getCbacScore() != null && !categoryItem.getCbacScore().isEmpty() && !categoryItem.getCbacScore().trim().equals("-")) {
                        // Scores above 4 are drawn red and those of 4 or below in the label
                        // colour, e.g. "5" is red and "4" is not; both cases use the cbac_normal
                        // label and clear any alert icon.
                        if (Integer.parseInt(categoryItem.getCbacScore()) > 4) {
                            pvh.cbacView.setText(String.format("%s: %s ", MainActivity.getInstance2().getResources().getString(R.string.cbac_normal), categoryItem.getCbacScore()));
                            pvh.cbacView.setTextColor(Color.RED);
                            pvh.cbacView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        } else {
                            pvh.cbacView.setText(String.format("%s: %s ", MainActivity.getInstance2().getResources().getString(R.string.cbac_normal), categoryItem.getCbacScore()));
                            pvh.cbacView.setTextColor(MainActivity.getInstance2().getColor(R.color.login_label_color_55));
                            pvh.cbacView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }

                    } else {
                        // A missing score shows a dash, with the alert icon on the right.
                        pvh.cbacView.setText(String.format("%s: %s ", MainActivity.getInstance2().getResources().getString(R.string.cbac_normal), "-"));
                        pvh.cbacView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_alert, 0);

                    }
                }
                break;
        }
    }
    /**
     * Invalidates the whole list, not just one position.
     */
    private void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Delegates to the item, so the type matches the subclass stored at that position.
        return this.items.get(position).getType();
    }

    /**
     * List entry carrying one person's record; its view type is 1.
     */
    public static class PersonItem extends Item {
        private CategoryItem info;

        @Override
        public int getType() {
            return 1;
        }

        public CategoryItem getInfo(){
            return info;
        }

        public void setInfo(CategoryItem info) {
            this.info = info;
        }
    }

    /**
     * List entry carrying the text of a date header; its view type is 0.
     */
    public static class DateItem extends Item {
        private String text;

        @Override
        public int getType() {
            return 0;
        }

        public String getText(){
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    /**
     * Base for list entries; getType must return 0 or 1 to match a holder layout.
     */
    public static abstract class Item {
        public abstract int getType();
    }

    /**
     * Holder for a header row; the size of 20 is in scaled pixels, the unit
     * TextView.setTextSize(float) uses.
     */
    class DateViewHolder extends RecyclerView.ViewHolder {
        private TextView dateText;

        public DateViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) itemView.findViewById(R.id.date_row);
            dateText.setTextSize(20);
        }
    }

    /**
     * Holder that looks up the person row's views once, so binding does no view lookups.
     */
    public static class PersonViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView ageView;
        private TextView genderView;
        private TextView cbacView;
        private CircleImageView photo;
        private TextView phoneView;

        public PersonViewHolder(View itemView) {
            super(itemView);

            this.photo = (CircleImageView) itemView.findViewById(org.daldanex.ncd.anm.R.id.ind_photo);
            this.nameView = (TextView) itemView.findViewById(org.daldanex.ncd.anm.R.id.ind_name);
            this.genderView = (TextView) itemView.findViewById(org.daldanex.ncd.anm.R.id.ind_gender);
            this.ageView = (TextView) itemView.findViewById(org.daldanex.ncd.anm.R.id.indivi_age);
            this.cbacView = (TextView) itemView.findViewById(org.daldanex.ncd.anm.R.id.ind_cbac_score);
            this.phoneView = (TextView) itemView.findViewById(org.daldanex.ncd.anm.R.id.ind_phonenumber);
        }

        /**
         * Row taps report the individual id. Taps on the given score view report visitNum, which
         * the adapter fills with the CBAC score.
         */
        public void setClickActions(String individualId, TextView cbacView, String visitNum, ClickListener listener) {

            this.itemView.setOnClickListener(v -> dispatchSearchClick(individualId, listener, v));
            cbacView.setOnClickListener(v -> dispatchDetailClick(individualId, listener, visitNum, v));
        }

        /**
         * The tap is ignored when the id is null.
         */
        private static void dispatchSearchClick(String individualId, ClickListener listener, View v) {
            if (individualId != null) {
                listener.onSearchSelected(individualId);
            }
        }

        /**
         * Also gated on the id, even though the id itself is not passed on.
         */
        private static void dispatchDetailClick(String individualId, ClickListener listener, String visitNum, View v) {
            if (individualId != null) {
                listener.onDetailSelected(visitNum);
            }
        }
    }

    /**
     * Receives the two kinds of tap: a row tap with the individual id and a score tap with the
     * score string.
     */
    public interface ClickListener {
        void onSearchSelected(String indid);

        void onDetailSelected(String visit);
    }
}
