/*
 * Shows the stored push notification messages as a newest-first list, each row with title, body,
 * received time and an optional image that opens full size in a zoomable dialog. Each time the
 * fragment resumes, loadMessages queries every fcm_messages row through the ORMLite DAO held by
 * MainActivity's database helper and hands the list to a fresh FcmMessageAdapter. The adapter
 * binds rows through FcmMessageViewHolder, and a tap on an image goes through onPhotoClick to the
 * outer showPhotoDialog, which decodes the raw bytes again. loadMessages relies on the views
 * stored by onCreateView, which the fragment lifecycle runs before onResume.
 */
package app.report;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.fcm_messages;
import org.daldanex.ncd.common.utils.TouchImageView;
import logging.ErrorLogger;

public class FcmMessageFragment extends Fragment {

    View rootView;

    RecyclerView recyclerView;
    TextView noNotificationTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The row list and the empty-state title are looked up once here and kept in fields for
        // loadMessages.
        rootView = inflater.inflate(R.layout.fcm_messages, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.fcm_messages_recycle_view);
        noNotificationTitle = (TextView) rootView.findViewById(R.id.no_notification_title);
        // RecyclerView draws nothing without a layout manager; a vertical linear one gives one
        // message per row.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);


        return rootView;
    }

    /**
     * Loading here rather than in onCreateView rereads the table whenever the fragment comes back
     * into view, so messages stored meanwhile appear.
     */
    @Override
    public void onResume() {
        super.onResume();

        loadMessages();
    }

    /**
     * Builds a new adapter over a fresh query result on every call rather than updating the old
     * one; on an empty result the adapter is removed so no stale rows stay on screen.
     */
    private void loadMessages() {

        RuntimeExceptionDao<fcm_messages, Integer> fcmMessageDao = MainActivity.getInstance2().getDatabaseHelper().getFcmMessagesDao();

        List<fcm_messages> messagesList= null;
        try {
            // Sorts by received_time descending; the text is written year first, as the pattern
            // parsed in onBindViewHolder shows, so text order matches time order and the newest
            // message comes first.
            messagesList = fcmMessageDao.queryBuilder().orderBy("received_time", false).query();
        } catch (SQLException e) {
            // The checked SQLException from the query builder is rethrown unchecked, so a failed
            // query ends the resume with an exception instead of showing an empty list.
            throw new RuntimeException(e);
        }

        if (messagesList.size() > 0) {
            noNotificationTitle.setVisibility(View.GONE);
            RecyclerView.Adapter adapter = new FcmMessageAdapter(messagesList);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            recyclerView.setAdapter(null);
        }

    }

    /**
     * Adapter over a fixed list that it never changes, so getItemCount stays the list size for the
     * adapter's whole life.
     */
    private class FcmMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<fcm_messages> messages;

        public FcmMessageAdapter(List<fcm_messages> messages) {
            this.messages = messages;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fcm_message_row, parent, false);
            return new FcmMessageViewHolder(view);
        }

        /**
         * Opens the dialog only when the message carries at least one image byte; the View
         * argument is not used.
         */
        private void onPhotoClick(fcm_messages message, View v){
            if(message.getAttachedImage() != null && message.getAttachedImage().length > 0 ) {
                showPhotoDialog(message.getAttachedImage());
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates FcmMessageViewHolder
            // instances.
            FcmMessageViewHolder viewHolder = (FcmMessageViewHolder) holder;
            fcm_messages message = messages.get(position);
            if(message != null) {

                if(message.getAttachedImage() != null && message.getAttachedImage().length > 0) {
                    // Re-encode the attached image as JPEG before showing it
                    Bitmap b = BitmapFactory.decodeByteArray(message.getAttachedImage(), 0, message.getAttachedImage().length);
                    if (b != null) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Compressing at quality 100 and decoding the JPEG bytes gives the bitmap
                        // that is shown; if the stored bytes cannot be decoded, b is null and no
                        // bitmap is set.
                        b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] attachedImageByteArray =  stream.toByteArray();
                        Bitmap bitmap = BitmapFactory.decodeByteArray(attachedImageByteArray, 0, attachedImageByteArray.length);
                        viewHolder.image.setImageBitmap(bitmap);
                    }
                    // Visibility is set on every path, so a recycled row never shows an earlier
                    // message's image; INVISIBLE keeps the image's space in the row.
                    viewHolder.image.setVisibility(b != null ? View.VISIBLE : View.INVISIBLE);
                } else {
                    viewHolder.image.setVisibility(View.INVISIBLE);
                }

                viewHolder.title.setText(message.getTitle());
                viewHolder.body.setText(message.getBody());

                try {
                    // Turns the stored 24-hour text into day-month-year with a 12-hour clock, so a
                    // stored time of 14:05:30 shows as 02:05 PM and the seconds are dropped.
                    SimpleDateFormat inputSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    Date inputDate = inputSdf.parse(message.getReceivedTime());

                    SimpleDateFormat outputSdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a");

                    viewHolder.receivedTime.setText(outputSdf.format(inputDate));

                } catch (ParseException e) {
                    // When the text does not match the input pattern, the raw stored string is
                    // shown unchanged and an ErrorLogger is built with the exception.
                    viewHolder.receivedTime.setText(message.getReceivedTime());
                    new ErrorLogger("Date Parse Exception FCM Received Date",e);
                }


                // Set on every bind, replacing the listener from the row's earlier message, and
                // captures this row's message.
                viewHolder.image.setOnClickListener(v -> {
                    onPhotoClick(message, v );
                });

            }
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    }



    /**
     * Holds the four row views found once when a row is inflated, so binding does not search the
     * view tree again.
     */
    public static class FcmMessageViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private TextView title;
        private TextView body;
        private TextView receivedTime;

        public FcmMessageViewHolder(View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.fcm_image);
            title = itemView.findViewById(R.id.fcm_title);
            body = itemView.findViewById(R.id.fcm_body);
            receivedTime = itemView.findViewById(R.id.fcm_received_time);

        }
    }

    /**
     * Decodes the stored bytes, not the re-encoded row bitmap, into a TouchImageView in a
     * title-less dialog. The layout's cancel button closes the dialog and its set button is
     * hidden, so closing is the only action offered.
     */
    private void showPhotoDialog(byte[] imageArray) {

        // The dialog uses the MainActivity instance from getInstance2 as its context.
        Dialog myDialog = new Dialog(MainActivity.getInstance2());
        myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myDialog.setContentView(org.daldanex.ncd.anm.R.layout.view_photo_dialog);

        TouchImageView img = (TouchImageView) myDialog.findViewById(org.daldanex.ncd.anm.R.id.img);
        Bitmap myBitmap = BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
        img.setImageBitmap(myBitmap);

        Button clearButton = myDialog.findViewById(org.daldanex.ncd.anm.R.id.numberpicker_cancel);
        clearButton.setOnClickListener(e -> dismissDialog(myDialog, e));


        Button selectButton = myDialog.findViewById(org.daldanex.ncd.anm.R.id.numberpicker_set);
        selectButton.setVisibility(View.GONE);

        myDialog.show();
    }

    /**
     * The View parameter only lets this match a click listener through the lambda; it is ignored.
     */
    private static void dismissDialog(Dialog myDialog, View v) {
        myDialog.dismiss();
    }


}
