/*
 * Tests run against a Robolectric database. enrolTwoVillages fills it with one subcenter, two
 * villages and one user of role 9 mapped to V1 only, plus one family and one individual in each
 * village. Each test wires a DAO into its repository, factory and view model by hand, then starts
 * the background load. It polls with a ten-second limit until the load signals it is done. The
 * assertions then read the tables directly to check that only the V1 individual was taken in.
 */
package app.searchcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.util2.SessionPrefs;

import app.util2.ScreeningUtils;

import factory.LoginViewModelFactory;
import factory.SoundexProviderFactory;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.daldanex.ncd.common.ormlite.autofill_data;
import org.daldanex.ncd.common.ormlite.family;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.subcenter;
import org.daldanex.ncd.common.ormlite.village;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import repository.LoginRepository;
import repository.SoundexRepository;
import viewmodel.LoginViewModel;
import viewmodel.SoundexViewModel;

/** The search cache (autofill_data) and soundex index that login fills from the enrolled individuals. */
@RunWith(RobolectricTestRunner.class)
public class SearchCacheTest {

    /**
     * Builds one family and its single member. The subcenter is the first row of its table, so one
     * has to be inserted before this is called.
     */
    private static void enrol(DatabaseHelper helper, String familyId, String villageId, String contact,
                              String individualId, String name) {
        subcenter sc = helper.getSubcenterDao().queryForAll().get(0);
        family fam = new family();
        fam.setId(familyId);
        fam.setContactDetail(contact);
        fam.setSubcenterId(sc);
        // The village has to exist already, because get(0) on an empty result throws.
        fam.setVillageId(helper.getVillageDao().queryForEq("id", villageId).get(0));
        fam.setTxnTime(new Date());
        helper.getFamilyDao().create(fam);
        individual person = new individual();
        person.setId(individualId);
        person.setName(name);
        person.setGenderId("2");
        person.setDateOfBirth(new Date(0));
        person.setTxnTime(new Date());
        // The member's mobile is the family contact with its first digit changed to 9, so
        // "8000000001" gives "9000000001" and the two numbers stay distinct in the cache.
        person.setMobileNumber("9" + contact.substring(1));
        person.setSubcenterId(sc);
        person.setFamilyId(fam);
        helper.getIndividualDao().create(person);
    }

    /** One ASHA mapped to village V1 of two; one individual enrolled in each village. */
    private static DatabaseHelper enrolTwoVillages() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDb();
        db.execSQL("insert into subcenter (id, phc_id, name) values ('SC1', 'P1', 'Rampur SC')");
        db.execSQL("insert into village (id, subcenter_id, name) values ('V1', 'SC1', 'Rampur'), "
                + "('V2', 'SC1', 'Sitapur')");
        // The mapping row below ties this user to V1 alone, and that is what limits both caches to
        // I1.
        db.execSQL("insert into lc_user (id, subcenter_id, user_role_id) values ('KA-asha1', 'SC1', 9)");
        db.execSQL("insert into lc_user_village_mapping (id, lc_user_id, village_id, subcenter_id) "
                + "values ('M1', 'KA-asha1', 'V1', 'SC1')");
        enrol(helper, "F1", "V1", "8000000001", "I1", "Sunita Devi");
        enrol(helper, "F2", "V2", "8000000002", "I2", "Kamla Bai");
        return helper;
    }

    @Test
    public void soundexIndexFillsFromTheUsersVillagesAndMatchesASpellingVariant() throws InterruptedException {
        DatabaseHelper helper = enrolTwoVillages();
        SoundexViewModel viewModel = new SoundexProviderFactory(new SoundexRepository(new SoundexDaoImpl(
                helper.getLcUserDao().queryForAll().get(0), helper.getSoundexIndividualDao(),
                helper.getIndividualLiteDao(), helper.getLcUserVillageMappingDao(), helper.getFamilyDao())))
                .create(SoundexViewModel.class);
        // The load completes in the background and signals this through the soundexLoaded
        // preference. The loop waits on that flag for at most ten seconds, so a stalled load makes
        // the assertions fail instead of hanging the test.
        viewModel.loadSoundex();
        for (long end = System.currentTimeMillis() + 10000;
             !SessionPrefs.getBooleanPreference("soundexLoaded") && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }

        // A single row means I2, from the unmapped village V2, was left out.
        assertEquals(1, helper.getSoundexIndividualDao().countOf());
        android.database.Cursor found = helper.getWritableDb().rawQuery(
                "select id from soundex_individual where name = ?",
                new String[]{ScreeningUtils.encodeText("Suneeta Devi")});
        assertTrue(found.moveToFirst());
        assertEquals("I1", found.getString(0));
        found.close();
    }

    @Test
    public void loadFillsTheCacheWithIndividualsOfTheUsersVillagesOnly() throws InterruptedException {
        DatabaseHelper helper = enrolTwoVillages();
        SQLiteDatabase db = helper.getWritableDb();

        LoginViewModel viewModel = new LoginViewModelFactory(new LoginRepository(new SearchCacheDaoImpl(
                helper.getAutofillDataDao(), helper.getIndividualLiteDao(), helper.getLcUserVillageMappingDao(),
                helper.getFamilyDao(), helper.getIdMgmtDao(), db))).create(LoginViewModel.class);
        viewModel.loadSearchCache(helper.getLcUserDao().queryForAll().get(0));
        // The loading flag is already true when the call returns.
        assertEquals(Boolean.TRUE, viewModel.getSearchCacheLoading().getValue());
        for (long end = System.currentTimeMillis() + 10000;
             viewModel.getCacheReady().getValue() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            // Idling the main looper delivers values posted to the LiveData. Without it,
            // cacheReady would stay null until the time limit ran out.
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Boolean.FALSE, viewModel.getSearchCacheLoading().getValue());
        Set<String> names = new HashSet<>();
        for (autofill_data entry : helper.getAutofillDataDao().queryForAll()) {
            names.add(entry.getName());
        }
        // I1 gives three cache entries: its name, its own mobile and the family contact. Nothing
        // from I2 appears.
        assertEquals(new HashSet<>(java.util.Arrays.asList("Sunita Devi", "9000000001", "8000000001")), names);
        assertEquals("I1", helper.getAutofillDataDao().queryForEq("name", "Sunita Devi").get(0).getIndividualId());
        assertTrue(SessionPrefs.getBooleanPreference("searchCacheLoaded"));
    }
}
