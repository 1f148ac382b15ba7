/*
 * Lets the user take or view up to four photographs for the participant's newest "Oral" screening
 * whose ind_state is not 2, and stores each photo as soon as it arrives. createView loads that
 * screening, sets ScreeningFragment's status text and restores stored photos into the buttons. An
 * empty slot launches the camera through PatientLandingFragment, which returns the bytes and a
 * 1-based slot number to onPhotoLoaded. That method shows the image, reveals the next slot,
 * updates sync counts and saves in a transaction, restoring the slot if the save fails.
 * photographs, photoBytes and photoSavedFlags share slot indexes 0 to 3 with photoButtons.
 */
package app.alvarex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.util2.ScreeningUtils;

import app.help.PatientLandingFragment;

import sync.SyncInfo;
import sync.SyncManager;

import java.io.File;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.photograph;
import org.daldanex.ncd.common.ormlite.screening;

import logging.ErrorLogger;

public class OralPhotoPage {
    private RuntimeExceptionDao<photograph, Integer> photoDao;
    private RuntimeExceptionDao<screening, Integer> screeningDao;
    private individual participant;
    private Button saveButton;

    private ImageButton photoButtons[];
    private final int maxPhotos = 4;
    /**
     * Stored photograph rows per slot; null marks a slot with nothing stored yet.
     */
    photograph photographs[];
    /**
     * Image bytes per slot, shown on the button and passed to the photo viewer.
     */
    byte[] photoBytes[];
    /**
     * True for a slot holding a photo; a tap then opens the viewer instead of the camera.
     */
    boolean photoSavedFlags[];

    private Context context;
    private List<photograph> photoList;
    /**
     * Counts the photos restored from the database in restorePhotos.
     */
    int savedCount = 0;
    screening screening;
    /**
     * Set by updatePhotoMarkers when a slot already held a photograph row; savePhoto then
     * overwrites that row's bytes and number.
     */
    boolean hadExistingPhotos;
    /**
     * Set when slot 0 gets its first photograph, and savePhoto then also stores the screening.
     * Nothing resets it, so later saves on this page store the screening again.
     */
    boolean firstPhotoMissing;
    /**
     * Camera output folder, cancer/images under external storage.
     */
    String imageDirectory = Environment.getExternalStorageDirectory()+ File.separator +"cancer" +File.separator +"images";

    private String screenedLabel = "Screened";
    String photographTableName;
    String screeningTableName;

    public OralPhotoPage(Context context) {
        // Table names are read once and used as keys for sync info and sync counts.
        photographTableName = DatabaseTableConfig.extractTableName(photograph.class);
        screeningTableName = DatabaseTableConfig.extractTableName(screening.class);
        hadExistingPhotos = false;
        firstPhotoMissing = false;
        this.context = context;
    }

    /**
     * Turns off every slot, including the empty one restorePhotos revealed, so once stored photos
     * exist this page takes no new ones.
     */
    private void disablePhotoButtons(){
        for(int i = 0 ; i < maxPhotos; i++){
            photoButtons[i].setEnabled(false);
            photoButtons[i].setClickable(false);
        }
    }

    private void bindViews(View view) {
        Button b = (Button) view.findViewById(R.id.cancer_oral_photo_back);
        b.setOnClickListener(OralPhotoPage::onBackClick);
        saveButton = (Button) view.findViewById(R.id.cancer_oral_photo_save);
        saveButton.setOnClickListener(this::onSaveClicked);

        // Each per-slot array is sized to maxPhotos, so one index addresses the same slot in all
        // of them.
        photographs = new photograph[maxPhotos];
        photoBytes = new byte[maxPhotos][];
        photoButtons = new ImageButton[4];
        photoSavedFlags = new boolean[maxPhotos];

        // Photograph Event Handlers
        PatientLandingFragment.getInstance().setPhotoListener((photo, index) -> OralPhotoPage.this.onPhotoLoaded(photo, index));

        photoButtons[0] = (ImageButton) view.findViewById(R.id.register_photoClickButton1);
        photoButtons[0].setOnClickListener(this::onPhotoButton1Click);

        photoButtons[1] = (ImageButton) view.findViewById(R.id.register_photoClickButton2);
        photoButtons[1].setOnClickListener(this::onPhotoButton2Click);

        photoButtons[2] = (ImageButton) view.findViewById(R.id.register_photoClickButton3);
        photoButtons[2].setOnClickListener(this::onPhotoButton3Click);

        photoButtons[3] = (ImageButton) view.findViewById(R.id.register_photoClickButton4);
        photoButtons[3].setOnClickListener(this::onPhotoButton4Click);
    }

    /**
     * Shows a confirmation when the button is in save mode and moves on to the next step.
     */
    private void onSaveClicked(View view) {
        if (saveButton.getText().toString().contains(MainActivity.getInstance2().getString(R.string.save_button))) {
            String message = MainActivity.getInstance2().getResources().getString(R.string.cancer_oral_screening_photograph) + " " + MainActivity.getInstance2().getResources().getString(R.string.saved_successfully);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
        // Moves to oral step 4 whatever the button text is; the text only decides whether the
        // toast appears.
        ScreeningFragment.getInstance().showOralStep(4);
    }

    /**
     * number is 1-based, so slot 1 uses index 0.
     */
    private void onPhotoLoaded(byte[] bytesArray, int number) {
        // Numbers above four are ignored: number 5 gives 4 < 4, which is false.
        if (number - 1 < photoButtons.length) {
            // The old bytes, flag and image are kept so that a failed save can put the slot back.
            byte[] previousBytes = photoBytes[number - 1];
            boolean previousSaved = photoSavedFlags[number - 1];
            photoBytes[number - 1] = bytesArray;
            ImageButton prevBtn = photoButtons[number - 1];
            Drawable previousImage = prevBtn.getDrawable();
            showPhotoOnButton(prevBtn, bytesArray);
            photoSavedFlags[number - 1] = true;
            // Reveals the following slot; number 4 has none.
            if (number < photoButtons.length) {
                photoButtons[number].setVisibility(View.VISIBLE);
            }
            // Must run before the save, because it sets the flags savePhoto reads to decide
            // whether to store the screening and whether to overwrite an existing row.
            updatePhotoMarkers(number);
            savePhotoInTransaction(bytesArray, number);
            // A failed save clears the slot bytes; the slot then goes back to its earlier state.
            if (photoBytes[number - 1] == null) {
                photoBytes[number - 1] = previousBytes;
                photoSavedFlags[number - 1] = previousSaved;
                prevBtn.setImageDrawable(previousImage);
            }
        }
    }

    private void onPhotoButton1Click(View view) {
        // For slot 1, a stored photo opens the viewer; otherwise the camera starts with request
        // code 591. The other three slots work the same way with 592 to 594.
        if (photoSavedFlags[0]) {
            PatientLandingFragment.getInstance().showPhotoDialog(photoBytes[0], 1);
        } else {
            PatientLandingFragment.getInstance().launchCamera(imageDirectory, 591);
        }
    }

    private void onPhotoButton2Click(View view) {
        if (photoSavedFlags[1]) {
            PatientLandingFragment.getInstance().showPhotoDialog(photoBytes[1], 2);
        } else {
            PatientLandingFragment.getInstance().launchCamera(imageDirectory, 592);
        }
    }

    private void onPhotoButton3Click(View view) {
        if (photoSavedFlags[2]) {
            PatientLandingFragment.getInstance().showPhotoDialog(photoBytes[2], 3);
        } else {
            PatientLandingFragment.getInstance().launchCamera(imageDirectory, 593);
        }
    }

    private void onPhotoButton4Click(View view) {
        if (photoSavedFlags[3]) {
            PatientLandingFragment.getInstance().showPhotoDialog(photoBytes[3], 4);
        } else {
            PatientLandingFragment.getInstance().launchCamera(imageDirectory, 594);
        }
    }

    /**
     * Returns Void so it can run as the Callable of callInTransaction. position is the 0-based
     * slot and number the 1-based photo number.
     */
    private Void savePhoto(int position, byte[] photoBytes, int number) {

        // Transaction numbers come from the sync info for the photograph table and this
        // participant, fetched before any write.
        SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(photographTableName, 0, participant.getId());
        // A retake keeps the stored row, so it is updated rather than inserted again.
        if (photographs[position] == null) {
            photographs[position] = new photograph();
        }

        // Only a brand-new first photo stores the screening row. The row is written before the
        // photo that refers to it. A new photo sets the identity and creation fields.
        if(firstPhotoMissing){
            screeningDao.createOrUpdate(screening);
        }
        if (photographs[position].getId() == null) {
            photographs[position].setId(UUID.randomUUID().toString());
            photographs[position].setPhoto(photoBytes);
            photographs[position].setIndividualId(participant);
            photographs[position].setPhotoNumber(number);
            photographs[position].setCreatedUser(ScreeningUtils.getCurrentUser().getId());
            photographs[position].setCreatedTime(new Date());
        }

        // For an existing row, only the bytes and number change; the identity and creation fields
        // stay.
        if(hadExistingPhotos){
            photographs[position].setPhoto(photoBytes);
            photographs[position].setPhotoNumber(number);
        }

        // Every save, new photo or retake, restamps type, screening, subcenter, location, user,
        // time and transaction numbers.
        photographs[position].setType(ScreeningUtils.diseaseCodes.get("Oral"));
        photographs[position].setScreeningId(screening);
        photographs[position].setSubcenterId(ScreeningUtils.getSubcenter());
        photographs[position].setLatLong(MainActivity.getInstance2().getLocationString());
        photographs[position].setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
        photographs[position].setTxnUserId(ScreeningUtils.getCurrentUser().getId());
        photographs[position].setTxnTime(new Date());
        photographs[position].setGlobalTxnNum(syncInfo.getGlobalTxnNum());
        photographs[position].setIndvTxnNum(syncInfo.getIndvTxnNum());
        // A reused row keeps its id, so createOrUpdate updates it; a new UUID leads to an insert.
        photoDao.createOrUpdate(photographs[position]);
        return null;
    }

    /**
     * Fills slots from photographs in list order and reveals the first empty slot. photoList must
     * hold at most four rows, or the button index runs past the array.
     */
    private void restorePhotos(){

        int position = 0;

        for(position = 0; position < photoList.size(); position++) {

            photoButtons[position].setVisibility(View.VISIBLE);
            // Reads from photographs rather than photoList; createView copied the list into
            // photographs in the same order.
            photoBytes[position] = photographs[position].getPhoto();
            showPhotoOnButton(photoButtons[position], photoBytes[position]);
            photoSavedFlags[position] = true;
            savedCount++;
        }
        // After the loop, position equals the number of photos restored, so with two photos the
        // third button (index 2) becomes visible; with four, none is shown.
        if(savedCount < maxPhotos) {
            photoButtons[position].setVisibility(View.VISIBLE);
        }
    }

    /**
     * position is the 1-based slot number. An existing row gives photograph 1 and screening 0, a
     * new first photo gives photograph 0 and screening 1, and any other new photo gives 0 for
     * both. For example, the first capture on an empty page, number 1, finds photographs[0] null
     * and sends photograph 0, screening 1.
     */
    private void updatePhotoMarkers(int position) {

        // LinkedHashMap keeps the photograph entry ahead of the screening entry.
        LinkedHashMap<String, Integer> codes = new LinkedHashMap<>();

        int photographFlag = 1;
        int screeningFlag = 0;

        if (photographs[position - 1] == null) {
            // A new first photo also stores the screening record
            if (position - 1 == 0) {
                firstPhotoMissing = true;
                photographFlag = 0;
                screeningFlag = 1;
            } else {
                photographFlag = 0;
            }
        } else {
            hadExistingPhotos = true;
        }

        codes.put(photographTableName, photographFlag);
        codes.put(screeningTableName, screeningFlag);
        SyncManager.getInstance().updateSyncCounts(participant.getId(), codes);

    }

    /**
     * photoBytes must not be null, since its length is read before decoding.
     */
    private void showPhotoOnButton(ImageButton button, byte[] photoBytes) {
        Bitmap bmp = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
        button.setImageBitmap(bmp);
    }

    /**
     * Initializes the view objects by going to the
     * database and populating the Picture taker with
     * pictures that were previously taken.
     */
    public View createView() {
        // The context must be an Activity for this cast.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        final View view = inflater.inflate(R.layout.cancer_oral_photograph, null);

        participant = PatientLandingFragment.getInstance().getIndividual();
        bindViews(view);

        photoDao = MainActivity.getInstance2().getDatabaseHelper().getPhotographDao();
        screeningDao = MainActivity.getInstance2().getDatabaseHelper().getScreeningDao();
        try {
            // Sorts newest first by created_time and keeps this participant's "Oral" screenings
            // with ind_state null or not 2. Only the first is used; with none, screening stays
            // null.
            List<screening> screenings = screeningDao.queryBuilder().orderBy("created_time", false).where()
                    .eq("individual_id", participant.getId()).and()
                    .eq("screening_type_id", ScreeningUtils.diseaseCodes.get("Oral")).and().raw("( ind_state IS NULL OR ind_state != 2)").query();

            if (null != screenings && screenings.size() > 0) {
                screening = screenings.get(0);
                // The loaded screening must have a workflow action; a null action name becomes an
                // empty label.
                if ( screening.getWorkflowActionId().getAction() == null ) {
                    screenedLabel = "";
                } else {
                    screenedLabel = screening.getWorkflowActionId().getAction();
                }
                // Photos are limited to this participant, type "Oral", the loaded screening, and
                // ind_state null or not 2.
                photoList = photoDao.queryBuilder().where().
                        eq("individual_id", participant.getId()).and().raw("( ind_state IS NULL OR ind_state != 2)")
                                .and().eq("type", ScreeningUtils.diseaseCodes.get("Oral")).and().eq("screening_id", screening.getId()).query();

                if (photoList != null && photoList.size() > 0) {
                    // toArray into a new length-4 array keeps four slots when the list has four or
                    // fewer rows. Later slots stay null, so a new capture there counts as a new
                    // photo.
                    photographs = photoList.toArray(new photograph[maxPhotos]);
                    restorePhotos();
                    disablePhotoButtons();
                }
                // Action ids are compared as integers. Below the "PHC Referred By ASHA" action,
                // the status text is the name of the screening's attribute code, or blank when the
                // code is negative; from that action on, it is the action's own name.
                if(Integer.parseInt(screening.getWorkflowActionId().getId()) < Integer.parseInt(ScreeningUtils.workflowActions.get("PHC Referred By ASHA").getId())) {
                    if(screening.getAttributeId() >= 0) {
                        ScreeningFragment.getInstance().setStatusText(ScreeningUtils.findKeyByValue(ScreeningUtils.statusCodes, screening.getAttributeId()));
                    } else {
                        ScreeningFragment.getInstance().setStatusText("");
                    }
                } else {
                    ScreeningFragment.getInstance().setStatusText(screening.getWorkflowActionId().getAction());
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // Set after loading, so it overrides whatever label the layout had.
        saveButton.setText(MainActivity.getInstance2().getString(R.string.save_next_button));
        return view;
    }

    /**
     * Runs savePhoto inside one database transaction, so the screening row and the photo row are
     * committed or rolled back together.
     */
    protected void savePhotoInTransaction(byte[] bytesArray, int number) {

        final int position = number - 1;
        final byte[] photoBytes = bytesArray;

        try {
            TransactionManager.callInTransaction(MainActivity.getInstance2().getDatabaseHelper().getConnectionSource(),
                    () -> OralPhotoPage.this.savePhoto(position, photoBytes, number));
        } catch (final SQLException e) {
            // A failed transaction is logged and the slot is cleared so the photo is not shown as
            // saved.
            new ErrorLogger(e.getMessage());
            photoSavedFlags[position] = false;
            this.photoBytes[position] = null;
        }
    }

    /**
     * Returns to oral step 2 without saving anything.
     */
    private static void onBackClick(View view) {
        ScreeningFragment.getInstance().showOralStep(2);
    }
}
