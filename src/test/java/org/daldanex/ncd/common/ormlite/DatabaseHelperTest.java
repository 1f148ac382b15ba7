/*
 * Opens the app's SQLCipher-backed DatabaseHelper under Robolectric and checks three things. A
 * fresh database holds exactly the listed tables, and after it is rekeyed with the key that
 * follows the saved userName, a new helper can still open it. A version 1 database, made by
 * stripping a fresh one, upgrades to the same tables and columns and moves a referred screening to
 * the matching workflow action. Families and members written through the DAOs read back with their
 * foreign objects. schema() gives these tests one map of table to columns that they can compare.
 */
package org.daldanex.ncd.common.ormlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import app.util2.SessionPrefs;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** The app's database (cphc_ncd.db, version 11) as DatabaseHelper creates, keys and upgrades it. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    /**
     * Every table a version 11 database must have and no others; it is compared as a set, so order
     * does not matter.
     */
    private static final Set<String> VERSION_11_TABLES = new HashSet<>(Arrays.asList(
            "state", "district", "taluka", "block", "phc", "subcenter", "village", "lc_user", "program",
            "workflow_action", "health_record_type", "hospital", "constant", "rule", "db_codes",
            "content_page", "medicine_general", "lc_user_village_mapping", "incentive_configure_details",
            "incentive_indicators", "incentive_subcenters", "workflow_action_id_priority", "id_data_dump", "tablet_txn_mgmt",
            "individual_txn_mgmt", "subcenter_profile", "family", "individual", "id_mgmt", "screening",
            "screening_history", "health_record", "photograph", "follow_up", "portal_health_record",
            "portal_health_record_history", "tele_consult_proofs", "sync_status", "sync_last",
            "sync_table_list", "help_tickets", "soundex_individual", "autofill_data", "fcm_messages",
            "updated_individual_sync"));

    private static DatabaseHelper open() {
        // Each call builds a new helper on the same application, so a later open reads the file
        // that an earlier one wrote.
        return new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /** Table name to its column names, from sqlite_master and table_info. */
    private static Map<String, Set<String>> schema(SQLiteDatabase db) {
        // A TreeMap keeps tables sorted by name, so two schemas compare entry by entry in the same
        // order.
        Map<String, Set<String>> tables = new TreeMap<>();
        // The two internal bookkeeping tables are left out so that only the app's own tables are
        // compared.
        try (Cursor c = db.rawQuery("select name from sqlite_master where type = 'table' "
                + "and name not in ('android_metadata', 'sqlite_sequence')", null)) {
            while (c.moveToNext()) {
                tables.put(c.getString(0), new HashSet<>());
            }
        }
        for (Map.Entry<String, Set<String>> table : tables.entrySet()) {
            // Runs once per table and keeps only column names, so two schemas are equal when their
            // tables have the same column names.
            try (Cursor c = db.rawQuery("select name from pragma_table_info(?)", new String[]{table.getKey()})) {
                while (c.moveToNext()) {
                    table.getValue().add(c.getString(0));
                }
            }
        }
        return tables;
    }

    @Test
    public void freshInstallCreatesEveryTableAndReopensWithTheSavedUsersKey() {
        DatabaseHelper helper = open();
        assertTrue(helper instanceof net.sqlcipher.database.SQLiteOpenHelper);
        SQLiteDatabase db = helper.getWritableDb();
        assertEquals(VERSION_11_TABLES, schema(db).keySet());
        // sync_table_list is filled when the database is created; the upgrade test expects the
        // same 36 rows.
        assertEquals(36, helper.getSyncTableListDao().countOf());
        // This row is written before the rekey and must still be readable after the database is
        // reopened.
        db.execSQL("insert into subcenter (id, phc_id, name) values ('SC1', 'P1', 'Rampur')");

        // As registration does: the database is keyed with the key before the user is saved and
        // rekeyed with the key that follows the saved userName.
        db.rawExecSQL("BEGIN IMMEDIATE TRANSACTION;");
        db.rawExecSQL(String.format("PRAGMA key = \"%s\";", SessionPrefs.getDbPassword()));
        SessionPrefs.setStringPreference("userName", "9876543210");
        db.rawExecSQL(String.format("PRAGMA rekey = \"%s\";", SessionPrefs.getDbPassword()));
        db.close();

        // A new helper can open the file only with the key that follows the saved userName; the
        // update and the query then show the row survived the rekey.
        DatabaseHelper reopened = open();
        reopened.getWritableDb().execSQL("update subcenter set name = 'Rampur SC'");
        assertEquals("Rampur SC", reopened.getSubcenterDao().queryForAll().get(0).getName());
    }

    @Test
    public void upgradeFromVersion1EndsWithTheTablesAndColumnsOfVersion11() {
        DatabaseHelper fresh = open();
        SQLiteDatabase db = fresh.getWritableDb();
        // The fresh schema is captured before any change, as the target the upgrade must reach.
        Map<String, Set<String>> version11 = schema(db);
        // Version 1: without what upgrade steps 2 to 11 add.
        for (String table : new String[]{"autofill_data", "fcm_messages", "updated_individual_sync",
                "portal_health_record", "portal_health_record_history", "tele_consult_proofs",
                "workflow_action_id_priority"}) {
            // Dropping these tables, and the columns below, brings the fresh file back to what
            // version 1 had.
            db.execSQL("DROP TABLE " + table);
        }
        for (String column : new String[]{"screening.form_date", "screening_history.form_date",
                "screening_history.attribute_history", "screening_history.attribute_id",
                "screening_history.controlled", "screening_history.lost_follow",
                "screening_history.program_id", "screening_history.screened_date",
                "individual.enrollment_date"}) {
            // Each entry is table.column, and the escaped dot splits it into the two names.
            String[] tableColumn = column.split("\\.");
            db.execSQL("ALTER TABLE " + tableColumn[0] + " DROP COLUMN " + tableColumn[1]);
        }
        // A screening at action 3301 referred to a District Hospital, on a device that has action 3401.
        db.execSQL("insert into workflow_action (id, facility, action) values ('3301', 1, 'Referred'), ('3401', 1, 'District Hospital')");
        db.execSQL("insert into screening (id, subcenter_id, screening_type_id, workflow_action_id, txn_time, global_txn_num, indv_txn_num)"
                + " values ('s1', 'SC1', 100, '3301', '2020-01-01', 0, 0)");
        // The record's refTo names the District Hospital, which the upgrade is expected to map to
        // action 3401 for screening s1.
        db.execSQL("insert into health_record (id, screening_id, subcenter_id, data, txn_time, global_txn_num, indv_txn_num)"
                + " values ('h1', 's1', 'SC1', '{ \"refTo\":\"District Hospital\" }', '2020-01-01', 0, 0)");
        // With user_version at 1, the next open sees an old database and runs each upgrade step up
        // to 11.
        db.execSQL("PRAGMA user_version = 1");
        // Closed so that the next helper opens the file afresh and runs the upgrade.
        fresh.close();

        DatabaseHelper upgraded = open();
        // The equality covers both the table names and each table's column set.
        assertEquals(version11, schema(upgraded.getWritableDb()));
        assertEquals(36, upgraded.getSyncTableListDao().countOf());
        assertEquals("3401", upgraded.getScreeningDao().queryForAll().get(0).getWorkflowActionId().getId());
    }

    @Test
    public void familyWithMembersIsWrittenAndReadBackThroughTheDaos() throws java.sql.SQLException {
        DatabaseHelper helper = open();
        SQLiteDatabase db = helper.getWritableDb();
        // The subcenter and village go in through raw SQL; the family then refers to them as
        // objects loaded through the DAOs.
        db.execSQL("insert into subcenter (id, phc_id, name) values ('SC1', 'P1', 'Rampur SC')");
        db.execSQL("insert into village (id, subcenter_id, name) values ('V1', 'SC1', 'Rampur')");
        subcenter sc = helper.getSubcenterDao().queryForAll().get(0);

        family fam = new family();
        fam.setId("F1");
        fam.setHeadName("Ramesh Kumar");
        fam.setContactDetail("9000000001");
        fam.setSubcenterId(sc);
        fam.setVillageId(helper.getVillageDao().queryForAll().get(0));
        fam.setTxnTime(new Date());
        // The family is created before its members because each individual refers to it through
        // family_id.
        helper.getFamilyDao().create(fam);
        for (String[] member : new String[][]{{"I1", "Ramesh"}, {"I2", "Sunita"}}) {
            individual person = new individual();
            person.setId(member[0]);
            person.setName(member[1]);
            person.setSurname("Kumar");
            person.setGenderId("1");
            person.setDateOfBirth(new Date(0));
            person.setTxnTime(new Date());
            person.setSubcenterId(sc);
            person.setFamilyId(fam);
            helper.getIndividualDao().create(person);
        }

        // Read through a new helper and ordered by id, so I1 comes first and I2 second.
        List<individual> members = open().getIndividualDao().queryBuilder().orderBy("id", true)
                .where().eq("family_id", "F1").query();
        assertEquals(2, members.size());
        assertEquals("Sunita", members.get(1).getName());
        // The village name is reached through two references, from the individual to its family
        // and from the family to its village.
        assertEquals("Rampur", members.get(1).getFamilyId().getVillageId().getName());
        assertEquals("Ramesh Kumar", members.get(0).getFamilyId().getHeadName());
        // The lite DAO returns the same row with familyId as the plain id string instead of a
        // family object.
        assertEquals("F1", open().getIndividualLiteDao().queryForEq("id", "I2").get(0).getFamilyId());
    }
}
