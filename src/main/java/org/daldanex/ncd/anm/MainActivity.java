/*
 * Runs the whole app inside one activity. showScreen maps a numeric screen id to a fragment placed
 * in R.id.frame, and each call first pushes the screen being left onto a static stack that
 * navigateBack pops. onCreate prepares the key store, SQLCipher libraries, stored credentials,
 * locale, DAOs and background, then opens language selection (101) or login (0) and asks the user
 * to confirm the device clock. onLoginSuccess keeps the user id and may start or schedule sync,
 * whose work state drives a progress dialog. Other code reaches the running instance through
 * getInstance2 for database access, village and user lookups, help files, speech results and
 * search caches.
 */
package org.daldanex.ncd.anm;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import callback.PackageCallback;

import app.care.CareAreaLayout;

import cbac.CbacFormFragment;

import com.google.firebase.messaging.FirebaseMessaging;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import logging.ErrorLogger;
import core.LanguageSelectionFragment;

import app.help.AshaFamilyFragment;
import app.help.AshaFormTwoFragment;
import app.help.AshaSubcenterFragment;
import app.help.ContributorsFragment;
import app.help.HelpMainFragment;
import app.help.HelpSupportFragment;
import app.help.IndividualSearchFragment;
import app.help.PatientLandingFragment;
import app.help.SubcenterProfileFragment;

import app.searchcache.SearchCacheDaoImpl;
import app.searchcache.SoundexDaoImpl;

import app.dashboard.AshaDashboardFragment;
import app.dashboard.DashboardTabsFragment;

import download.FileDownloadTask;

import com.google.android.gms.tasks.Task;

import factory.LoginViewModelFactory;
import factory.SoundexProviderFactory;

import family.AshaIndividualSearchFragment;
import app.family.form.DashboardFilterFragment;
import app.family.form.FamilyFormFragment;
import app.family.form.FamilyLandingFragment;
import app.family.form.IndividualEnrolmentFragment;
import app.family.form.IndividualLandingFragment;
import app.family.form.WifiTransferFragment;

import app.util2.LocationListenerImpl;
import app.util2.NotificationPrefs;
import app.util2.ScreeningUtils;
import app.util2.SessionPrefs;

import app.asha.home.HomeFragment;

import app.incentive2.IncentiveTabsFragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Stack;

import keystore.KeyStoreManager;

import app.login.InactivityTimer;
import app.login.LoginFragment;

import net.sqlcipher.database.SQLiteDatabase;

import network.NetworkMonitor;

import org.daldanex.ncd.choaddtreatment.App;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.daldanex.ncd.common.ormlite.constant;
import org.daldanex.ncd.common.ormlite.lc_user;
import org.daldanex.ncd.common.ormlite.lc_user_village_mapping;
import org.daldanex.ncd.common.ormlite.subcenter;
import org.daldanex.ncd.common.ormlite.subcenter_profile;
import org.daldanex.ncd.common.ormlite.village;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.report.DashboardFragment;
import app.report.FcmMessageFragment;
import app.report.PatientSearchFragment;
import app.report.PatientSearchFragment2;
import app.report.RegisterSummaryFragment;
import app.report.ReportFragment;
import app.report.ReportLandingFragment;
import app.report.ReportLandingFragment2;
import app.report.SyncStatusFragment;

import repository.LoginRepository;
import repository.SoundexRepository;

import app.alvarex.ScreeningFragment;

import sync.SyncViewModel;
import sync.SyncViewModelFactory;

import app.util.CipherHelper;
import app.util.SettingsDialogs;
import app.util.StorageSetup;

import viewmodel.LoginViewModel;
import viewmodel.SoundexViewModel;

import anm.village.VillageProfileFragment;

import app.workplan2.WorkplanFragment;

import app.workplan3.WorkPlanFragment2;

import androidx.work.WorkInfo;

/**
 * Implements NetworkMonitor.NetworkStateListener so the monitor made in startNetworkMonitor can
 * report state changes back to this activity. Several fields below are static, so they are shared
 * by every instance and last as long as the process.
 */
public class MainActivity extends BaseActivity implements NetworkMonitor.NetworkStateListener {

   /**
    * Set at the start of onCreate and cleared in onDestroy. getInstance2 and getInstance return
    * it, and the static dialog callbacks and download tasks in this class read it, so they need a
    * live activity.
    */
   private static MainActivity instance2;
   /**
    * Static, so the background chosen in onCreate is shared with every caller of
    * getBackgroundDrawable; onDestroy drops it.
    */
   static Drawable backgroundDrawable;
   /**
    * Id of the screen now shown. It is -1 until the first showScreen call, so the first entry
    * pushed onto screenStack is (-1, null).
    */
   protected static int currentScreen = -1;
   /**
    * Bundle the current screen was shown with; showScreen saves it together with currentScreen
    * before replacing both.
    */
   private static Bundle currentBundle;
   /**
    * Back history. showScreen pushes one entry per call, and navigateBack pops one and then calls
    * showScreen, which pushes again, so going back keeps the size the same. Example: login (0),
    * landing (1), search (4) leaves [(-1),(0),(1)]; going back from 4 pops (1), shows 1 and pushes
    * (4), leaving [(-1),(0),(4)].
    */
   private static Stack<ScreenEntry> screenStack = new Stack<>();

   /**
    * Built in onCreate with the app's own action string; onResume registers networkMonitor with
    * it.
    */
   private IntentFilter broadcastFilter;
   /**
    * Created only in onLoginSuccess when the syncStatusLogin preference is set. startAutoSyncJob
    * and observeSyncWork use it, so they must run after it is assigned.
    */
   private SyncViewModel syncViewModel;
   /**
    * Built lazily by getSearchCacheViewModel; null until the first search-cache call.
    */
   private LoginViewModel searchCacheViewModel;
   /**
    * Built lazily by getSoundexViewModel; null until the first soundex call.
    */
   private SoundexViewModel soundexViewModel;
   /**
    * Made on first use by clearAppCache and reused by later calls.
    */
   private ClearCacheObserver cacheClearObserver;

   /**
    * DAOs fetched in onCreate and fetched again by reopenDatabase, which replaces the helper they
    * came from.
    */
   private RuntimeExceptionDao<subcenter, Integer> subcenterDao;
   private RuntimeExceptionDao<village, Integer> villageDao;
   private RuntimeExceptionDao<constant, Integer> constantDao;
   RuntimeExceptionDao<subcenter_profile, Integer> subcenterProfileDao;
   RuntimeExceptionDao<lc_user_village_mapping, Integer> lcUserVillageMappingDao;

   /**
    * Set only by initLocation. Screens 1 and 51, getLocationString and the GPS result branch call
    * it directly, so initLocation, run by screen 0 or 101, must have run first.
    */
   LocationManager locationManager;
   LocationListenerImpl locationListener;
   /**
    * Best enabled provider for fine accuracy, as chosen by initLocation; null when no such
    * provider is enabled.
    */
   String bestProvider;
   Criteria locationCriteria;
   /**
    * Made once in onCreate and returned by getCareAreaFragment. Screen 5 in showScreen attaches a
    * separate new instance, not this one.
    */
   public PatientLandingFragment individualListFragment;

   /**
    * Reloaded from the asset file on every readAssetProperty call.
    */
   private Properties assetProperties;
   /**
    * Constants of type enrollMode, read once in onCreate. Screen 1 checks only the first entry for
    * CAMP_MODE.
    */
   List<constant> enrollModes;
   /**
    * Single shared player. playAudio and showScreen stop it before starting a clip or switching
    * screens, and onBackPressed stops it too.
    */
   public MediaPlayer mediaPlayer;
   /**
    * Receiver created by startNetworkMonitor in onCreate and registered again in each onResume.
    */
   private NetworkMonitor networkMonitor;

   /**
    * The support fragment manager. It is set in onCreate before the first showScreen call, which
    * uses it for every transaction.
    */
   private FragmentManager fragmentHost = null;
   /**
    * User id passed to onLoginSuccess; null before login. updateOrientation, getUserName,
    * navigateBack and loadVillagePopulations read it.
    */
   private String anmId = null;
   /**
    * Bundle stored by setPendingBundle2; navigateBack hands it back when leaving screen 64.
    */
   private Bundle pendingBundle2 = null;
   /**
    * Holds the latest speech results so setRemarksFromSpeech can read the item the user picked.
    */
   private ArrayAdapter<String> speechAdapter;
   private final NavigationHelper navigationHelper = new NavigationHelper();
   /**
    * Village name to population, filled by loadVillagePopulations. Entries persist across calls,
    * and a later entry with the same name overwrites an earlier one.
    */
   HashMap<String, Integer> populationByVillage = new HashMap<>();
   /**
    * Created lazily by getDatabaseHelper and replaced by reopenDatabase.
    */
   private DatabaseHelper databaseHelper = null;

   /**
    * Request code that onActivityResult compares with to re-check GPS and call initLocation again.
    */
   private final int gpsRequestCode = 33;
   /**
    * Help code of the current screen. showScreen sets it, and showHelpDialog reads it when no care
    * area is selected. Codes below 50 open the three-option help dialog; all others open the
    * application help file directly.
    */
   public int screenCode = 0;
   /** Whether Camp Mode has been checked */
   private boolean campModeChecked = false;
   /** Whether Camp Mode is enabled */
   public boolean campMode = false;
   private final int initialMode = 0;
   private int syncRetryCount = 0;
   /**
    * Guards resetPendingCounts. The flag belongs to the instance and starts false, so each newly
    * created activity clears the counts once.
    */
   private boolean pendingCountsCleared = false;
   /**
    * Created by observeSyncWork, then shown or dismissed as the state of the sync work changes.
    */
   private ProgressDialog syncProgressDialog = null;
   boolean pendingFlag = false;

   @Override
   protected void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);

      // Published first so getInstance2 already works for code run during the rest of onCreate,
      // such as the strings of the time dialog.
      instance2 = this;
      // Initialize KeyStoreManager at app startup
      KeyStoreManager.getInstance().init(this);
      // SessionPrefs needs the activity before any preference below is read.
      SessionPrefs.setActivity(this);
      // Asks for camera and cache-clearing permissions with request code 0. The answer arrives
      // later, so the rest of onCreate does not wait for it.
      requestRuntimePermissions();
      // SQLCipher's native libraries must be loaded before getDatabaseHelper opens the encrypted
      // database a few steps later.
      loadSqlCipherLibs();
      // Runs after KeyStoreManager.init, so the key store it writes to is ready.
      migrateSecureCredentials();
      // Filter with the app's own action; onResume registers networkMonitor for it.
      broadcastFilter = new IntentFilter("org.daldanex.ncd.anm");
      SimpleDateFormat dateformat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
      String date = dateformat.format(new Date());

      individualListFragment = new PatientLandingFragment();

      // Checking for the current set language and setting the language to the activity

      if(SessionPrefs.getStringPreference("language").isEmpty()){
         // An empty language preference means first run. English is applied here, and screen 101,
         // language selection, is shown further down.
         setLocale("en");
      }
      else{
         String selectedlang = SessionPrefs.getStringPreference("language");
         // A stored "bg" code is rewritten to "bn" in the preference and applied as "bn", so later
         // starts read "bn" directly.
         if("bg".equalsIgnoreCase(selectedlang)){
             SessionPrefs.setStringPreference("language", "bn");
             setLocale("bn");
         }else{
          setLocale(SessionPrefs.getStringPreference("language"));
         }
      }

      // permitAll lets the main-thread DAO queries in this activity run without StrictMode thread
      // penalties.
      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
              .permitAll().build();
      StrictMode.setThreadPolicy(policy);
      StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

      setContentView(R.layout.activity_main);

      // Report folders are created only when external write permission is already granted;
      // otherwise this step is skipped for this start.
      if(androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
         StorageSetup.createReportDirectories();
      }

      // Keeps the soft keyboard hidden when the window gets focus, and draws the window full
      // screen.
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

      fragmentHost = getSupportFragmentManager();

      // This is the first database access, so it needs the libraries from loadSqlCipherLibs and
      // the password that SessionPrefs supplies to getDatabaseHelper.
      subcenterDao = getDatabaseHelper().getSubcenterDao();
      villageDao = getDatabaseHelper().getVillageDao();
      constantDao = getDatabaseHelper().getConstantDao();
      subcenterProfileDao = getDatabaseHelper().getSubcenterProfileDao();
      lcUserVillageMappingDao = getDatabaseHelper().getLcUserVillageMappingDao();

      // When configureOrientation returns true, the mobile background is decoded at a 1000x500
      // target. Otherwise the larger background is decoded at 2000x1000.
      boolean ort = configureOrientation();
      if(ort){
         BitmapDrawable bitmapDrawable = new BitmapDrawable(ScreeningUtils.decodeScaledBitmap(getResources(), R.drawable.landing_bg_mobile,  1000, 500));
         setBackgroundDrawable(bitmapDrawable);
      }else{
         BitmapDrawable bitmapDrawable = new BitmapDrawable(ScreeningUtils.decodeScaledBitmap(getResources(), R.drawable.landing_page_bg,  2000, 1000));
         setBackgroundDrawable(bitmapDrawable);
      }

      // First run goes to language selection. Otherwise login opens, and it gets the intent's
      // extras only when the activity was launched from a notification.
      if(SessionPrefs.getStringPreference("language").isEmpty()){
            showScreen(101, null);
      }else{
            showScreen(0, NotificationPrefs.isLaunchedFromNotification(getIntent()) ? getIntent().getExtras() : null);
      }

        // Loaded once here; screen 1 reads it to decide whether to show the camp mode dialog.
        enrollModes = constantDao.queryForEq("type", "enrollMode");
        try {
            List<constant> isAutoSyncValues = constantDao.queryBuilder().where().eq("type", "isAutoSync").query();
            boolean isAutoSync = (isAutoSyncValues != null && isAutoSyncValues.size() > 0);

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        // Clears the stored pending counters once for this activity instance.
        resetPendingCounts();
        // Creates the network receiver now. onResume registers it, and onResume always follows
        // onCreate.
        startNetworkMonitor();

      // Get Current Date and Time
        Date currentTime = new Date();
        // The device clock is formatted as dd-MM-yyyy hh:mm a with the US locale and shown in the
        // prompt below, so the user can confirm it or open the date settings.
        Calendar c = new GregorianCalendar();
        c.setTime(currentTime);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
        String formattedDate = dateFormat.format(c.getTime());


        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String deviceTime = getInstance2().getString(R.string.device_time);
        String timeMsg = getInstance2().getString(R.string.time_message);
        String correct = getInstance2().getString(R.string.time_correct);
        String incorrect = getInstance2().getString(R.string.time_change);
        // Back presses and outside taps cannot close the dialog. The confirm button only dismisses
        // it. The other button opens the system date settings with request code 0, and
        // onActivityResult only forwards that result to the current fragment.
        builder.setTitle(deviceTime)
                .setMessage(timeMsg + formattedDate).setCancelable(false)
                        .setPositiveButton(correct, (dialog, id) -> onTimeCorrect(dialog, id))
                        .setNegativeButton(incorrect, (dialog, id) -> onDateSettingsClicked(dialog, id));
        AlertDialog alert = builder.create();
        alert.show();

        // SNOMED properties are loaded only when the EHR setting is on.
        if(CipherHelper.isEhrEnabled()){
			CipherHelper.loadSnomedProperties(getInstance2().getApplicationContext());
		}
   }

/**
 * Callback object passed to freeStorageAndNotify in clearAppCache; it ignores the result it is
 * given.
 */
private class ClearCacheObserver extends PackageCallback.PackageDataObserverStub {
   @Override
   public void onCleanupFinished(String packageName, boolean succeeded) {
   }
}

/**
 * One back-history record: a screen id and the bundle that screen was shown with. It is an inner
 * class, so each entry also keeps a reference to the MainActivity that created it.
 */
class ScreenEntry {
   public int screenId;
   public Bundle bundle;

   public ScreenEntry(int screenId, Bundle bundle) {
      this.screenId = screenId;
      this.bundle = bundle;
   }
}

@Override
public void onStop() {
   super.onStop();
   // Each time the activity leaves the foreground, clearSession sets the stored login state to
   // false.
   clearSession ();

}

@Override
public void onDestroy() {

   super.onDestroy();
   // Clears the static references so they no longer point at this destroyed activity or its
   // background.
   instance2 = null;
   backgroundDrawable = null;
   // Ends the whole app process, which also discards the static screen stack, the current screen
   // and its bundle.
   android.os.Process.killProcess(android.os.Process.myPid());
   SharedPreferences preferences = getSharedPreferences("clear_cache", Context.MODE_PRIVATE);
   preferences.edit().clear().apply();
   clearAppCache();
   if (databaseHelper != null) {
      OpenHelperManager.releaseHelper();
      databaseHelper = null;
   }
   SimpleDateFormat dateformat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
   String date = dateformat.format(new Date());
}



   /**
    * Runs only when CLEAR_APP_CACHE is granted; otherwise it does nothing.
    */
   void clearAppCache() {
      if (androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CLEAR_APP_CACHE) == PackageManager.PERMISSION_GRANTED) {
          if (cacheClearObserver == null) {
              cacheClearObserver = new ClearCacheObserver();
          }
          PackageManager pm = getPackageManager();
          // freeStorageAndNotify is a hidden PackageManager API, so it is called through reflection
          Class[] parameterTypes = {long.class, PackageCallback.class};
          // Long.MAX_VALUE asks for more free space than any device has, so the system frees as
          // much cache as it can.
          Long desiredFreeStorage = Long.MAX_VALUE;
          try {
              // The method is looked up by name and parameter types at run time. If the platform
              // lacks it, the exception is logged and this method returns normally.
              pm.getClass().getMethod("freeStorageAndNotify", parameterTypes).invoke(pm, desiredFreeStorage, cacheClearObserver);
          } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
              new ErrorLogger("NoSuchMethod/ Illegal Access/Aurgument/Target Exception Clearcache",e);
          }
      }
  }

   /**
    * Runs only when either of the "iv" preferences is empty. An old key-store entry is deleted
    * before a plain preference value is stored again, so a repeated run does not stack
    * entries. The plain password preference is removed once it is stored, but the plain PIN
    * preference is left in place: it is the marker that makes the login screen ask for a new PIN.
    */
   private void migrateSecureCredentials() {
      // Move credentials kept in plain preferences into the key store
      if (SessionPrefs.getStringPreference("ivuserPassword").isEmpty() || SessionPrefs.getStringPreference("ivuserPin").isEmpty()) {
         // If a key-store call throws, the error is logged and the remaining steps of this block
         // are skipped.
         try {
            String password = SessionPrefs.getStringPreference("userPassword");
            String pin = SessionPrefs.getStringPreference("userPin");
            // An empty preference means nothing new was saved, so no key is written and the
            // existing key-store entry is left untouched.
            if (!password.isEmpty()) {
               KeyStoreManager.getInstance().deleteKey("userPassword");
               KeyStoreManager.getInstance().encryptAndSave(password, "userPassword");
               SessionPrefs.removePreference("userPassword");
            }
            if (!pin.isEmpty()) {
               KeyStoreManager.getInstance().deleteKey("userPin");
               KeyStoreManager.getInstance().encryptAndSave(pin, "userPin");
            }
         } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            new ErrorLogger("Exception ", e);
         }
      }
   }

   /**
    * Routes a new intent. A notification launch opens the notification screen (23) when the
    * current screen id is above 0, meaning neither login nor the initial -1. Otherwise it opens
    * login with the flagged bundle. Any other intent returns to login with no bundle.
    */
   private void handleNotificationIntent(Intent intent, Bundle bundle) {
      if (NotificationPrefs.isLaunchedFromNotification(intent)) {
         Bundle notificationBundle = NotificationPrefs.setNotificationFlag(bundle);
         currentBundle = notificationBundle;
         if (currentScreen > 0) {
            showScreen(23, notificationBundle);
         } else {
            showScreen(0, notificationBundle);
         }
      } else {
         showScreen(0, null);
      }
   }

   /**
    * Role 9 is kept in portrait. The role comes either from the healthWorkerRole preference or,
    * once anmId is set, from the logged-in user. Other users get portrait when
    * configureOrientation returns true and landscape otherwise. The anmId check runs first, so
    * getCurrentUser is not called before login.
    */
   private void updateOrientation(boolean delay) {
      boolean portraitOnly;
      if (SessionPrefs.getIntPreference("healthWorkerRole").intValue() != 9) {
         String anmId = this.anmId;
         if (anmId == null || anmId.isEmpty() || ScreeningUtils.getCurrentUser().getUserRoleId().intValue() != 9) {
            portraitOnly = false;
         } else {
            portraitOnly = true;
         }
      } else {
         portraitOnly = true;
      }
      if (portraitOnly) {
         // 1 is SCREEN_ORIENTATION_PORTRAIT and 0 is SCREEN_ORIENTATION_LANDSCAPE.
         setRequestedOrientation(1);
      } else {
         boolean isMobile = configureOrientation();
         // With delay set, as onResume does, the calling thread sleeps for one second before the
         // orientation is requested.
         if (delay) {
            try {
               Thread.sleep(1000L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
         if (isMobile) {
            setRequestedOrientation(1);
         } else {
            setRequestedOrientation(0);
         }
      }
      // 14 is SCREEN_ORIENTATION_LOCKED. It is requested last on every path, so each call ends by
      // locking whatever orientation is shown at that moment.
      setRequestedOrientation(14);
   }

   /**
    * Maps village names to populations from the subcenter profile of each village mapped to the
    * logged-in user. Only the first profile per village is read, and an entry is added only when
    * its JSON has non-empty NAME and POP. Example: data {"NAME":"North","POP":"1200"} puts
    * North→1200. A POP that is not an integer makes parseInt throw; the catch logs it and skips
    * the remaining villages, but entries already added stay.
    */
   public HashMap<String,Integer> loadVillagePopulations(){

      try {

         List<lc_user_village_mapping> villageMappingList = lcUserVillageMappingDao.queryBuilder()
                 .where()
                 .eq("lc_user_id", getAnmId())
                 .query();
         for (int i = 0; i < villageMappingList.size(); i++) {
            List<subcenter_profile> subcenterProfileList = subcenterProfileDao.queryBuilder()
                    .where()
                    .eq("village_id", villageMappingList.get(i).getVillageId().getId())
                    .query();
            if (subcenterProfileList != null && subcenterProfileList.size() > 0) {
               subcenter_profile subcenterProfile = subcenterProfileList.get(0);
               if(subcenterProfile.getData() != null) {
               JSONObject syncJsonObject = new JSONObject(subcenterProfile.getData());
               if (syncJsonObject.has("NAME") && syncJsonObject.optString("NAME").length() > 0) {
                  if (syncJsonObject.has("POP") && syncJsonObject.optString("POP").length() > 0) {

                     populationByVillage.put(syncJsonObject.optString("NAME"), Integer.parseInt(syncJsonObject.optString("POP")));
                  }
               }

               }
            }
         }

      }
      catch (Exception e){
         new ErrorLogger("Exception occur",e);
      }
      // Returns the field itself, not a copy, so every caller shares and can change the same map.
      return populationByVillage;
   }


   /**
    * Reads the key from the bundled dlc.properties file, which is loaded again on every call. A
    * missing key or an IO error gives an empty string.
    */
   public String readAssetProperty(String key) {
      String value = "";
      // Load the assets properties file.
      AssetManager assetManager = getAssets();
      try {
         assetProperties = new Properties();
         InputStream inputStream = assetManager.open("dlc.properties");
         assetProperties.load(inputStream);
         value = assetProperties.getProperty(key, "");
      } catch (IOException ie) {
         new ErrorLogger("IOException readPropertiesFile",ie);
      }

      return value;
   }

   /**
    * Returns "--Select--" followed by the names of the villages mapped to the current user,
    * skipping any village named Other in any letter case, so index 0 is always the placeholder. If
    * the lookup fails, including when there is no current user, the error is logged and the list
    * is returned as built so far, which may be empty.
    */
   public List<String> getVillageNamesWithSelect(){

      List<String> villageNames = new ArrayList<String>();
      lc_user user = ScreeningUtils.getCurrentUser();
      try {
         List<lc_user_village_mapping> villageMappingList = lcUserVillageMappingDao.queryBuilder()
                 .where()
                 .eq("lc_user_id", user.getId())
                 .query();
         villageNames.add("--Select--");
         for (int i = 0; i < villageMappingList.size(); i++) {
            lc_user_village_mapping lcUserVillageMapping = villageMappingList.get(i);
            if(!lcUserVillageMapping.getVillageId().getName().equalsIgnoreCase("Other")) villageNames.add(lcUserVillageMapping.getVillageId().getName());
         }
      }catch (Exception e){
         new ErrorLogger("Exception occur",e);
      }


      return villageNames;
   }




   @Override
   public void onResume() {
        super.onResume();
        // Orientation is applied again on each resume, with the one-second delay.
        updateOrientation(true);

        List<lc_user> lcUsersList = getDatabaseHelper().getLcUserDao().queryForEq("locked", Boolean.FALSE);

        // The no-connection toast needs all three conditions: no sync running, at least one
        // unlocked user in the database, and no network.
        if (!LoginFragment.syncInProgress && lcUsersList != null && lcUsersList.size() > 0
                && !ScreeningUtils.isNetworkAvailable(getInstance2().getApplicationContext())) {
               Toast.makeText(this, getResources().getString(R.string.internet_connection_not_found),
                     Toast.LENGTH_LONG).show();
         }
         // Cache clearing runs on every resume while the permission is held.
         clearAppCache();
      // The receiver is registered on every resume with the filter from onCreate. Nothing shown
      // here unregisters it in onPause. From Android 14 (API 34) a receiver for an app's own
      // action must say it is not exported.
      if (android.os.Build.VERSION.SDK_INT >= 33) registerReceiver(networkMonitor, broadcastFilter, Context.RECEIVER_NOT_EXPORTED);
      else registerReceiver(networkMonitor, broadcastFilter);

   }

   @Override
   public void onPause() {
      super.onPause();

   }


   @Override
   protected void onStart() {

      super.onStart();

   }

   @Override
   public void onUserInteraction() {
      super.onUserInteraction();
      // Any touch or key press restarts the inactivity timer, so only idle time counts toward it.
      InactivityTimer.timer.cancel();
      InactivityTimer.timer.start();
   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // Notification taps on a running activity arrive here. The current bundle is passed as the
      // base for the notification bundle.
      handleNotificationIntent(intent, currentBundle);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      if (requestCode == 0 && grantResults.length > 0) {
         for (int i = 0; i < grantResults.length; i++) {
            String permission = permissions[i];
         }
      }
   }

   @Override
   public void onBackPressed() {
      // Stops any playing audio before back is handled.
      if (getInstance2().mediaPlayer != null && getInstance2().mediaPlayer.isPlaying()) {
         getInstance2().mediaPlayer.stop();
      }
      // Nothing more happens when no user is logged in. For role 9, getCareAreaFragment is called
      // when the framework back stack is empty, and otherwise one entry is popped.
      lc_user user = ScreeningUtils.getCurrentUser();
      if (user != null) {
         if (user.getUserRoleId().intValue() == 9) {
            if (getFragmentManager().getBackStackEntryCount() == 0) {
               getCareAreaFragment();
            } else {
               getFragmentManager().popBackStack();
            }
         } else if (CareAreaLayout.getSlectedCareArea() > 0) {
            ScreeningFragment.getStep();
         } else if (CareAreaLayout.getSlectedCareArea() == 0) {
            PatientLandingFragment.getSelectedAreaCode();
         }
      }
   }

   @Override
   public void onPointerCaptureChanged(boolean hasCapture) {
   }

   public void pauseAudio() {
      if (mediaPlayer != null && mediaPlayer.isPlaying()) {
         mediaPlayer.pause();
      }
   }

   public void resumeAudio() {
      if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
         mediaPlayer.start();
      }
   }

   /**
    * Stops the current clip, then creates a player for the file. The new player is stored even
    * when MediaPlayer.create returns null, so mediaPlayer becomes null when the file cannot be
    * played.
    */
   public void playAudio(final File file){
      if(mediaPlayer!= null) {
         if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
         }
      }
      MediaPlayer player = MediaPlayer.create(getInstance2(),Uri.fromFile(file));
      this.mediaPlayer = player;
      if(player != null){
         player.start();
      }
   }

   public String getLocationString(){
      // Returns "0:0" when the GPS provider is disabled. locationManager must already have been
      // set by initLocation.
      if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
         return "0"+":"+"0";
      }
      double latitude = 0.0;
      double longitude = 0.0;
      return latitude+":"+longitude;
   }

   /**
    * Returns the single helper. On the first call it creates the helper and opens the writable
    * database with the password from SessionPrefs. Every call also restarts the inactivity timer,
    * so database work done through this method counts as user activity.
    */
   public DatabaseHelper getDatabaseHelper() {
      SessionPrefs.setActivity(this);
      if (databaseHelper == null) {
         databaseHelper = new DatabaseHelper(getApplicationContext());
         databaseHelper.getWritableDatabase(SessionPrefs.getDbPassword());
      }
     InactivityTimer.timer.cancel();
        InactivityTimer.timer.start();
      return databaseHelper;
   }

   /**
    * Always replaces the helper, opens and reopens its writable database, then refreshes the five
    * DAO fields from the new helper.
    */
   public void reopenDatabase(){
      SessionPrefs.setActivity(this);

      databaseHelper = new DatabaseHelper(getApplicationContext());
      databaseHelper.getWritableDatabase(SessionPrefs.getDbPassword());
      databaseHelper.reopenWritableDatabase();
      subcenterDao = getDatabaseHelper().getSubcenterDao();
      villageDao = getDatabaseHelper().getVillageDao();
       constantDao = getDatabaseHelper().getConstantDao();
       subcenterProfileDao = getDatabaseHelper().getSubcenterProfileDao();
      lcUserVillageMappingDao = getDatabaseHelper().getLcUserVillageMappingDao();
   }

   /**
    * Called after a successful login; rules and code tables load first. When the syncStatusLogin
    * preference is on and no job has started, a positive cut-off time schedules periodic sync,
    * zero syncs now, and a negative value starts neither. The work observer is attached whenever
    * the preference is on, even if a job already started.
    */
   public void onLoginSuccess(String anmId){
      this.anmId = anmId;
      ScreeningUtils.loadRules();
      ScreeningUtils.loadCodeTables();
      if(SessionPrefs.getBooleanPreference("syncStatusLogin") == true){
         syncViewModel = ViewModelProviders.of(this, new SyncViewModelFactory(getApplication())).get(SyncViewModel.class);
         if(SessionPrefs.getIntPreference("state_auto_sync_cut_off_time")>0 && SessionPrefs.getBooleanPreference("job_started") == false)
            startAutoSyncJob();
         else if(SessionPrefs.getIntPreference("state_auto_sync_cut_off_time")==0 && SessionPrefs.getBooleanPreference("job_started") == false)
            syncViewModel.startSync();
         observeSyncWork();
      }

   }

   /**
    * Returns the system window service rather than the activity's own window manager.
    */
   @Override
   public WindowManager getWindowManager() {
      return (WindowManager)getSystemService(WINDOW_SERVICE);
   }

   /**
    * Looks up the display name of the logged-in user (anmId) in the JSON of subcenter profiles. It
    * returns an empty string when no subcenter is set, when nothing matches, or when a query or
    * parse fails.
    */
   public String getUserName(boolean isASHA) {
      String username = "";
      try {
         if(ScreeningUtils.getSubcenter() != null && ScreeningUtils.getSubcenter().getId() != null &&  ScreeningUtils.getSubcenter().getId().length() > 0){
            // ASHA names come from profiles of type 2 for the current subcenter whose ind_state is
            // null or not 2. Each profile's ASHA value is the text of a JSON array, and the entry
            // whose ID equals anmId supplies NAME.
            if(isASHA){
               List<subcenter_profile> asha = subcenterProfileDao.queryBuilder()
                       .where().eq("type_of_update", 2).and()
                       .raw("( ind_state IS NULL OR ind_state != 2)")
                       .and().eq("subcenter_id", ScreeningUtils.getSubcenter().getId())
                       .query();

               if (asha != null && asha.size() > 0) {
                  for (int i = 0; i < asha.size(); i++) {
                     subcenter_profile user = asha.get(i);
                     JSONObject jsonObject = new JSONObject(user.getData());
                     if (jsonObject.has("ASHA")) {
                        JSONArray jsonArray =  new JSONArray(jsonObject.getString("ASHA"));
                        for (int m = 0; m < jsonArray.length(); m++) {
                           JSONObject ashaObject = (JSONObject) jsonArray.get(m);
                           if(ashaObject.has("ID") && ashaObject.getString("ID").equals(getAnmId())) {
                              if (ashaObject.has("NAME") && ashaObject.optString("NAME").length() > 0) {
                                 username = ashaObject.optString("NAME");
                              }
                              // break leaves only the inner array loop, so later profiles are
                              // still scanned and a later match replaces an earlier name.
                              break;
                           }
                        }
                     }
                  }
               }

            }else {

               // ANM profiles of type 1 are searched with no subcenter filter, and the first one
               // whose anmId matches returns its anmName at once. A profile with bad JSON is
               // skipped and the search goes on.
               List<subcenter_profile> anm = subcenterProfileDao.queryBuilder()
                       .where().eq("type_of_update", 1).and()
                       .raw("( ind_state IS NULL OR ind_state != 2)")
                       .query();
               if (anm != null && anm.size() > 0) {
                  for (int i = 0; i < anm.size(); i++) {
                     subcenter_profile user = anm.get(i);
                     try {

                        JSONObject jsonObject = new JSONObject(user.getData());
                        if (jsonObject.optString("anmId").equals(getAnmId()))
                           return jsonObject.optString("anmName");
                     } catch (JSONException e) {
                        e.getMessage();
                     }
                  }
               }
            }
         }
      }catch (SQLException | JSONException e) {
         new ErrorLogger("Exception",e);
      }
      return username;
   }

   /**
    * Switches the frame to the screen for selectedScreen. It first stops audio, pushes the
    * outgoing screen and its bundle onto screenStack, resets the selected care area to -1, and
    * records the new id and bundle. An unknown id still goes through these steps but leaves the
    * frame unchanged, so currentScreen then names a screen with no fragment.
    */
   public void showScreen(int selectedScreen, Bundle bundle) {

       if(mediaPlayer!= null) {
           if (mediaPlayer.isPlaying()) {
               mediaPlayer.stop();
           }
       }

      // The push happens even when the id equals the current one, so repeated calls add repeated
      // history entries.
      pushScreen(currentScreen, currentBundle);

      // With the care area at -1, showHelpDialog uses screenCode until a fragment sets an area.
      CareAreaLayout.setCareArea(-1);

      currentScreen = selectedScreen;
      currentBundle = bundle;

      switch (selectedScreen) {

         // Login: no action bar, help code 70 and location set up. The inactivity timer is stopped
         // here; initializeSession starts it again after login.
         case 0:
            hideActionBar();
            SessionPrefs.hideKeyboard();
            screenCode = 70;
            initLocation();
            FragmentTransaction cphmTransaction = fragmentHost.beginTransaction();
            Fragment cphmRegF = new LoginFragment();
            cphmRegF.setArguments(bundle);
            // Every screen uses the tag CPHM_FRAGMENT unless noted otherwise, and onActivityResult
            // and refreshCurrentFragment find the fragment by that tag. commitAllowingStateLoss
            // lets the switch happen even after the activity state was saved.
            cphmTransaction.replace(R.id.frame, cphmRegF, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
            // Running pending transactions attaches the new fragment before showScreen returns, so
            // code after the call can find it.
            getSupportFragmentManager().executePendingTransactions();
            InactivityTimer.timer.cancel();
            break;

         // Landing screen for users who are not role 9, titled with the ANM name and id, help code
         // 71.
         case 1:

            showActionBar();
            SessionPrefs.hideKeyboard();
            updateOrientation(false);
            SettingsDialogs.setSelectedKey("Hi, " + getUserName(false) + " (" + this.anmId + ")");
            screenCode = 71;
            // locationManager is read here before initLocation runs, so screen 0 or 101 must have
            // run earlier.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                initLocation();
            } else {
                Toast.makeText(this, getInstance2().getResources().getString(R.string.gps_not_enabled),
                        Toast.LENGTH_SHORT).show();
            }
            InactivityTimer.timer.cancel();
            InactivityTimer.timer.start();
            // The camp mode check runs once per activity instance. The dialog appears when the
            // first enrollMode constant is CAMP_MODE in any case; otherwise the sync reminder is
            // shown at once.
            if(campModeChecked == false) {
               if (enrollModes != null && enrollModes.size() > 0
                       && enrollModes.get(0).getValue().equalsIgnoreCase("CAMP_MODE")) {
                  showCampModeDialog();
               } else {
                  SessionPrefs.hideKeyboard();
                  new LandingFragment().showSyncReminder();
               }
               // The flag is set right after the dialog is shown, not when it is submitted,
               // because showing the dialog does not block.
               campModeChecked = true;
            }
         // refreshSyncStatus runs on every visit to this screen, not only the first.
         refreshSyncStatus();

         Fragment landingFragment = new LandingFragment();
         landingFragment.setArguments(bundle);
         fragmentHost.beginTransaction().replace(R.id.frame, landingFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
         getSupportFragmentManager().executePendingTransactions();
         applyMenuVisibility(null);
         // The transaction-fix menu item is hidden when the hide_txn_fix_menu preference is true;
         // menu must already be created at this point.
         if(SessionPrefs.getBooleanPreference("hide_txn_fix_menu")){

            menu.findItem(R.id.menu_txn_fix).setVisible(false);

         }else{
            menu.findItem(R.id.menu_txn_fix).setVisible(true);
         }
         // The search cache and soundex data are loaded until their loaded preferences are set;
         // the first call also creates each view model.
         if(!SessionPrefs.getBooleanPreference("searchCacheLoaded")){
            getSearchCacheViewModel().loadSearchCache(ScreeningUtils.getCurrentUser());
         }
          if(!SessionPrefs.getBooleanPreference("soundexLoaded")){
              getSoundexViewModel().loadSoundex();
          }
         break;

      // ASHA form 1, help code 72. Like most screens after login, it restarts the inactivity
      // timer.
      case 2:
         showActionBar();
        SessionPrefs.hideKeyboard();
         screenCode = 72;
          InactivityTimer.timer.cancel();
          InactivityTimer.timer.start();
          SettingsDialogs.setSelectedKey(getResources().getString(R.string.asha_form1));
         FragmentTransaction cphmAshaFamilyTransaction = fragmentHost.beginTransaction();
         Fragment cphmAshaFamilyFragmentr = new AshaFamilyFragment();
         cphmAshaFamilyFragmentr.setArguments(bundle);
         cphmAshaFamilyTransaction.replace(R.id.frame, cphmAshaFamilyFragmentr, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
         getSupportFragmentManager().executePendingTransactions();
         // applyMenuVisibility receives the menu item ids listed for this screen.
         applyMenuVisibility(new int[]{R.id.menu_sync, R.id.menu_asha_format, R.id.menu_orientation, R.id.menu_txn_fix});
         break;


      // ASHA form 2, help code 73.
      case 3:
          showActionBar();
          SessionPrefs.hideKeyboard();
          screenCode = 73;
          InactivityTimer.timer.cancel();
          InactivityTimer.timer.start();
          SettingsDialogs.setSelectedKey(getResources().getString(R.string.asha_form2));
          FragmentTransaction cphmAshaFormTwoTransaction = fragmentHost.beginTransaction();
          Fragment cphmAshaFormTwoFragment = new AshaFormTwoFragment();
          cphmAshaFormTwoFragment.setArguments(bundle);
          cphmAshaFormTwoTransaction.replace(R.id.frame, cphmAshaFormTwoFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
          getSupportFragmentManager().executePendingTransactions();
          applyMenuVisibility(new int[]{R.id.menu_sync, R.id.menu_asha_format, R.id.menu_txn_fix});
          break;

      // Individual search, help code 74.
      case 4:
         showActionBar();
        SessionPrefs.hideKeyboard();
        screenCode = 74;
          InactivityTimer.timer.cancel();
          InactivityTimer.timer.start();
          SettingsDialogs.setSelectedKey(getResources().getString(R.string.search_individual));
          FragmentTransaction cphmIndSearchTransaction = fragmentHost.beginTransaction();
          Fragment cphmIndSearchFragment = new IndividualSearchFragment();
          cphmIndSearchFragment.setArguments(bundle);
          cphmIndSearchTransaction.replace(R.id.frame, cphmIndSearchFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
          getSupportFragmentManager().executePendingTransactions();
          // A FOR_SCREEN value of ASHA selects the same four menu items as screen 2. Any other
          // value, or no bundle, selects only sync.
          if(bundle != null && bundle.containsKey("FOR_SCREEN")){
              if(bundle.get("FOR_SCREEN").equals("ASHA")){
                  applyMenuVisibility(new int[]{R.id.menu_sync, R.id.menu_asha_format, R.id.menu_orientation, R.id.menu_txn_fix});
              }else {
                  applyMenuVisibility(new int[]{R.id.menu_sync});
              }
          }else {
              applyMenuVisibility(new int[]{R.id.menu_sync});
          }
          break;

      // Individual landing, help code 50; the keyboard is not hidden here.
      case 5:
        showActionBar();
        InactivityTimer.timer.cancel();
        InactivityTimer.timer.start();
        screenCode = 50;
        SettingsDialogs.setSelectedKey(getResources().getString(R.string.individual));
        FragmentTransaction ladingTransaction = fragmentHost.beginTransaction();
        Fragment individualLandingFragment = new PatientLandingFragment();
        individualLandingFragment.setArguments(bundle);
        ladingTransaction.replace(R.id.frame, individualLandingFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
          applyMenuVisibility(new int[]{R.id.menu_sync, R.id.menu_orientation, R.id.menu_txn_fix});
        break;

        // Report landing, help code 75. Screens 6 to 9 leave the action bar as it was.
        case 6:
            SessionPrefs.hideKeyboard();
            screenCode =75;
            InactivityTimer.timer.cancel();
            InactivityTimer.timer.start();
            SettingsDialogs.setSelectedKey(getResources().getString(R.string.cancer_report));
            FragmentTransaction cphmReportLandingTransaction = fragmentHost.beginTransaction();
            Fragment cphmReportLandingFragment = new ReportLandingFragment();
            cphmReportLandingFragment.setArguments(bundle);
            cphmReportLandingTransaction.replace(R.id.frame, cphmReportLandingFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            applyMenuVisibility(new int[]{R.id.menu_sync, R.id.menu_workplan, R.id.menu_orientation, R.id.menu_txn_fix});
            break;

         // Today's tasks, help code 76; the title is set from a string resource id through
         // setSelectedIndex.
         case 7:
            SessionPrefs.hideKeyboard();
            screenCode =76;
            InactivityTimer.timer.cancel();
            InactivityTimer.timer.start();
            SettingsDialogs.setSelectedIndex(R.string.today_task);
            FragmentTransaction cphmTodayTaskTransaction = fragmentHost.beginTransaction();
            Fragment cphmTodayTaskFragment = new ReportFragment();
            cphmTodayTaskFragment.setArguments(bundle);
            cphmTodayTaskTransaction.replace(R.id.frame, cphmTodayTaskFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            applyMenuVisibility(new int[]{R.id.menu_sync, R.id.menu_workplan, R.id.menu_orientation, R.id.menu_txn_fix});
            break;

         // This week's tasks, help code 77.
         case 8:
            SessionPrefs.hideKeyboard();
            screenCode =77;
            InactivityTimer.timer.cancel();
            InactivityTimer.timer.start();
            SettingsDialogs.setSelectedIndex(R.string.this_week_task);

            FragmentTransaction cphmWeekTaskTransaction = fragmentHost.beginTransaction();
            Fragment cphmWeekTaskFragment = new PatientSearchFragment();
            cphmWeekTaskFragment.setArguments(bundle);
            cphmWeekTaskTransaction.replace(R.id.frame, cphmWeekTaskFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            applyMenuVisibility(new int[]{R.id.menu_sync, R.id.menu_workplan, R.id.menu_orientation, R.id.menu_txn_fix});
            break;

         // Missed tasks, help code 78.
         case 9:
            SessionPrefs.hideKeyboard();
            screenCode =78;
            InactivityTimer.timer.cancel();
            InactivityTimer.timer.start();
            SettingsDialogs.setSelectedIndex(R.string.missed_tasks);
            FragmentTransaction cphmMissedTaskTransaction = fragmentHost.beginTransaction();
            Fragment cphmMissedTaskFragment = new PatientSearchFragment2();
            cphmMissedTaskFragment.setArguments(bundle);
            cphmMissedTaskTransaction.replace(R.id.frame, cphmMissedTaskFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            applyMenuVisibility(new int[]{R.id.menu_sync, R.id.menu_workplan, R.id.menu_orientation, R.id.menu_txn_fix});
            break;

         // Dashboard, help code 79.
         case 10:
             showActionBar();
            SessionPrefs.hideKeyboard();
            screenCode =79;
             InactivityTimer.timer.cancel();
             InactivityTimer.timer.start();
             SettingsDialogs.setSelectedKey(getResources().getString(R.string.cancer_dashboard));
             FragmentTransaction cphmDashboardTransaction = fragmentHost.beginTransaction();
             Fragment cphmDashboardFragment = new DashboardFragment();
             cphmDashboardFragment.setArguments(bundle);
             cphmDashboardTransaction.replace(R.id.frame, cphmDashboardFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            applyMenuVisibility(new int[]{R.id.menu_sync, R.id.menu_dashboard, R.id.menu_orientation, R.id.menu_txn_fix});
            break;

         // Register summary, help code 80. Unlike the screens around it, it does not restart the
         // inactivity timer.
         case 11:
            showActionBar();
            SessionPrefs.hideKeyboard();
            screenCode =80;
            SettingsDialogs.setSelectedKey(getResources().getString(R.string.register_summary));
            FragmentTransaction cphmReportSummaryTransaction = fragmentHost.beginTransaction();
            Fragment cphmReportSummaryFragment = new RegisterSummaryFragment();
            cphmReportSummaryFragment.setArguments(bundle);
            cphmReportSummaryTransaction.replace(R.id.frame, cphmReportSummaryFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            applyMenuVisibility(new int[]{R.id.menu_sync, R.id.menu_report, R.id.menu_orientation, R.id.menu_txn_fix});
            break;
         // Contributors, help code 82.
         case 12:
             showActionBar();
            SessionPrefs.hideKeyboard();
            screenCode =82;
             InactivityTimer.timer.cancel();
             InactivityTimer.timer.start();
             SettingsDialogs.setSelectedKey(getResources().getString(R.string.menu_contributors));
             FragmentTransaction cphmContributorsTransaction = fragmentHost.beginTransaction();
             Fragment contributorsFragment = new ContributorsFragment();
             contributorsFragment.setArguments(bundle);
             cphmContributorsTransaction.replace(R.id.frame, contributorsFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            applyMenuVisibility(new int[]{R.id.menu_sync, R.id.menu_contributor, R.id.menu_orientation, R.id.menu_txn_fix});
            break;
         // Subcenter profile, help code 83; no arguments are set on the fragment.
         case 13:
             showActionBar();
            SessionPrefs.hideKeyboard();
            screenCode =83;
             InactivityTimer.timer.cancel();
             InactivityTimer.timer.start();
             SettingsDialogs.setSelectedIndex(R.string.subcenter_profile);
             FragmentTransaction cphmSubCenterTransaction = fragmentHost.beginTransaction();
             Fragment subCenterFragment = new SubcenterProfileFragment();
             cphmSubCenterTransaction.replace(R.id.frame, subCenterFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            applyMenuVisibility(new int[]{R.id.menu_sync, R.id.menu_anm_profile, R.id.menu_orientation, R.id.menu_txn_fix});
            break;
        // Sync status, help code 81.
        case 14:
            showActionBar();
            SessionPrefs.hideKeyboard();
            screenCode =81;
            InactivityTimer.timer.cancel();
            InactivityTimer.timer.start();
            SettingsDialogs.setSelectedKey(getResources().getString(R.string.sync_status));
            FragmentTransaction cphmSyncStatusTransaction = fragmentHost.beginTransaction();
            Fragment cphmSyncStatusFragment = new SyncStatusFragment();
            cphmSyncStatusFragment.setArguments(bundle);
            cphmSyncStatusTransaction.replace(R.id.frame, cphmSyncStatusFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            applyMenuVisibility(new int[]{R.id.menu_sync, R.id.menu_sync_status, R.id.menu_orientation, R.id.menu_txn_fix});
            break;
         // PDF reader, help code 84. It is not added to the fragment back stack, and the action
         // bar and keyboard are left as they were.
         case 15:

            screenCode =84;
            InactivityTimer.timer.cancel();
            InactivityTimer.timer.start();
            FragmentTransaction cphmPdfTransaction = fragmentHost.beginTransaction();
            Fragment cphmPdfFragment = new PdfReaderFragment();
            cphmPdfFragment.setArguments(bundle);
            cphmPdfTransaction.replace(R.id.frame, cphmPdfFragment, "CPHM_FRAGMENT").commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            applyMenuVisibility(new int[]{R.id.menu_sync, R.id.menu_video, R.id.menu_orientation, R.id.menu_txn_fix});
            break;
         // ASHA subcenter screen, help code 85, under the tag ASHA_SCREEN, so lookups by
         // CPHM_FRAGMENT do not find it.
         case 16:
             showActionBar();
            SessionPrefs.hideKeyboard();
            screenCode =85;
             InactivityTimer.timer.cancel();
             InactivityTimer.timer.start();
             SettingsDialogs.setSelectedIndex(R.string.asha_form1);
             FragmentTransaction cphmSubcenterTransaction = fragmentHost.beginTransaction();
             Fragment cphmSubcenterFragment = new AshaSubcenterFragment();
             cphmSubcenterFragment.setArguments(bundle);
             cphmSubcenterTransaction.replace(R.id.frame, cphmSubcenterFragment, "ASHA_SCREEN").addToBackStack("ASHA_SCREEN").commitAllowingStateLoss();
             getSupportFragmentManager().executePendingTransactions();
             applyMenuVisibility(new int[]{R.id.menu_sync, R.id.menu_anm_profile, R.id.menu_orientation, R.id.menu_txn_fix});
             break;
         // Guidelines help, help code 86; no arguments are set on the fragment.
         case 17:
            showActionBar();
            SessionPrefs.hideKeyboard();
            screenCode =86;
            InactivityTimer.timer.cancel();
            InactivityTimer.timer.start();
            SettingsDialogs.setSelectedIndex(R.string.iec_guidelines);
            FragmentTransaction cphmHelpTransaction = fragmentHost.beginTransaction();
            Fragment cphmHelpFragment = new HelpMainFragment();
            cphmHelpTransaction.replace(R.id.frame, cphmHelpFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            applyMenuVisibility(new int[]{R.id.menu_sync, R.id.menu_iec_guidelines, R.id.menu_orientation, R.id.menu_txn_fix});
            break;
         // Incentives, help code 87, under the tag CPHM_INCENTIVE_FRAGMENT. Its menu list leaves
         // out sync.
         case 18:
             InactivityTimer.timer.cancel();
             InactivityTimer.timer.start();
             SettingsDialogs.setSelectedIndex(R.string.incentive_earned);
             SessionPrefs.hideKeyboard();
            screenCode =87;

            FragmentTransaction cphmIncentiveTransaction = fragmentHost.beginTransaction();
            Fragment cphmIncentiveFragment = new IncentiveTabsFragment();
            cphmIncentiveFragment.setArguments(bundle);
            cphmIncentiveTransaction.replace(R.id.frame, cphmIncentiveFragment, "CPHM_INCENTIVE_FRAGMENT").addToBackStack("CPHM_INCENTIVE_FRAGMENT").commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            applyMenuVisibility(new int[]{R.id.menu_incentive_earned, R.id.menu_orientation, R.id.menu_txn_fix});
            break;
         // Help and support; it shares help code 87 with screen 18.
         case 19:
             showActionBar();
             SessionPrefs.hideKeyboard();
            screenCode =87;
            InactivityTimer.timer.cancel();
            InactivityTimer.timer.start();
            SettingsDialogs.setSelectedIndex(R.string.help);
             FragmentTransaction cphmHelpAndSupportTransaction = fragmentHost.beginTransaction();
             Fragment cphmHelpAndSupportFragment = new HelpSupportFragment();
             cphmHelpAndSupportTransaction.replace(R.id.frame, cphmHelpAndSupportFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
             getSupportFragmentManager().executePendingTransactions();
             applyMenuVisibility(new int[]{R.id.menu_sync, R.id.menu_help_and_support  , R.id.menu_orientation, R.id.menu_txn_fix});
            break;
        // Second report landing, help code 88.
        case 20:
            showActionBar();
            SessionPrefs.hideKeyboard();
            screenCode =88;
            InactivityTimer.timer.cancel();
            InactivityTimer.timer.start();
            SettingsDialogs.setSelectedKey(getResources().getString(R.string.cancer_dashboard));
            FragmentTransaction cphmNewDashboardTransaction = fragmentHost.beginTransaction();
            Fragment cphmNewDashboardFragment = new ReportLandingFragment2();
            cphmNewDashboardFragment.setArguments(bundle);
            cphmNewDashboardTransaction.replace(R.id.frame, cphmNewDashboardFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            applyMenuVisibility(new int[]{R.id.menu_sync, R.id.menu_new_dashboard, R.id.menu_orientation, R.id.menu_txn_fix});
            break;

      // Language selection, help code 100. Like login, it hides the action bar, prepares location
      // and stops the inactivity timer.
      case 101:
            hideActionBar();
            SessionPrefs.hideKeyboard();

            screenCode = 100;
            initLocation();
            FragmentTransaction ldc_Transaction = fragmentHost.beginTransaction();
            Fragment ldc_Fragment = new LanguageSelectionFragment();
            ldc_Fragment.setArguments(bundle);
            ldc_Transaction.replace(R.id.frame, ldc_Fragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            InactivityTimer.timer.cancel();
            break;
      // Notification messages, help code 91, reached from handleNotificationIntent.
      case 23:
            showActionBar();

            SessionPrefs.hideKeyboard();
            screenCode = 91;
            InactivityTimer.timer.cancel();
            InactivityTimer.timer.start();
             SettingsDialogs.setSelectedKey(getResources().getString(R.string.fcm_title));
             FragmentTransaction cphmNotificationTransaction = fragmentHost.beginTransaction();
             Fragment notificationFragment = new FcmMessageFragment();
             notificationFragment.setArguments(bundle);
             cphmNotificationTransaction.replace(R.id.frame, notificationFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            applyMenuVisibility(new int[]{R.id.menu_sync, R.id.menu_fcm_messages  , R.id.menu_orientation, R.id.menu_txn_fix});

            break;
         // Home for role 9 users, titled with the ASHA name. It neither sets screenCode nor
         // restarts the inactivity timer, so the help code stays as the previous screen left it.
         case 51:

            showActionBar();
            updateOrientation(false);
            SettingsDialogs.setSelectedKey("Hi, " + getUserName(true) + " (" + this.anmId + ")");
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                  initLocation();
            }else {
                  Toast.makeText(this, getInstance2().getResources().getString(R.string.gps_not_enabled), Toast.LENGTH_SHORT).show();
            }

         if(!SessionPrefs.getBooleanPreference("searchCacheLoaded")){
            getSearchCacheViewModel().loadSearchCache(ScreeningUtils.getCurrentUser());
         }
         if(!SessionPrefs.getBooleanPreference("soundexLoaded")){
            getSoundexViewModel().loadSoundex();
         }

         if(SessionPrefs.getBooleanPreference("hide_txn_fix_menu")){

            menu.findItem(R.id.menu_txn_fix).setVisible(false);

         }else{
            menu.findItem(R.id.menu_txn_fix).setVisible(true);
         }

            SessionPrefs.hideKeyboard();
            Fragment newFragment = new HomeFragment();
               newFragment.setArguments(bundle);
               // From here through screen 64, plain commit is used. It throws
               // IllegalStateException when called after the activity state was saved.
               fragmentHost.beginTransaction().replace(R.id.frame, newFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commit();
               getSupportFragmentManager().executePendingTransactions();
               applyMenuVisibility(null);
         break;
         // ASHA individual search with an empty title. From here through 64, screenCode is not
         // changed.
         case 52:

               showActionBar();
               SessionPrefs.hideKeyboard();
               InactivityTimer.timer.cancel();
               InactivityTimer.timer.start();
               SettingsDialogs.setSelectedKey("");

               FragmentTransaction cphmIndividualSearchTransaction = fragmentHost.beginTransaction();
               Fragment cphmIndividualSearchFragment = new AshaIndividualSearchFragment();
               cphmIndividualSearchFragment.setArguments(bundle);
               cphmIndividualSearchTransaction.replace(R.id.frame, cphmIndividualSearchFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commit();
               getSupportFragmentManager().executePendingTransactions();
               applyMenuVisibility(new int[]{R.id.menu_txn_fix});
            break;
            // Family form, titled with the add-family string.
            case 53:

               showActionBar();
               SessionPrefs.hideKeyboard();
               InactivityTimer.timer.cancel();
               InactivityTimer.timer.start();
               SettingsDialogs.setSelectedKey(getInstance2().getResources().getString(R.string.add_family_title));

               Fragment cphmFamilyEnrollmentFragment = new FamilyFormFragment();
               cphmFamilyEnrollmentFragment.setArguments(bundle);
               fragmentHost.beginTransaction().replace(R.id.frame, cphmFamilyEnrollmentFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commit();
               getSupportFragmentManager().executePendingTransactions();
            applyMenuVisibility(new int[]{R.id.menu_asha_search, R.id.menu_orientation, R.id.menu_txn_fix});
            break;
            // Individual enrolment form.
            case 54:

               showActionBar();
               SessionPrefs.hideKeyboard();
               SessionPrefs.hideKeyboard();
               InactivityTimer.timer.cancel();
               InactivityTimer.timer.start();
               SettingsDialogs.setSelectedKey(getInstance2().getResources().getString(R.string.add_individual));

               Fragment cphmIndividualEnrollmentFragment = new IndividualEnrolmentFragment();
               cphmIndividualEnrollmentFragment.setArguments(bundle);
               fragmentHost.beginTransaction().replace(R.id.frame, cphmIndividualEnrollmentFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commit();
               getSupportFragmentManager().executePendingTransactions();
            applyMenuVisibility(new int[]{R.id.menu_asha_search, R.id.menu_orientation, R.id.menu_txn_fix});

               break;
            // Individual landing for ASHA users; navigateBack returns from it to home (51).
            case 55:

               showActionBar();
               SettingsDialogs.setSelectedKey(getInstance2().getResources().getString(R.string.lbl_individual_screen_header));

               SessionPrefs.hideKeyboard();
               InactivityTimer.timer.cancel();
               InactivityTimer.timer.start();

               FragmentTransaction cphm_LandingIndividual_Transaction = fragmentHost.beginTransaction();
               Fragment cphm_LandingIndividual_Fragment = new IndividualLandingFragment();
               cphm_LandingIndividual_Fragment.setArguments(bundle);
               cphm_LandingIndividual_Transaction.replace(R.id.frame, cphm_LandingIndividual_Fragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commit();
               getSupportFragmentManager().executePendingTransactions();
            applyMenuVisibility(new int[]{R.id.menu_asha_search, R.id.menu_orientation, R.id.menu_txn_fix});

               break;
            // Family landing; navigateBack returns from it to 55 with the current bundle.
            case 56:

               showActionBar();
               SessionPrefs.hideKeyboard();

               InactivityTimer.timer.cancel();
               InactivityTimer.timer.start();
               SettingsDialogs.setSelectedKey(getResources().getString(R.string.family_lower));

               FragmentTransaction cphm_LandingFamilyTransaction = fragmentHost.beginTransaction();
               Fragment cphm_LandingFamilyFragment = new FamilyLandingFragment();
               cphm_LandingFamilyFragment.setArguments(bundle);
               cphm_LandingFamilyTransaction.replace(R.id.frame, cphm_LandingFamilyFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commit();
               getSupportFragmentManager().executePendingTransactions();
            applyMenuVisibility(new int[]{R.id.menu_asha_search, R.id.menu_orientation, R.id.menu_txn_fix});

               break;
            // CBAC form.
            case 57:

               showActionBar();
                SettingsDialogs.setSelectedKey(getInstance2().getResources().getString(R.string.cbac_normal));
               SessionPrefs.hideKeyboard();
               InactivityTimer.timer.cancel();
               InactivityTimer.timer.start();

               FragmentTransaction cphm_CbacFormTransaction = fragmentHost.beginTransaction();
               Fragment cphm_CbacFormFragment = new CbacFormFragment();
               cphm_CbacFormFragment.setArguments(bundle);
               cphm_CbacFormTransaction.replace(R.id.frame, cphm_CbacFormFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commit();
               getSupportFragmentManager().executePendingTransactions();
            applyMenuVisibility(new int[]{R.id.menu_asha_search, R.id.menu_orientation, R.id.menu_txn_fix});

               break;
            // Village profile, with its own menu item added to the ASHA list.
            case 58:

                showActionBar();
               SettingsDialogs.setSelectedKey(getResources().getString(R.string.lbl_village_profile));
               SessionPrefs.hideKeyboard();

               InactivityTimer.timer.cancel();
               InactivityTimer.timer.start();

               FragmentTransaction villageProfileTransaction = fragmentHost.beginTransaction();
               Fragment villageProfileFragment = new VillageProfileFragment();
               villageProfileFragment.setArguments(bundle);
               villageProfileTransaction.replace(R.id.frame, villageProfileFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commit();

               getSupportFragmentManager().executePendingTransactions();
               applyMenuVisibility(new int[]{R.id.menu_asha_search, R.id.menu_asha_village_prof, R.id.menu_orientation, R.id.menu_txn_fix});
               break;

            // Wi-Fi transfer: no arguments are set and the menu is not updated.
            case 59:

               showActionBar();
                SettingsDialogs.setSelectedKey(getResources().getString(R.string.menu_data_transfer));
                SessionPrefs.hideKeyboard();

               InactivityTimer.timer.cancel();
               InactivityTimer.timer.start();

               FragmentTransaction wifiTransactionTransaction = fragmentHost.beginTransaction();
               Fragment wifiTransactionFragment = new WifiTransferFragment();
               wifiTransactionTransaction.replace(R.id.frame, wifiTransactionFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commit();
               getSupportFragmentManager().executePendingTransactions();
         break;
            // ASHA dashboard; navigateBack returns from it to home.
            case 60:

               showActionBar();
               SettingsDialogs.setSelectedKey(getResources().getString(R.string.dashboard_title));
               InactivityTimer.timer.cancel();
               InactivityTimer.timer.start();
               SessionPrefs.hideKeyboard();

               FragmentTransaction dashboardSticTransaction = fragmentHost.beginTransaction();
               Fragment dashboardSticFragment = new AshaDashboardFragment();
               dashboardSticFragment.setArguments(bundle);
               dashboardSticTransaction.replace(R.id.frame, dashboardSticFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commit();
               getSupportFragmentManager().executePendingTransactions();
               applyMenuVisibility(new int[]{R.id.menu_asha_search,R.id.menu_asha_dashboard, R.id.menu_orientation, R.id.menu_txn_fix});

               break;

            // Dashboard tabs; the title and the inactivity timer are left unchanged, and
            // navigateBack returns to 60.
            case 61:

               showActionBar();
               SessionPrefs.hideKeyboard();

               FragmentTransaction dashboardSticPatientTransaction = fragmentHost.beginTransaction();
               Fragment dashboardSticPatientFragment = new DashboardTabsFragment();
               dashboardSticPatientFragment.setArguments(bundle);
               dashboardSticPatientTransaction.replace(R.id.frame, dashboardSticPatientFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commit();
               getSupportFragmentManager().executePendingTransactions();
               applyMenuVisibility(new int[]{R.id.menu_asha_search,R.id.menu_orientation, R.id.menu_txn_fix});
               break;

               // Workplan list.
               case 62:

               showActionBar();

                SettingsDialogs.setSelectedKey(getResources().getString(R.string.workplan));
               InactivityTimer.timer.cancel();
               InactivityTimer.timer.start();
               SessionPrefs.hideKeyboard();

               FragmentTransaction workplanTransaction = fragmentHost.beginTransaction();
               Fragment workplanFragment = new WorkplanFragment();
               workplanFragment.setArguments(bundle);
               workplanTransaction.replace(R.id.frame, workplanFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commit();
               getSupportFragmentManager().executePendingTransactions();
               applyMenuVisibility(new int[]{R.id.menu_asha_search,R.id.menu_workplan, R.id.menu_orientation, R.id.menu_txn_fix});
               break;

               // Workplan detail, under the tag WORKPLAN_DETAIL_FRAGMENT with back-stack name
               // CPHM_FRAGMENT; the title is left unchanged.
               case 63:

               showActionBar();

               InactivityTimer.timer.cancel();
               InactivityTimer.timer.start();
               SessionPrefs.hideKeyboard();

               FragmentTransaction workplan2Transaction = fragmentHost.beginTransaction();
               Fragment workplan2Fragment = new WorkPlanFragment2();
               workplan2Fragment.setArguments(bundle);
               workplan2Transaction.replace(R.id.frame, workplan2Fragment, "WORKPLAN_DETAIL_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commit();
               getSupportFragmentManager().executePendingTransactions();
               applyMenuVisibility(new int[]{R.id.menu_asha_search, R.id.menu_orientation, R.id.menu_txn_fix});
               break;

            // Dashboard filter; navigateBack leaves it for the popped screen with the bundle
            // stored by setPendingBundle2.
            case 64:
               showActionBar();

                SettingsDialogs.setSelectedKey(getResources().getString(R.string.filter));
               InactivityTimer.timer.cancel();
               InactivityTimer.timer.start();
               SessionPrefs.hideKeyboard();

               FragmentTransaction filterTransaction = fragmentHost.beginTransaction();
               Fragment filterFragment = new DashboardFilterFragment();
               filterFragment.setArguments(bundle);
               filterTransaction.replace(R.id.frame, filterFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commit();

               getSupportFragmentManager().executePendingTransactions();
               applyMenuVisibility(new int[]{R.id.menu_asha_search, R.id.menu_orientation, R.id.menu_txn_fix});
               break;
         // Unknown ids fall through here without any fragment change.
         default:
            break;

      }

   }


   /**
    * Plays a tutorial clip from <external storage>/NCDGoI/videos/<name>.mp3 and also calls
    * playTutorialVideo. When the file is missing and the network is up, it only starts a download;
    * offline, it calls playTutorialVideo alone.
    */
   public void playAudioClip(String audioName){

      File audioPath = new File(Environment.getExternalStorageDirectory() + "/NCDGoI/videos/" + audioName + ".mp3");
      if (audioPath.exists()) {
         playAudio(audioPath);
         playTutorialVideo(audioName);
      } else {
         if (ScreeningUtils.isNetworkAvailable(getInstance2().getApplicationContext())) {
            String url = App.serverUrl("https://videos.example/getVideo?videoName=" + audioName + ".mp3");
            // The download runs through FileDownloadTask, bound to the running activity instance.
            new FileDownloadTask(getInstance2()).execute(url);
         }else{
            playTutorialVideo(audioName);
         }

      }
   }

   /**
    * Opens <external storage>/NCDGoI/videos/<name>.pdf in an external viewer and plays the
    * matching audio clip. When the file is missing, it offers a download if online; offline, only
    * the audio clip path runs.
    */
   public void openPdfOrDownload(String pdfName){
      final File path = new File(Environment.getExternalStorageDirectory() + "/NCDGoI/videos/" + pdfName + ".pdf");
      if (path.exists()) {
         openPdf(path);
            playAudioClip(pdfName);
      } else {
         if (ScreeningUtils.isNetworkAvailable(getInstance2().getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getInstance2());
            String file_unavailable = getInstance2().getString(R.string.file_unavailable);
            String msg = getInstance2().getString(R.string.download_now);
            String yes = getInstance2().getResources().getString(R.string.yes);
            String no = getInstance2().getResources().getString(R.string.no);
            final String finalPdfName = pdfName;
            builder.setTitle(file_unavailable);
            builder.setMessage(msg)
                    .setCancelable(false)
                    // Click event Yes button
                    .setPositiveButton(yes, (dialog, id) -> downloadPdf(finalPdfName, dialog, id));
                    // Click event No Button
            builder.setNegativeButton(no, (dialog, id) -> onCancelPdfDownload(dialog, id));
            AlertDialog alert = builder.create();
            alert.show();
         } else {
            playAudioClip(pdfName);
         }
      }
   }

   /**
    * Static, so the dialog lambda needs no activity reference; the download task gets the activity
    * from getInstance2. The request names the file as <name>.pdf.
    */
   private static void downloadPdf(String name, DialogInterface dialog, int id) {
      dialog.cancel();

      String encodedName =  name;
      String url = App.serverUrl("https://videos.example/getVideo?videoName=" + encodedName + ".pdf");
      new FileDownloadTask(getInstance2()).execute(url);
   }

   private static void onCancelPdfDownload(DialogInterface dialog, int id) {
      dialog.cancel();
   }

   /**
    * Plays or opens <dir>/NCDGoI/videos/<name>.<type>, where dir is
    * PdfReaderFragment.externalStorage and type is compared ignoring case. pdf opens the file and
    * also plays a same-named mp3 if one exists, mp3 plays audio, mp4 calls playVideo, and any
    * other type does nothing. A missing file asks to download when online and shows a
    * no-connection toast otherwise.
    */
   public void playVideoFile(final String videoName, final String type) {

      File storageDir = PdfReaderFragment.externalStorage;
      File videoPath = new File(storageDir + "/NCDGoI/videos/" + videoName.concat(".").concat(type));
      if (videoPath.exists()) {
         if (type.equalsIgnoreCase("pdf")) {
            openPdf(videoPath);
            File audioPath = new File(storageDir + "/NCDGoI/videos/" + videoName + ".mp3");
            if (audioPath.exists()) {
               playAudio(audioPath);
            }
         } else if (type.equalsIgnoreCase("mp3")) {
            playAudio(videoPath);
         } else if (type.equalsIgnoreCase("mp4")) {
            playVideo(videoPath);
         }
      } else {

         if (ScreeningUtils.isNetworkAvailable(getInstance2().getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getInstance2());

            String fileUnavailable = getInstance2().getString(R.string.file_unavailable);
            String downloadNow = getInstance2().getString(R.string.download_now);
            String yes = getInstance2().getResources().getString(R.string.yes);
            String no = getInstance2().getResources().getString(R.string.no);

            builder.setTitle(fileUnavailable);
            builder.setMessage(downloadNow)
                    .setCancelable(false)
                    .setPositiveButton(yes, (dialog, id) -> downloadVideo(videoName, type, dialog, id));
            builder.setNegativeButton(no, (dialog, id) -> onCancelVideo(dialog, id));

            AlertDialog alert = builder.create();
            alert.show();
         } else {

            Toast.makeText(getInstance2(), getInstance2().getString(R.string.internet_connection_not_found),
                  Toast.LENGTH_LONG).show();

         }
      }
   }

   /**
    * Requests <name>.<type>; the positive button of an AlertDialog dismisses the dialog by itself.
    */
   private static void downloadVideo(String videoName, String type, DialogInterface dialog, int id) {

      String encodedName = videoName;
      String url = App.serverUrl("https://videos.example/getVideo?videoName=" + encodedName.concat(".").concat(type));
      new FileDownloadTask(getInstance2()).execute(url);
   }

   private static void onCancelVideo(DialogInterface dialog, int id) {
      dialog.cancel();
   }

   /**
    * Asks before leaving. On login (0) or landing (1) the message is about exiting, elsewhere
    * about going back; yes goes to onExitConfirmed.
    */
   public void confirmExit() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(getInstance2().getResources().getString(R.string.are_you_sure));
      if (currentScreen == 1 || currentScreen == 0) {
         builder.setMessage(getInstance2().getResources().getString(R.string.want_to_go_exit));
      }else{

         builder.setMessage(getInstance2().getResources().getString(R.string.want_to_go_back));
      }
      builder.setPositiveButton(getInstance2().getResources().getString(R.string.yes), (dialog, which) -> onExitConfirmed(dialog, which));
      builder.setNegativeButton(getInstance2().getResources().getString(R.string.no), (dialog, which) -> onCancelExit(dialog, which));
      builder.show();
   }

   private void onExitConfirmed(DialogInterface dialog, int which) {
      // Screens 2 and 13 return straight to landing. All others go through navigateBack, which
      // exits the app from 0, 1, 51 or 101.
      if(currentScreen == 2 || currentScreen == 13){
         getInstance2().showScreen(1, null);
      }else{
         navigateBack();
      }
   }

   private static void onCancelExit(DialogInterface dialog, int which) {
      dialog.cancel();
   }

   public void openPdf(File path) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.fromFile(path), "application/pdf");
      intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      getInstance2().startActivity(intent);
   }



   /**
    * Picks the help code: the screening step when a care area above 0 is selected, the landing
    * area code when the area is 0, and otherwise screenCode. Example: after showScreen(1) resets
    * the area to -1, the code is 71, which is at least 50, so the Application Help file for 71
    * opens at once. Codes 0 to 49 show a dialog with IEC, app help and guidelines buttons.
    */
   public void showHelpDialog() {
      int screenCode1 = 0;
      if(CareAreaLayout.getSlectedCareArea() > 0){

         screenCode1 = ScreeningFragment.getStep();
      }else if(CareAreaLayout.getSlectedCareArea() == 0){
         screenCode1 = PatientLandingFragment.getSelectedAreaCode();

      }else{

         screenCode1 = screenCode;

      }

      if (screenCode1 < 0) {
         // A negative code has no tutorial; duration 0 is Toast.LENGTH_SHORT.
         Toast.makeText(this, getInstance2().getResources().getString(R.string.tutorial_not_available), 0).show();
         return;
      }

      File filesDir1 = Environment.getExternalStorageDirectory();
      if (screenCode1 >= 0 && screenCode1 < 50) {

         final Dialog iecsDialog = new Dialog(getInstance2());

         iecsDialog.setContentView(R.layout.help_option_dialog);

         // The dialog takes 60% of the screen's width and height.
         int dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.60);
         int dialogHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.60);

         iecsDialog.getWindow().setLayout(dialogWidth, dialogHeight);

         Button regButton = (Button) iecsDialog.findViewById(R.id.imageview_general_cancer_registration);
         Button regAppButton = (Button) iecsDialog.findViewById(R.id.imageview_general_cancer_registration_app);
         Button regGuideButton = (Button) iecsDialog.findViewById(R.id.imageview_general_cancer_registration_guide);
         // Copied into final locals so the click lambdas can capture them.
         final int screen = screenCode1;
         final File finalFilesDir = filesDir1;
         regButton.setOnClickListener(v -> onIecClicked(screen, iecsDialog, finalFilesDir, v));

         regGuideButton.setOnClickListener(v -> onGuidelinesClicked(iecsDialog, screen, finalFilesDir, v));
         regAppButton.setOnClickListener(v -> {
            onAppHelpClicked(iecsDialog, screen, v);

         });
         iecsDialog.show();
      } else {
         openPdfOrDownload(ScreeningUtils.getContentPageFile(screenCode1, "Application Help"));
      }
   }

   /**
    * Closes the option dialog and opens or downloads the Application Help file for the screen.
    */
   private void onAppHelpClicked(Dialog iecsDialog, int screen, View v) {
        iecsDialog.cancel();
        String fileContent = ScreeningUtils.getContentPageFile(screen, "Application Help");
        openPdfOrDownload(fileContent);
    }

   private static void onCancelIec(DialogInterface dialog, int id) {
      dialog.cancel();
   }

     /**
      * Opens the IEC PDF from <dir>/NCDGoI/videos/<name>.pdf. When it is missing, it offers a
      * download if online and shows a no-connection toast if offline.
      */
     private void onIecClicked(int screen, Dialog iecsDialog, File filesDir1, View v) {
        String iecFile = ScreeningUtils.getContentPageFile(screen, "IEC");

        iecsDialog.cancel();
        final File iecs = new File(filesDir1 + "/NCDGoI/videos/" + iecFile + ".pdf");
        if (iecs.exists()) {
            openPdf(iecs);
        } else {
            if (ScreeningUtils.isNetworkAvailable(getInstance2().getApplicationContext())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getInstance2());
                String fileUnavailable = getInstance2().getString(R.string.file_unavailable);
                String downloadNow = getInstance2().getString(R.string.download_now);
                String yes = getInstance2().getResources().getString(R.string.yes);
                String no = getInstance2().getResources().getString(R.string.no);
                final String finalIecFile = iecFile;
                builder.setTitle(fileUnavailable);
                builder.setMessage(downloadNow)
                        .setCancelable(false)
                        .setPositiveButton(yes, (dialog, id) -> downloadIecPdf(finalIecFile, dialog, id));
                builder.setNegativeButton(no, (dialog, id) -> onCancelIec(dialog, id));
                builder.create().show();
            } else {
                Toast.makeText(getInstance2(), getInstance2().getString(R.string.internet_connection_not_found),
                        Toast.LENGTH_LONG).show();


            }
        }
    }

    /**
     * Requests the IEC name with _IEC added before .pdf, so a name N is requested as N_IEC.pdf.
     */
    private static void downloadIecPdf(String finalIecFile, DialogInterface dialog, int id) {

      String name = finalIecFile;

      String url = App.serverUrl("https://videos.example/getVideo?videoName=" + name + "_IEC" + ".pdf");
      new FileDownloadTask(getInstance2()).execute(url);
   }

    /**
     * Resolves the Guidelines file name for the screen. For every screen value, including 20 to
     * 24, the local path is <dir>/NCDGoI/videos/<name>.pdf. When the file is missing, it offers a
     * download if online and shows a toast if offline.
     */
    private void onGuidelinesClicked(Dialog iecsDialog, int screen, File filesDir1, View v) {
        iecsDialog.cancel();
        String guidelinesPdf  = ScreeningUtils.getContentPageFile(screen, "Guidelines");
        final File guide;
        if (screen == 20) {
            guidelinesPdf = ScreeningUtils.getContentPageFile(screen, "Guidelines");
            guide = new File(filesDir1 + "/NCDGoI/videos/" + guidelinesPdf + ".pdf");
        }
        else if(screen == 21) {
            guidelinesPdf = ScreeningUtils.getContentPageFile(screen, "Guidelines");
            guide = new File(filesDir1 + "/NCDGoI/videos/" + guidelinesPdf + ".pdf");
        }
        else if(screen == 22) {
            guidelinesPdf = ScreeningUtils.getContentPageFile(screen, "Guidelines");
            guide = new File(filesDir1 + "/NCDGoI/videos/" + guidelinesPdf + ".pdf");
        }
        else if(screen == 23) {
            guidelinesPdf = ScreeningUtils.getContentPageFile(screen, "Guidelines");
            guide = new File(filesDir1 + "/NCDGoI/videos/" + guidelinesPdf + ".pdf");
        }
        else if(screen == 24) {
            guidelinesPdf = ScreeningUtils.getContentPageFile(screen, "Guidelines");
            guide = new File(filesDir1 + "/NCDGoI/videos/" + guidelinesPdf + ".pdf");
        }
        else {
            guide = new File(filesDir1 + "/NCDGoI/videos/" + guidelinesPdf  + ".pdf");
        }
        if (guide.exists()) {
            openPdf(guide);
        } else {
            if (ScreeningUtils.isNetworkAvailable(getInstance2().getApplicationContext())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getInstance2());

                String fileUnavailable = getInstance2().getString(R.string.file_unavailable);
                String downloadNow = getInstance2().getString(R.string.download_now);
                String yes = getInstance2().getResources().getString(R.string.yes);
                String no = getInstance2().getResources().getString(R.string.no);
                final String finalGuidelinesPdf = guidelinesPdf;
                builder.setTitle(fileUnavailable);
                builder.setMessage(downloadNow)
                        .setCancelable(false)
                        // Click event Yes button
                        .setPositiveButton(yes, (dialog, id) -> downloadClinicalPdf(finalGuidelinesPdf, dialog, id));
                        // Click event No Button
                builder.setNegativeButton(no, (dialog, id) -> onCancelGuidelines(dialog, id));
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                Toast.makeText(getInstance2(), getInstance2().getString(R.string.internet_connection_not_found),
                        Toast.LENGTH_LONG).show();


            }
        }
    }

    private static void onCancelGuidelines(DialogInterface dialog, int id) {
      dialog.cancel();
   }

   /**
    * Requests the guidelines name with _Clinical added before .pdf.
    */
   private static void downloadClinicalPdf(String iecContent, DialogInterface dialog, int id) {

      String name = iecContent;

      String url = App.serverUrl("https://videos.example/getVideo?videoName=" + name + "_Clinical" + ".pdf");
      new FileDownloadTask(getInstance2()).execute(url);
   }

   /**
    * Collects the camera and cache-clearing permissions that are not yet granted and requests them
    * together with code 0. When both are already held, nothing is requested.
    */
   public void requestRuntimePermissions() {
      ArrayList<String> requiredPermissions = new ArrayList<String>();


      if (androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) !=
              PackageManager.PERMISSION_GRANTED) {
         requiredPermissions.add(Manifest.permission.CAMERA);
      }
      if (androidx.core.content.ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CLEAR_APP_CACHE) !=
              PackageManager.PERMISSION_GRANTED) {
         requiredPermissions.add(Manifest.permission.CLEAR_APP_CACHE);
      }


      if (!requiredPermissions.isEmpty()) {
         // Request permissions
         ActivityCompat.requestPermissions(this,
                 requiredPermissions.toArray(new String[requiredPermissions.size()]),
                 0); // The callback method gets the result of the request
      }


   }


   /**
    * Tries an exact name match first. If no village has that name, it returns the first village
    * named Other instead. It returns null when Other is missing too, or when the name is null or
    * empty.
    */
   public village findVillageByName(String name) {
      if (name == null || name.isEmpty()) {
         return null;
      }
      List<village> villageList = villageDao.queryForEq("name", name);
      if (villageList == null || villageList.size() <= 0) {
         villageList = villageDao.queryForEq("name", "Other");
      }

      if (villageList.size() > 0) {
         return villageList.get(0);
      }
      return null;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {

      super.onActivityResult(requestCode, resultCode, data);
      // The fragment tagged CPHM_FRAGMENT receives every result first, whatever the request code.
      Fragment fragment = getSupportFragmentManager().findFragmentByTag("CPHM_FRAGMENT");
      if(fragment != null)
      fragment.onActivityResult(requestCode, resultCode, data);

      // Returning from the GPS settings request, location is set up again only if GPS is now on.
      if(requestCode == gpsRequestCode) {
         if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
           initLocation();
         } else {
            Toast.makeText(this, "GPS is not enabled,device locations cannot be captured", Toast.LENGTH_SHORT).show();
          }

      } else
      if (resultCode == RESULT_OK && requestCode >= 1001 && requestCode <= 1017) {
         // Codes 1001 to 1017 are speech recognition requests. On success the recognised phrases
         // are listed in a dialog so the user can pick one.
         ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

         speechAdapter =
               new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, thingsYouSaid);

         AlertDialog.Builder builder = new AlertDialog.Builder(this);

         String select = this.getString(R.string.select);
         String cancel = this.getString(R.string.cancel_caps);

         builder.setTitle(select);
         builder.setNegativeButton(cancel, (dialog, which) -> onDismissSpeechDialog(dialog, which));

         // requestCode is captured so the chosen phrase goes into the field that started
         // recognition.
         builder.setAdapter(speechAdapter, (dialog, which) -> setRemarksFromSpeech(requestCode, dialog, which));
         builder.show();
      }

   }

   private static void onDismissSpeechDialog(DialogInterface dialog, int which) {
    dialog.dismiss();
}
   /**
    * Writes the chosen phrase into the remarks field that matches the request code, looked up in
    * the current view hierarchy. Codes 1006, 1009 and 1013 share one field, and 1003 or any
    * unlisted code writes nothing. The field must be on screen, because findViewById would return
    * null and setText would then throw.
    */
   private void setRemarksFromSpeech(int requestCode, DialogInterface dialog, int which) {
      EditText speechRemarks = null;

      switch (requestCode) {
         case 1001:
            speechRemarks = (EditText) findViewById(R.id.hypertension_remarks_value);
            speechRemarks.setText(speechAdapter.getItem(which));
            break;

         case 1002:
            speechRemarks = (EditText) findViewById(R.id.diabetes_remarks_value);
            speechRemarks.setText(speechAdapter.getItem(which));
            break;

         case 1004:
            speechRemarks = (EditText) findViewById(R.id.oral_remarks);
            speechRemarks.setText(speechAdapter.getItem(which));
            break;

         case 1005:
            speechRemarks = (EditText) findViewById(R.id.oral_exam_remarks);
            speechRemarks.setText(speechAdapter.getItem(which));
            break;

         case 1006:

         case 1009:

         case 1013:
            speechRemarks = (EditText) findViewById(R.id.oral_remarks_input);
            speechRemarks.setText(speechAdapter.getItem(which));
            break;

         case 1007:
            speechRemarks = (EditText) findViewById(R.id.breast_remarks);
            speechRemarks.setText(speechAdapter.getItem(which));
            break;

         case 1008:
            speechRemarks = (EditText) findViewById(R.id.breast_exam_remarks_input);
            speechRemarks.setText(speechAdapter.getItem(which));
            break;

         case 1010:
            speechRemarks = (EditText) findViewById(R.id.cervical_symptoms_remarks);
            speechRemarks.setText(speechAdapter.getItem(which));
            break;

         case 1011:
            speechRemarks = (EditText) findViewById(R.id.cervical_exam_remarks);
            speechRemarks.setText(speechAdapter.getItem(which));
            break;

         case 1012:
            speechRemarks = (EditText) findViewById(R.id.cervical_remarks);
            speechRemarks.setText(speechAdapter.getItem(which));
            break;

         case 1014:
            speechRemarks = (EditText) findViewById(R.id.menstrual_history_remarks);
            speechRemarks.setText(speechAdapter.getItem(which));
            break;

         case 1015:
            speechRemarks = (EditText) findViewById(R.id.personal_history_other);
            speechRemarks.setText(speechAdapter.getItem(which));
            break;

         case 1016:
            speechRemarks = (EditText) findViewById(R.id.general_disease_remarks_value);
            speechRemarks.setText(speechAdapter.getItem(which));
            break;

         case 1017:
            speechRemarks = (EditText) findViewById(R.id.edittext_comment);
            speechRemarks.setText(speechAdapter.getItem(which));
            break;

         default:

            break;
      }
   }

   /**
    * Runs when the search cache reports ready. The landing fragment refreshes its autofill data,
    * the individual search fragment reloads its suggestions, and refreshSearchAdapter runs in
    * every case, even when no tagged fragment exists.
    */
   public void refreshCurrentFragment(){
      Fragment fragment = getSupportFragmentManager().findFragmentByTag("CPHM_FRAGMENT");
       if(fragment != null){
           if(fragment instanceof LandingFragment){
               LandingFragment ldFragment = (LandingFragment) fragment;
               ldFragment.refreshAutofillData();
           }else if(fragment instanceof IndividualSearchFragment){
               IndividualSearchFragment ldFragment = (IndividualSearchFragment) fragment;
               ldFragment.reloadSuggestions();
           }
       }
       refreshSearchAdapter();
   }


   /**
    * Sets the title again for the current screen id; ids not listed, such as 0, 1 and 51, keep
    * their current title.
    */
   public void updateActionBarTitle() {
      switch (MainActivity.currentScreen) {
         case 3:
            SettingsDialogs.setSelectedKey(getResources().getString(R.string.asha_form2));
            break;
          case 2: SettingsDialogs.setSelectedKey(getResources().getString(R.string.asha_form1));
              break;
         case 4 : SettingsDialogs.setSelectedKey(getResources().getString(R.string.search_individual));
             break;
          case 5:SettingsDialogs.setSelectedKey(getResources().getString(R.string.individual));
              break;

          case 16:SettingsDialogs.setSelectedKey(getResources().getString(R.string.asha_form1));
              break;
          case 52: SettingsDialogs.setSelectedKey(getResources().getString(R.string.individual));
              break;
          case 17: SettingsDialogs.setSelectedKey(getResources().getString(R.string.iec_guidelines));
              break;

         case 19: SettingsDialogs.setSelectedKey(getResources().getString(R.string.help));
             break;

         case 14: SettingsDialogs.setSelectedKey(getResources().getString(R.string.sync_status));
             break;

         case 62: SettingsDialogs.setSelectedKey(getResources().getString(R.string.cancer_report));
             break;

         case 7:SettingsDialogs.setSelectedKey(getResources().getString(R.string.today_task));
             break;

         case 8: SettingsDialogs.setSelectedKey(getResources().getString(R.string.this_week_task));
             break;

         case 9: SettingsDialogs.setSelectedKey(getResources().getString(R.string.missed_tasks));
             break;

         case 10: SettingsDialogs.setSelectedKey(getResources().getString(R.string.cancer_dashboard));
             break;

         case 11: SettingsDialogs.setSelectedKey(getResources().getString(R.string.register_summary));
             break;

         case 12: SettingsDialogs.setSelectedKey(getResources().getString(R.string.menu_contributors));
             break;

         case 13: SettingsDialogs.setSelectedKey(getResources().getString(R.string.subcenter_profile));
             break;

         default:
            break;
      }
   }


   /**
    * The device's ANDROID_ID, or an empty string when the system returns null.
    */
   public String getAndroidId() {
      String androidId = Settings.Secure.getString(getContentResolver(),
              Settings.Secure.ANDROID_ID);
      if (androidId == null) {
         androidId = "";
      }
      return androidId;
   }

@Override
public boolean onKeyDown(int keyCode, KeyEvent event) {

   // Back is consumed here and turned into the confirm dialog, so it never reaches the default key
   // handling.
   if (keyCode == KeyEvent.KEYCODE_BACK) {
      confirmExit();
      return true;
    }
   return super.onKeyDown(keyCode, event);
}

   @Override
   public boolean dispatchKeyEvent(KeyEvent event) {
      return super.dispatchKeyEvent(event);
   }

   /**
    * Writes the static field through this, so the value is shared by every instance.
    */
   public void setBackgroundDrawable(Drawable drawable) {
      this.backgroundDrawable = drawable;
   }

   public Drawable getBackgroundDrawable() {
      return backgroundDrawable;
   }

   /**
    * Null before onCreate runs and after onDestroy.
    */
   public static MainActivity getInstance2() {
      return instance2;
   }

   /** The running MainActivity; hides BaseActivity.getInstance() for callers that use MainActivity's members. */
   public static MainActivity getInstance() {
      return instance2;
   }

   /** Sets the action-bar title of the screen shown (SettingsDialogs.setSelectedIndex/setSelectedKey). */
   public class NavigationHelper {
      /**
       * Resolves the string resource and sets it as the action-bar title.
       */
      public void setSelectedIndex(int titleRes) {
         setSelectedKey(getString(titleRes));
      }

      public void setSelectedKey(String title) {
         getSupportActionBar().setTitle(title);
      }
   }

   public NavigationHelper getNavigationHelper() {
      return navigationHelper;
   }

   /** The menu's video item opens the tutorial PDF reader (screen 15). */
   public void reloadMainScreen() {
      showScreen(15, null);
   }

   /** After a login the inactivity countdown, which the login screen cancelled, runs again. */
   public void initializeSession() {
      InactivityTimer.timer.cancel();
      InactivityTimer.timer.start();
   }



   /**
    * Returns the names of all villages mapped to the current user, Other included and with no
    * placeholder. A query failure is logged and rethrown as RuntimeException, whereas
    * getVillageNamesWithSelect only logs it.
    */
   public String[] getVillageNames(){
      List<String> villageNames = new ArrayList<String>();
      lc_user user = ScreeningUtils.getCurrentUser();
      try {

         List<lc_user_village_mapping> villageMappingList = lcUserVillageMappingDao.queryBuilder()
                 .where()
                 .eq("lc_user_id", user.getId())
                 .query();
         for (int i = 0; i < villageMappingList.size(); i++) {
            lc_user_village_mapping lcUserVillageMapping = villageMappingList.get(i);
            villageNames.add(lcUserVillageMapping.getVillageId().getName());
         }
      } catch (SQLException e) {
         new ErrorLogger("SQL Exception",e);
         throw new RuntimeException(e);
      }

      String[] villageNameArray = new String[villageNames.size()];


      for (int i = 0; i < villageNames.size(); i++){
         villageNameArray[i] = villageNames.get(i);
      }

      return villageNameArray;

   }

   /**
    * Each call makes a new listener and criteria. getBestProvider with true considers only enabled
    * providers and returns null when none is enabled.
    */
   public void initLocation(){
      locationManager = (LocationManager)
              getSystemService(Context.LOCATION_SERVICE);

      locationListener = new LocationListenerImpl();

      locationCriteria = new Criteria();
      locationCriteria.setAccuracy(Criteria.ACCURACY_FINE);
      bestProvider = locationManager.getBestProvider(locationCriteria, true);
   }

   /**
    * Subscribes to each topic name in the array, and each successful subscription shows its own
    * toast. A JSON error at one entry stops the loop, leaving the earlier topics subscribed.
    */
   public void subscribeFcmChannels(JSONArray fcmChannelList) {

      try {
         for (int i = 0; i < fcmChannelList.length(); i++) {
            String channel = fcmChannelList.getString(i);
            FirebaseMessaging.getInstance().subscribeToTopic(channel)
                    .addOnCompleteListener(task -> MainActivity.onFcmTokenResult(task));
         }
      } catch (JSONException e) {
         new ErrorLogger("JSON Exception fcmChannelList",e);
      }
   }
  /**
   * Runs when a subscription task completes; a failed task shows nothing.
   */
  private static void onFcmTokenResult(Task<Void> fcmTokenResult) {

        if (fcmTokenResult.isSuccessful()) {
           String msg = "FCM Token Registered";
           Toast.makeText(MainActivity.getInstance2(), msg, Toast.LENGTH_SHORT).show();
        }
    }

   /**
    * Creates the search-cache view model on first use, then caches the key and filter.
    */
   public void cacheSearchResults(String key, String filter) {
      getSearchCacheViewModel().cacheSearch(key, filter);
   }

   /**
    * Creates the soundex view model on first use, then stores the codes for the names under the
    * key.
    */
   public void cacheSoundexCodes(String key, String firstName, String lastName) {
      getSoundexViewModel().addSoundex(key, firstName, lastName);
   }

   /**
    * Needs syncViewModel, which onLoginSuccess assigns just before calling this.
    */
   private void startAutoSyncJob(){
       syncViewModel.schedulePeriodicSync();
   }

   /**
    * Each call makes a new progress dialog. The observer is tied to this activity's lifecycle, so
    * it stops receiving updates when the activity is destroyed.
    */
   private void observeSyncWork(){
        syncProgressDialog = new ProgressDialog(this);
        syncViewModel.getWorkInfos().observe(this, this::onSyncWorkChanged);
   }

/**
 * Only the first WorkInfo is checked. ENQUEUED, FAILED and SUCCEEDED hide the dialog, and other
 * states such as RUNNING show it. A null or empty list changes nothing.
 */
private void onSyncWorkChanged(List<WorkInfo> workInfos){
        if (workInfos != null && !workInfos.isEmpty()) {
           WorkInfo workInfo = workInfos.get(0);
           if (workInfo.getState() != WorkInfo.State.ENQUEUED && workInfo.getState() != WorkInfo.State.FAILED && workInfo.getState() != WorkInfo.State.SUCCEEDED) {
                showSyncProgress();
            } else {
                hideSyncProgress(workInfo.getState());
            }
        }
    }

   /**
    * The dialog cannot be cancelled, so it stays until a later work state hides it.
    */
   private void showSyncProgress() {
      syncProgressDialog.setTitle(getInstance2().getResources().getString(R.string.please_wait));
      syncProgressDialog.setMessage(getInstance2().getResources().getString(R.string.sync_in_progress));
      syncProgressDialog.setCancelable(false);
      syncProgressDialog.show();
   }

   private void hideSyncProgress(WorkInfo.State state) {

      if(syncProgressDialog != null)
      {  syncProgressDialog.dismiss();
         syncProgressDialog.cancel();
      }
  }

   /**
    * Reuses the date popup layout: the date label and button are hidden and the subcenter spinner
    * is shown. Items are --Select-- followed by subcenter names in ascending id order, so position
    * 0 means no choice was made. The dialog cannot be cancelled, so only a valid submit closes it.
    */
   public void showCampModeDialog() {

      final Dialog campModeDialog = new Dialog(getInstance2());

      campModeDialog.setContentView(R.layout.cphm_date_popup);

      campModeDialog.setTitle("Camp Mode Subcenter");
      // The dialog takes 75% of the screen's width and height.
      int dialogWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.75);
      int dialogHeight = (int) (getResources().getDisplayMetrics().heightPixels * 0.75);
      campModeDialog.getWindow().setLayout(dialogWidth, dialogHeight);
      campModeDialog.setCancelable(false);
      final TextView lcVistDate = (TextView) campModeDialog.findViewById(R.id.tb_register_treatment_start_date_label);

      final Button ancPncVisiDate = (Button) campModeDialog.findViewById(R.id.anc_pnc_vist_date);

      lcVistDate.setVisibility(View.GONE);
      ancPncVisiDate.setVisibility(View.GONE);

      ImageButton campSubmit = (ImageButton) campModeDialog.findViewById(R.id.anc_pnc_date_save);

      TextView subCenterLabel = (TextView) campModeDialog.findViewById(R.id.popup_subcenter_text);
      final Spinner campModeSpinner = (Spinner) campModeDialog.findViewById(R.id.popup_subcenter_value);
      subCenterLabel.setVisibility(View.VISIBLE);
      campModeSpinner.setVisibility(View.VISIBLE);

      List<subcenter> subcenterList;
      try {
            subcenterList = subcenterDao.queryBuilder()
                    .orderBy("id", true)
                    .query();

            String[] subCenterItems = new String[subcenterList.size() + 1];
            subCenterItems[0] = "--Select--";
                for (int subcenterCount = 0; subcenterCount < subcenterList.size(); subcenterCount++) {
                    subcenter subCenter = subcenterList.get(subcenterCount);
                    subCenterItems[subcenterCount + 1] = subCenter.getName();
                }

                ArrayAdapter<String> campModeAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_textview, subCenterItems);

                campModeSpinner.setAdapter(campModeAdapter);

                campModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                  @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                          // Any selection, including the placeholder, clears the error background
                          // that onCampSubmit sets.
                          campModeSpinner.setBackgroundResource(R.drawable.drop_down_selector);
                    }

                  @Override
                  public void onNothingSelected(AdapterView<?> parentView) {
                   }

                });


      } catch (SQLException e) {
         // A query failure escapes as RuntimeException before the dialog is shown.
         throw new RuntimeException(e);
      }

      campSubmit.setOnClickListener(v -> onCampSubmit(campModeSpinner, campModeDialog, v));
      campModeDialog.show();
  }

  private void onCampSubmit(Spinner campModeSpinner, Dialog campModeDialog, View v) {
        // With no subcenter chosen, the toast is shown again on each 1 s tick and at the end of
        // the 2 s timer so it stays visible, and the spinner is marked as an error. A valid choice
        // sets campMode and closes the dialog.
        if (campModeSpinner.getSelectedItemPosition() <= 0) {

            String error_common = getInstance2().getResources().getString(R.string.error_common);
            String sub_center = getInstance2().getResources().getString(R.string.sub_center);
            String required = getInstance2().getResources().getString(R.string.is_required);
           final Toast toast = Toast.makeText(getInstance2(), error_common + " " + sub_center + " " + required, Toast.LENGTH_SHORT);
            toast.show();
           new CountDownTimer(2000, 1000) {
              @Override
               public void onFinish() {
                  toast.show();
              }
               @Override
               public void onTick(long millisUntilFinished) {
                    toast.show();
                }
           }.start();

            campModeSpinner.setBackgroundResource(R.drawable.textfield_selector_error);

        } else {
            setCampMode(true);
            campModeDialog.dismiss();
            // A new LandingFragment is created only to call showSyncReminder, just as screen 1
            // does when camp mode is off.
            new LandingFragment().showSyncReminder();
            refreshSyncStatus();

        }

  }
   public boolean isCampMode() {
      return campMode;
   }

   public void setCampMode(boolean campMode) {
      this.campMode = campMode;
   }

   private static void onTimeCorrect(DialogInterface dialog, int id) {
      dialog.dismiss();
   }

   private void onDateSettingsClicked(DialogInterface dialog, int id) {
      dialog.dismiss();
      // onActivityResult does not handle request code 0 itself, so only the current fragment sees
      // this result.
      startActivityForResult(new Intent(android.provider.Settings.ACTION_DATE_SETTINGS), 0);
   }

   /**
    * Saves a logged-out state with no extra data; onStop calls it.
    */
   public void clearSession ()
   {
      NotificationPrefs.saveLoginState(getApplicationContext(), false, null);
   }

   /**
    * Public, so callers can add history entries without switching screens.
    */
   public void pushScreen(int screen, Bundle bundle) {

      screenStack.push(new ScreenEntry(screen, bundle));

   }

   /**
    * Pops the last history entry first, so the stack must not be empty, or Stack.pop throws
    * EmptyStackException. Every showScreen call pushes one entry.
    */
   public void navigateBack() {
      ScreenEntry prev = screenStack.pop();
   // From login, landing, ASHA home or language selection, the task is moved to the back, all
   // activities are finished and the process exits.
   if (currentScreen == 1 || currentScreen == 51 || currentScreen == 101 || currentScreen == 0) {
      moveTaskToBack(true);
      finishAffinity();
      System.exit(0);
   }
      // Without a logged-in id, nothing more happens.
      if (getAnmId() != null && !getAnmId().isEmpty()) {
         lc_user user = ScreeningUtils.getCurrentUser();
         if (user != null){

            // Role 9 routes: 52, 55, 60, 63, 23 and 53 go home to 51. Family landing 56 goes to 55
            // with the current bundle, and tabs 61 go to 60. The filter 64 goes to the popped
            // screen with the pending bundle, and any other screen goes to the popped entry.
            if (user.getUserRoleId().intValue() == 9) {
               if (currentScreen == 52 || currentScreen == 55) {
                  showScreen(51, null);
               } else if (currentScreen == 56) {
                  showScreen(55, currentBundle);
               } else if (currentScreen == 60) {
                  showScreen(51, null);
               } else if (currentScreen == 61) {
                  showScreen(60, null);
               } else if (currentScreen == 63) {

                  showScreen(51, null);
               } else if (currentScreen == 23) {

                  showScreen(51, null);
               } else if (currentScreen == 53) {

                  showScreen(51, null);
               } else if (currentScreen == 64) {

                  showScreen(prev.screenId, getPendingBundle());
               } else {
                  showScreen(prev.screenId, prev.bundle);

               }

            }else{
               // Other roles return to landing (1) from the listed menu screens and the task
               // screens 7 to 9, or when the landing area code is 60 or 61. Otherwise the popped
               // entry is shown with its bundle.
               if (currentScreen == 4 || currentScreen == 12 || currentScreen == 10
               || currentScreen == 14 || currentScreen == 11 || currentScreen == 6 || currentScreen == 15
               || currentScreen == 18 || currentScreen == 20 || currentScreen == 23 || PatientLandingFragment.getSelectedAreaCode() == 60 || PatientLandingFragment.getSelectedAreaCode() == 61) {
               showScreen(1, null);
         }else if(currentScreen == 8 || currentScreen == 7 || currentScreen ==  9) {
             showScreen(1, null);
         }else {
            showScreen(prev.screenId, prev.bundle);
         }
      }

   }
   }
   }

  /**
   * Updates both the search cache and the soundex index for the text, creating either view model
   * if it does not exist yet.
   */
  public void refreshSearchIndex(String text) {
   getSearchCacheViewModel().updateSearchCache(text, ScreeningUtils.getCurrentUser());
   getSoundexViewModel().updateSoundex(text);
}

   private LoginViewModel getSearchCacheViewModel() {
      if (searchCacheViewModel == null) {
          initSearchCacheViewModel();
      }
      return searchCacheViewModel;
   }



   private SoundexViewModel getSoundexViewModel() {
      if (soundexViewModel == null) {
          initSoundexViewModel();
      }
      return soundexViewModel;
  }

  /**
   * Builds the DAO from the helper's autofill, individual, mapping, family and id DAOs plus the
   * writable database. The view model is scoped to this activity.
   */
  private void initSearchCacheViewModel() {
   SearchCacheDaoImpl dao = new SearchCacheDaoImpl(
   this.getDatabaseHelper().getAutofillDataDao(),
   this.getDatabaseHelper().getIndividualLiteDao(),
   this.getDatabaseHelper().getLcUserVillageMappingDao(),
   this.getDatabaseHelper().getFamilyDao(),
   this.getDatabaseHelper().getIdMgmtDao(),
   this.getDatabaseHelper().getWritableDb()
    );
        LoginRepository repo = new LoginRepository(dao);

        searchCacheViewModel = ViewModelProviders.of(this,
                new LoginViewModelFactory(repo))
                .get(LoginViewModel.class);

        // When the cache reports ready with true, the current fragment is refreshed so its
        // suggestions include the new data.
        searchCacheViewModel.getCacheReady().observe(this, done -> {
            if (done) {
            refreshCurrentFragment();
        }
        });
}

/**
 * The current user is read once here, so the soundex DAO keeps that user for the life of the view
 * model.
 */
private void initSoundexViewModel() {
    SoundexDaoImpl soundexDao = new SoundexDaoImpl(ScreeningUtils.getCurrentUser(), this.getDatabaseHelper().getSoundexIndividualDao(), getDatabaseHelper().getIndividualLiteDao(), this.getDatabaseHelper().getLcUserVillageMappingDao(), getDatabaseHelper().getFamilyDao());
   SoundexRepository soundexRepository = new SoundexRepository(soundexDao);

    soundexViewModel = ViewModelProviders.of(this,
            new SoundexProviderFactory(soundexRepository))
            .get(SoundexViewModel.class);

}

private Bundle getPendingBundle() {
   return pendingBundle2;
}

public void setPendingBundle2(Bundle bundle) {
   pendingBundle2 = bundle;
}

public boolean isAudioPlaying(){

   return mediaPlayer != null && mediaPlayer.isPlaying();

}

@Override
public void onNetworkStateChanged(NetworkMonitor.NetworkEvent networkEvent){

   networkEvent.getState().toString().equalsIgnoreCase("ONLINE");
}


/**
 * Creates the receiver and registers this activity as its listener; onResume registers the
 * receiver itself.
 */
private void startNetworkMonitor() {
   networkMonitor = new NetworkMonitor(this);
   networkMonitor.setListener(this);
}

/**
 * Removes the eight stored pending counters. The flag makes later calls on the same instance do
 * nothing.
 */
private void resetPendingCounts() {

   if(pendingCountsCleared == false) {
    SessionPrefs.removePreference("pending_screening_count");
    SessionPrefs.removePreference("pending_cbac_count");
    SessionPrefs.removePreference("pending_information_count");
    SessionPrefs.removePreference("pending_monthly_controlled_count");
    SessionPrefs.removePreference("pending_monthly_uncontrolled_count");
    SessionPrefs.removePreference("pending_specialist_count");
    SessionPrefs.removePreference("pending_referred_not_reached_count");
    SessionPrefs.removePreference("pending_lost_to_followup_count");
    pendingCountsCleared = true;
   }
}



public String getAnmId() {
   return anmId;
}

/**
 * Returns the instance made in onCreate; onBackPressed calls this for role 9 users when the
 * framework back stack is empty.
 */
public PatientLandingFragment getCareAreaFragment(){

   return individualListFragment;

}

/**
 * Loads the native SQLCipher libraries, which must happen before any encrypted database is opened.
 */
public void loadSqlCipherLibs() {
   SQLiteDatabase.loadLibs(this);
}
}
