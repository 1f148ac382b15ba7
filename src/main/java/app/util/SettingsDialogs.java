/*
 * Builds the settings dialogs (go-home and logout confirmation, VIA training question, biometric
 * opt-in, language picker) on the activity from MainActivity.getInstance2(), and wraps screen
 * navigation calls. Answers are stored through SessionPrefs, and the VIA answer is also written as
 * JSON into a subcenter_profile row. Choosing a language takes two steps: showLanguageDialog lists
 * names through LanguageAdapter, which records the clicked name in the static selectedLanguage,
 * and OK opens showLanguageConfirm, whose yes handler maps that name back to its key, applies the
 * locale and saves it. The confirm handler reads the instance's languageNames, so it needs the
 * same instance that showed the picker.
 */
package app.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import analytics.AnalyticsTracker;
import app.care.CareAreaLayout;
import logging.ErrorLogger;
import app.events.TelemetrySerializer;
import app.util2.ScreeningUtils;
import app.util2.SessionPrefs;
import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.subcenter_profile;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsDialogs {
    /**
     * Display name of the last clicked language; static, so every instance shares it and it
     * outlives the dialog that set it.
     */
    private static String selectedLanguage;
    /**
     * Parallel to languageKeys: the name at index i belongs to the key at index i, which is how a
     * picked name is turned into a locale key.
     */
    private ArrayList<String> languageNames = null;
    private ArrayList<String> languageKeys = null;
    private RadioButton languageRadio;
    Dialog languageDialog;

    // Confirm navigation to the home screen
    public static void showGoHomeConfirm() {
        // Yes routes through onGoHomeConfirmed by user role; No only cancels the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
        builder.setTitle(MainActivity.getInstance2().getResources().getString(R.string.are_you_sure));
        builder.setMessage(MainActivity.getInstance2().getResources().getString(R.string.go_home_screen));
        builder.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.yes), (dialog, id) -> onGoHomeConfirmed(dialog, id));
        builder.setNegativeButton(MainActivity.getInstance2().getResources().getString(R.string.no), (dialog, id) -> onGoHomeCancelled(dialog, id));
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Confirm logout
    public static void showLogoutConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
        builder.setTitle(MainActivity.getInstance2().getResources().getString(R.string.are_you_sure));
        builder.setMessage(MainActivity.getInstance2().getResources().getString(R.string.confirm_logout));
        builder.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.yes), (dialog, id) -> onLogoutConfirmed(dialog, id));
        builder.setNegativeButton(MainActivity.getInstance2().getResources().getString(R.string.no), (dialog, id) -> onLogoutCancelled(dialog, id));
        AlertDialog alert = builder.create();
        alert.show();
    }

    //Via Training Popup
    public static void showViaPopup() {
        final Dialog viaTrainingDialog = new Dialog(MainActivity.getInstance2());
        viaTrainingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        viaTrainingDialog.setContentView(R.layout.via_popup);

        // Sized from the display, for example a 1080x1920 screen gives 864 x 672 pixels (80%
        // width, 35% height).
        int width = (int) (MainActivity.getInstance2().getResources().getDisplayMetrics().widthPixels * 0.8);
        int height = (int) (MainActivity.getInstance2().getResources().getDisplayMetrics().heightPixels * 0.35);
        viaTrainingDialog.getWindow().setLayout(width, height);
        viaTrainingDialog.setCancelable(true);
        // A mutable holder the listener lambdas can capture and change; it starts false, so
        // pressing OK without a choice saves false.
        AtomicBoolean viaTrainedParam = new AtomicBoolean(false);
        RadioButton viaTrainedYes = viaTrainingDialog.findViewById(R.id.popup_via_yes);
        RadioButton viaTrainedNo = viaTrainingDialog.findViewById(R.id.popup_via_no);
        ImageView viaTrainingCross = viaTrainingDialog.findViewById(R.id.img_close);
        Button viaTrainingOk = viaTrainingDialog.findViewById(R.id.button_via_ok);

        viaTrainingCross.setOnClickListener(view -> onViaCloseClicked(viaTrainingDialog, view));

        viaTrainedYes.setOnCheckedChangeListener((buttonView, isChecked) -> onViaYesChecked(viaTrainedParam, buttonView, isChecked));

        viaTrainedNo.setOnCheckedChangeListener((buttonView, isChecked) -> onViaNoChecked(viaTrainedParam, buttonView, isChecked));

        viaTrainingOk.setOnClickListener(view -> closeViaPopupAndSave(viaTrainingDialog, viaTrainedParam, view));

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.getInstance2());

        // Prefills only when the key exists; a stored true checks Yes and disables both buttons so
        // the answer is locked here, while a stored false checks No but stays editable. The
        // checked-change listeners are already attached, so setChecked also updates the holder.
        if (settings.contains("isVIATrained")) {
            if (SessionPrefs.getBooleanPreference("isVIATrained")) {
                viaTrainedYes.setChecked(true);
                viaTrainedParam.set(true);
                viaTrainedYes.setEnabled(false);
                viaTrainedNo.setEnabled(false);
            } else {
                viaTrainedNo.setChecked(true);
                viaTrainedParam.set(false);
            }
        }

        viaTrainingDialog.show();
    }

    /**
     * Reuses the ANM's existing type-1 profile row when the query finds one, copying its columns
     * and parsing its JSON so other keys are kept; otherwise it starts a new entity with a random
     * UUID and a JSON holding only anmId. It then sets isVIATrained, stamps transaction fields and
     * writes the row. A JSONException is logged and nothing is written, neither row nor
     * preference.
     */
    public static void saveViaTrained(boolean viaTrainedParam) {
        try {
            final RuntimeExceptionDao<subcenter_profile, Integer> subcenter_profileDao = MainActivity.getInstance2()
                    .getDatabaseHelper().getSubcenterProfileDao();
            subcenter_profile s = new subcenter_profile();
            JSONObject jsonObject = null;
            // Matches rows by the anmId inside the JSON data column; only the first matching row
            // is read.
            String sql = "SELECT *\n" +
                    "FROM subcenter_profile s\n" +
                    "WHERE s.type_of_update = 1\n" +
                    "\tAND " + "json_extract(s.data, '$.anmId')" + " = ?";
            Cursor cursor = MainActivity.getInstance2().getDatabaseHelper().getWritableDb().rawQuery(sql,
                    new String[] { String.valueOf(MainActivity.getInstance2().getAnmId()) });

            if (cursor != null && cursor.moveToFirst()) {
                s.setId(cursor.getString(cursor.getColumnIndex("id")));
                s.setApprovalStatus(cursor.getInt(cursor.getColumnIndex("approval_status")));
                s.setCreatedUser(cursor.getString(cursor.getColumnIndex("created_user")));
                s.setCreatedTime(cursor.getString(cursor.getColumnIndex("created_time")));
                s.setData(cursor.getString(cursor.getColumnIndex("data")));
                s.setIndState(cursor.getInt(cursor.getColumnIndex("ind_state")));
                s.setIndividualId(cursor.getString(cursor.getColumnIndex("individual_id")));
                s.setTypeOfUpdate(cursor.getInt(cursor.getColumnIndex("type_of_update")));
                jsonObject = new JSONObject(s.getData());
                cursor.close();
            } else {
                // New-row branch: the id must be set here because createOrUpdate decides insert or
                // update by id.
                s.setId(UUID.randomUUID().toString());
                s.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
                s.setCreatedDate(new Date());
                jsonObject = new JSONObject();
                jsonObject.put("anmId", MainActivity.getInstance2().getAnmId());
            }

            jsonObject.put("isVIATrained", viaTrainedParam);

            // Every save resets approval: the status is set to 2, even when the value is unchanged.
            s.setTypeOfUpdate(1);
            s.setData(jsonObject.toString());
            s.setApprovalStatus(2);
            // The "no_ind" + subcenter id string (for example "no_ind42" for subcenter 42) is also
            // the key passed to nextIndividualTxnNum, so both must be built the same way.
            s.setIndividualId("no_ind" + ScreeningUtils.getSubcenter().getId());
            s.setSubcenterId(ScreeningUtils.getSubcenter());
            s.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            s.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            s.setTxnDate(new Date());
            // Both the tablet-wide and the per-individual transaction numbers are drawn on every
            // save.
            s.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
            s.setIndvTxnNum(
                    ScreeningUtils.nextIndividualTxnNum(
                            DatabaseTableConfig.extractTableName(subcenter_profile.class),
                            "no_ind" + ScreeningUtils.getSubcenter().getId(),
                            ScreeningUtils.getCurrentUser().getId(), ScreeningUtils.getSubcenter(),
                            MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(),
                            MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()));

            // Updates the row when the copied id already exists, else inserts it.
            subcenter_profileDao.createOrUpdate(s);
            // Written only after the database call returns, so the preference follows a completed
            // save.
            SessionPrefs.setBooleanPreference("isVIATrained", viaTrainedParam);
        } catch (JSONException e) {
            new ErrorLogger("JSON Exception SC Profile", e);
        }
    }

    private static void closeViaPopupAndSave(Dialog viaTrainingDialog,
                                             AtomicBoolean viaTrainedParam, View view) {
        // The dialog closes first; the save then runs on the calling thread.
        viaTrainingDialog.cancel();
        saveViaTrained(viaTrainedParam.get());
    }

    /**
     * Sets the default locale and updates the resource configuration, then detaches and
     * re-attaches the fragment tagged CPHM_FRAGMENT in two transactions.
     */
    private static void applyLanguage(Context context, String languageKey) {
        MainActivity.getInstance2().invalidateOptionsMenu();
        Locale locale = new Locale(languageKey);
        Locale.setDefault(locale);
        // A fresh Configuration with only the locale set is what is passed to updateConfiguration.
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config,
                context.getResources().getDisplayMetrics());
        // Detach and re-attach the current fragment so it is redrawn with the new locale
        Fragment f = MainActivity.getInstance2().getSupportFragmentManager().findFragmentByTag("CPHM_FRAGMENT");
        FragmentTransaction ft = MainActivity.getInstance2().getSupportFragmentManager().beginTransaction();
        ft.detach(f);
        ft.commit();
        // Runs the detach now, so it is complete before the attach transaction is queued.
        MainActivity.getInstance2().getSupportFragmentManager().executePendingTransactions();
        ft = MainActivity.getInstance2().getSupportFragmentManager().beginTransaction();
        ft.attach(f);
        ft.commit();
    }

    public static void showBioAuthPrompt() {
        AlertDialog.Builder alert_bioAuth = new AlertDialog.Builder(MainActivity.getInstance2());
        // Not cancelable, so the user must press Agree or Disagree, and either one writes
        // bioAuthEnabled.
        alert_bioAuth.setTitle(MainActivity.getInstance2().getString(R.string.enable_bio_auth) + "?")
                .setMessage(MainActivity.getInstance2().getString(R.string.enable_bio_auth_message))
                .setCancelable(false)
                .setPositiveButton(MainActivity.getInstance2().getString(R.string.agree), (dialog, id) -> onBioAuthAgree(dialog, id))
                .setNegativeButton(MainActivity.getInstance2().getString(R.string.disagree), (dialog, id) -> onBioAuthDisagree(dialog, id));
        AlertDialog alert = alert_bioAuth.create();
        alert.show();
    }

    private static void onBioAuthAgree(DialogInterface dialog, int id) {
        dialog.dismiss();
        SessionPrefs.setBooleanPreference("bioAuthEnabled", true);
    }

    private static void onBioAuthDisagree(DialogInterface dialog, int id) {
        dialog.dismiss();
        SessionPrefs.setBooleanPreference("bioAuthEnabled", false);
    }

    private static void onGoHomeConfirmed(DialogInterface dialog, int id) {
        // Users with role id 9 go to screen 51; every other role goes to screen 1.
        if (ScreeningUtils.getCurrentUser().getUserRoleId() == 9)
            MainActivity.getInstance2().showScreen(51, null);
        else
            MainActivity.getInstance2().showScreen(1, null);
    }

    private static void onGoHomeCancelled(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private static void onLogoutConfirmed(DialogInterface dialog, int id) {
        // Logs the event, resets the care area to -1, then shows screen 0.
        AnalyticsTracker.tracker.track(TelemetrySerializer.buildTelemetryJson("Logout ", "Yes ", "Button Pressed", ""));
        CareAreaLayout.setCareArea(-1);
        MainActivity.getInstance2().showScreen(0, null);
    }

    private static void onLogoutCancelled(DialogInterface dialog, int id) {
        dialog.cancel();
        AnalyticsTracker.tracker.track(TelemetrySerializer.buildTelemetryJson("Logout ", "No ", "Button Pressed", ""));
    }

    private static void onViaCloseClicked(Dialog viaTrainingDialog, View view) {
        viaTrainingDialog.cancel();
    }

    /**
     * Unchecked events are ignored, so only the button that becomes checked changes the stored
     * value.
     */
    private static void onViaYesChecked(AtomicBoolean viaTrainedParam, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            viaTrainedParam.set(true);
        }
    }

    private static void onViaNoChecked(AtomicBoolean viaTrainedParam, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            viaTrainedParam.set(false);
        }
    }

    /**
     * The context is carried into the yes handler, where applyLanguage updates its resources.
     */
    public void showLanguageConfirm(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance2());
        builder.setTitle(MainActivity.getInstance2().getResources().getString(R.string.are_you_sure));
        builder.setMessage(MainActivity.getInstance2().getResources().getString(R.string.change_lang));

        builder.setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.yes),
                (dialog, id) -> onLanguageConfirmed(context, dialog, id));

        builder.setNegativeButton(MainActivity.getInstance2().getResources().getString(R.string.no),
                (dialog, id) -> onLanguageCancelled(dialog, id));

        builder.show();
    }

    /**
     * Reloads names and keys from resources and builds a new adapter each time, so the adapter's
     * selection state starts fresh; selectedLanguage is static and is not cleared here.
     */
    public void showLanguageDialog() {
        AnalyticsTracker.tracker.track(TelemetrySerializer.buildTelemetryJson("Language ", "Button Pressed ", "Screen Shown", ""));
        languageRadio = null;
        languageNames = new ArrayList<>(
                Arrays.asList(MainActivity.getInstance2().getResources()
                        .getStringArray(R.array.language_option)));
        languageKeys = new ArrayList<>(
                Arrays.asList(MainActivity.getInstance2().getResources()
                        .getStringArray(R.array.language_option_key)));

        languageDialog = new Dialog(MainActivity.getInstance2());
        languageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        languageDialog.setContentView(R.layout.language_dialog);

        ListView languageListView = languageDialog.findViewById(R.id.lv_language);
        Button okButton = languageDialog.findViewById(R.id.btnOk);

        languageListView.setAdapter(new LanguageAdapter());
        okButton.setOnClickListener(v -> onLanguageDialogOk(v));

        languageDialog.show();
    }

    /**
     * Thin wrappers that pass a fixed screen number, and an optional bundle, to showScreen.
     */
    public static void navigateToScreen60() {
        MainActivity.getInstance2().showScreen(60, null);
    }

    public static void navigateToScreen62(Bundle bundle) {
        MainActivity.getInstance2().showScreen(62, bundle);
    }

    /**
     * Each call builds a new instance, so its lists and dialog belong to that instance.
     */
    public static void openLanguageDialog() {
        new SettingsDialogs().showLanguageDialog();
    }

    public static void openLanguageDialogWithContext(Context context) {
        SettingsDialogs settingsDialogs = new SettingsDialogs();
        settingsDialogs.showLanguageDialog();
    }

    public static void navigateToScreen12() {
        MainActivity.getInstance2().showScreen(12, null);
    }

    public static void navigateToScreen10() {
        MainActivity.getInstance2().showScreen(10, null);
    }

    public static void navigateToScreen23() {
        MainActivity.getInstance2().showScreen(23, null);
    }

    public static void navigateToScreen19() {
        MainActivity.getInstance2().showScreen(19, null);
    }

    public static void navigateToScreen17() {
        MainActivity.getInstance2().showScreen(17, null);
    }

    public static void navigateToScreen18() {
        MainActivity.getInstance2().showScreen(18, null);
    }

    public static void navigateToScreen20() {
        MainActivity.getInstance2().showScreen(20, null);
    }

    public static void navigateToScreen13() {
        MainActivity.getInstance2().showScreen(13, null);
    }

    public static void navigateToScreen11() {
        MainActivity.getInstance2().showScreen(11, null);
    }

    public static void navigateToScreen14() {
        MainActivity.getInstance2().showScreen(14, null);
    }

    public static void reloadMainScreen() {
        MainActivity.getInstance2().reloadMainScreen();
    }

    public static void navigateToScreen58() {
        MainActivity.getInstance2().showScreen(58, null);
    }

    public static void navigateToScreen8() {
        MainActivity.getInstance2().showScreen(8, null);
    }

    /**
     * Forward the selection to the activity's navigation helper.
     */
    public static void setSelectedIndex(int index) {
        MainActivity.getInstance2().getNavigationHelper().setSelectedIndex(index);
    }

    public static void setSelectedKey(String key) {
        MainActivity.getInstance2().getNavigationHelper().setSelectedKey(key);
    }

    /**
     * Looks up the picked name's index in languageNames and takes the key at the same index from
     * the keys array; for example, picking the second name gives index 1 and keys[1]. The locale
     * is applied, the title refreshed and the preference saved only when that key differs from the
     * stored one, and the dialog closes in every case.
     */
    private void onLanguageConfirmed(Context context, DialogInterface dialog, int id) {
        AnalyticsTracker.tracker.track(TelemetrySerializer.buildTelemetryJson("Language ", "OK Button Pressed ", "message shown", ""));
        String[] keys = MainActivity.getInstance2().getResources()
                .getStringArray(R.array.language_option_key);
        if (selectedLanguage != null && selectedLanguage.length() > 0) {
            int index = languageNames.indexOf(selectedLanguage);
            String preferredLanguage = SessionPrefs.getStringPreference("language");
            // equals is called on the stored value, so a language preference must already exist.
            if (!preferredLanguage.equals(keys[index])) {
                applyLanguage(context, keys[index]);
                MainActivity.getInstance2().updateActionBarTitle();
                SessionPrefs.setStringPreference("language", keys[index]);
            }
        }
        dialog.cancel();
    }

    private static void onLanguageCancelled(DialogInterface dialog, int id) {
        dialog.cancel();
        AnalyticsTracker.tracker.track(TelemetrySerializer.buildTelemetryJson("Language ", "No Button Pressed ", "message shown", ""));
    }

    /**
     * Closes the picker and opens the confirmation; the choice stays in selectedLanguage
     * meanwhile.
     */
    private void onLanguageDialogOk(View view) {
        languageDialog.cancel();
        showLanguageConfirm(MainActivity.getInstance2());
    }

    /**
     * Single-choice list with one radio button per language name. It tracks two positions:
     * initialPosition, the saved language shown checked on open, and checkedPosition, the user's
     * click. The first click clears initialPosition and refreshes the list, so only the clicked
     * row stays checked.
     */
    private class LanguageAdapter extends BaseAdapter {
        // Position of the currently saved language; cleared once the user picks another
        int initialPosition = languageKeys.indexOf(SessionPrefs.getStringPreference("language"));
        /**
         * -1 means no row has been clicked yet.
         */
        private int checkedPosition = -1;
        private RadioButton initialRadio, selectedRadio;

        @Override
        public int getCount() {
            return languageNames.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Every position is its own view type, so a recycled view is only handed back to the same
         * row.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return getCount();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // First bind inflates the row and caches its radio in a tag; later binds reuse the
            // cached holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(
                        MainActivity.getInstance2()).inflate(R.layout.listview_singlechoice, parent, false);
                holder = new ViewHolder();
                holder.radio = convertView.findViewById(R.id.language_selector);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.radio.setText(languageNames.get(position));
            // Rebound on every bind because the listener captures this row's position.
            holder.radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on a different row unchecks the previously clicked radio before
                    // recording the new one.
                    if (position != checkedPosition) {
                        if (selectedRadio != null) {
                            selectedRadio.setChecked(false);
                        }
                    }
                    checkedPosition = position;
                    selectedRadio = (RadioButton) v;
                    selectedLanguage = selectedRadio.getText().toString();

                    // Unchecks the saved-language radio and drops initialPosition to -1, so that
                    // row is no longer forced checked on later binds.
                    if (initialRadio != null) {
                        initialRadio.setChecked(false);
                    }
                    initialPosition = -1;
                    // Rebinds all rows, which re-derive their checked state from checkedPosition
                    // below.
                    notifyDataSetChanged();
                }
            });
            // Checked state comes from checkedPosition on every bind, and selectedRadio follows
            // the view now showing that row.
            if (checkedPosition != position) {
                holder.radio.setChecked(false);
            } else {
                holder.radio.setChecked(true);
                if (selectedRadio != null && holder.radio != selectedRadio) {
                    selectedRadio = holder.radio;
                }
            }

            // Until the first click, the saved language's row is checked and remembered as
            // initialRadio so a click can uncheck it.
            if (position == initialPosition
                    && String.valueOf(position).equals(String.valueOf(initialPosition))) {
                holder.radio.setChecked(true);
                initialRadio = holder.radio;
            }
            return convertView;
        }

        class ViewHolder {
            private RadioButton radio;
        }
    }
}
