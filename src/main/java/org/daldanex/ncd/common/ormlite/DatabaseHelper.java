/*
 * Opens the app's encrypted SQLite database through OrmLite. On a fresh install it creates every
 * entity table. On upgrade it moves older schemas forward one version step at a time. Both paths
 * end by calling seedSyncTables, which writes the sync_table_list rows that name each synced table
 * with its mode, direction, status and key column. Callers reach data through lazy
 * RuntimeExceptionDao getters that cache into fields until close() clears them, and through
 * getWritableDb and reopenWritableDatabase, which hand out a raw handle opened with the session
 * password.
 */
package org.daldanex.ncd.common.ormlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import app.util2.SessionPrefs;

import java.sql.SQLException;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import logging.ErrorLogger;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Raw handle cached by getWritableDb. onUpgrade overwrites it with the database being
	 * upgraded, so calls made during an upgrade get that same handle. close() leaves this field as
	 * it is, and reopenWritableDatabase replaces it.
	 */
	SQLiteDatabase writableDb = null;
	/**
	 * Each DAO field starts null, is filled by the first call to its getter, and is reused until
	 * close() sets it back to null.
	 */
	private RuntimeExceptionDao<autofill_data, Integer> autofillDataDao = null;
	private RuntimeExceptionDao<block, Integer> blockDao = null;
    private RuntimeExceptionDao<constant, Integer> constantDao = null;
    private RuntimeExceptionDao<content_page, Integer> contentPageDao = null;
    /**
     * Used to reach default SharedPreferences in resetSearchCacheFlag and in the version 4 upgrade
     * step.
     */
    Context context;
    private RuntimeExceptionDao<db_codes, Integer> dbCodesDao = null;
    private RuntimeExceptionDao<district, Integer> districtDao = null;
    private RuntimeExceptionDao<fcm_messages, Integer> fcmMessagesDao = null;
    private RuntimeExceptionDao<family, Integer> familyDao = null;
    private RuntimeExceptionDao<follow_up, Integer> followUpDao = null;
    private RuntimeExceptionDao<health_record, Integer> healthRecordDao = null;
    private RuntimeExceptionDao<health_record_type, Integer> healthRecordTypeDao = null;
    private RuntimeExceptionDao<help_tickets, Integer> helpTicketsDao = null;
    private RuntimeExceptionDao<hospital, Integer> hospitalDao = null;
    private RuntimeExceptionDao<id_data_dump, Integer> idDataDumpDao = null;
    private RuntimeExceptionDao<id_mgmt, Integer> idMgmtDao = null;
    private RuntimeExceptionDao<individual, Integer> individualDao = null;
    private RuntimeExceptionDao<individual_lite, Integer> individualLiteDao = null;
    private RuntimeExceptionDao<individual_txn_mgmt, Integer> individualTxnMgmtDao = null;
    private RuntimeExceptionDao<lc_user, Integer> lcUserDao = null;
    private RuntimeExceptionDao<lc_user_village_mapping, Integer> lcUserVillageMappingDao = null;
    private RuntimeExceptionDao<photograph, Integer> photographDao= null;
    private RuntimeExceptionDao<phc, Integer> phcDao = null;
    private RuntimeExceptionDao<portal_health_record, Integer> portalHealthRecordDao = null;
    private RuntimeExceptionDao<portal_health_record_history, Integer> portalHealthRecordHistoryDao = null;
    private RuntimeExceptionDao<program, Integer> programDao = null;
    private RuntimeExceptionDao<rule, Integer> ruleDao = null;
    private RuntimeExceptionDao<screening_history, Integer> screeningHistoryDao = null;
    private RuntimeExceptionDao<screening, Integer> screeningDao = null;
    private RuntimeExceptionDao<soundex_individual, Integer> soundexIndividualDao = null;
    /**
     * Two separate cache fields hold DAOs for the same subcenter_profile entity, one behind
     * getSubcenterProfileAltDao and one behind getSubcenterProfileDao.
     */
    private RuntimeExceptionDao<subcenter_profile, Integer> subcenterProfileAltDao = null;
    private RuntimeExceptionDao<subcenter_profile, Integer> subcenterProfileDao = null;
    private RuntimeExceptionDao<subcenter, Integer> subcenterDao = null;
    private RuntimeExceptionDao<sync_status, Integer> syncStatusDao = null;
    private RuntimeExceptionDao<sync_table_list, Integer> syncTableListDao = null;
    private RuntimeExceptionDao<state, Integer> stateDao = null;
    private RuntimeExceptionDao<tablet_txn_mgmt, Integer> tabletTxnMgmtDao = null;
    private RuntimeExceptionDao<taluka, Integer> talukaDao = null;
    private RuntimeExceptionDao<tele_consult_proofs, Integer> teleConsultProofsDao = null;
    private RuntimeExceptionDao<updated_individual_sync, Integer> updatedIndividualSyncDao = null;
    private RuntimeExceptionDao<village, Integer> villageDao = null;
    private RuntimeExceptionDao<workflow_action, Integer> workflowActionDao = null;
    private RuntimeExceptionDao<workFlowActionIDPriority, Integer> workFlowActionIdPriorityDao = null;



    /**
     * Passes the fixed file name, schema version 11 and the session password to the OrmLite
     * helper; the null is the cursor factory. A new onUpgrade step guarded by oldVersion < N only
     * runs on devices once the version here is at least N.
     */
    public DatabaseHelper(Context context) {
		super(context, "cphc_ncd.db", null, 11, SessionPrefs.getDbPassword());
        this.context = context;
	}

    /**
     * Registers every synced table in sync_table_list. Each row is built from a table name, a mode
     * string ("full" or "incremental"), a direction string ("pull", "push" or "push+pull"), a
     * status string and a key column name. createOrUpdate updates a row whose id already exists
     * instead of inserting it again, so the method can run after onCreate and again after every
     * onUpgrade. The sync_table_list table must already exist when it is called.
     */
    private void seedSyncTables() {
		// The first 20 rows are full pulls, all active and keyed on id except the last two in this
		// group.
		sync_table_list state_list = new sync_table_list("state",
				"full", "pull", "active", "id");
		sync_table_list district_list = new sync_table_list("district",
				"full", "pull", "active", "id");
		sync_table_list taluka_list = new sync_table_list("taluka",
				"full", "pull", "active", "id");
		sync_table_list block_list = new sync_table_list("block", "full",
				"pull", "active", "id");
		sync_table_list phc_list = new sync_table_list("phc", "full",
				"pull", "active", "id");
		sync_table_list subcenter_list = new sync_table_list("subcenter",
				"full", "pull", "active", "id");
		sync_table_list village_list = new sync_table_list("village",
				"full", "pull", "active", "id");
		sync_table_list lc_user_list = new sync_table_list("lc_user",
				"full", "pull", "active", "id");
		sync_table_list program_list = new sync_table_list("program",
				"full", "pull", "active", "id");
		sync_table_list workflow_action_list = new sync_table_list(
				"workflow_action", "full", "pull", "active", "id");
		sync_table_list constant_list = new sync_table_list("constant",
				"full", "pull", "active", "id");
		sync_table_list rule_list = new sync_table_list("rule", "full",
				"pull", "active", "id");
		sync_table_list db_code_list = new sync_table_list("db_codes",
				"full", "pull", "active", "id");
        sync_table_list content_page_list = new sync_table_list(
                "content_page", "full", "pull", "active", "id");
		sync_table_list medicine_general_list = new sync_table_list("medicine_general", "full",
				"pull", "active", "id");
		sync_table_list lc_user_village_mapping_list = new sync_table_list("lc_user_village_mapping", "full",
				"pull", "active", "id");
		sync_table_list incentive_indicators_list = new sync_table_list("incentive_indicators", "full",
				"pull", "active", "id");
		sync_table_list incentive_configure_details_list = new sync_table_list("incentive_configure_details", "full",
				"pull", "active", "id");
		// incentive_subcenters is keyed on subcenter_id and the priority row on workflow_action_id
		// rather than id.
		sync_table_list incentive_subcenters_list = new sync_table_list("incentive_subcenters", "full",
				"pull", "active", "subcenter_id");
		sync_table_list work_flow_action_id_priority_list = new sync_table_list("workflow_action_id_priority", "full",
				"pull", "active", "workflow_action_id");

		// Every call goes through getSyncTableListDao, which builds the DAO on the first call and
		// returns the cached one afterwards.
		getSyncTableListDao().createOrUpdate(state_list);
		getSyncTableListDao().createOrUpdate(district_list);
		getSyncTableListDao().createOrUpdate(taluka_list);
		getSyncTableListDao().createOrUpdate(block_list);
		getSyncTableListDao().createOrUpdate(phc_list);
		getSyncTableListDao().createOrUpdate(subcenter_list);
		getSyncTableListDao().createOrUpdate(village_list);
		getSyncTableListDao().createOrUpdate(lc_user_list);
		getSyncTableListDao().createOrUpdate(program_list);
		getSyncTableListDao().createOrUpdate(workflow_action_list);
		getSyncTableListDao().createOrUpdate(constant_list);
		getSyncTableListDao().createOrUpdate(rule_list);
		getSyncTableListDao().createOrUpdate(db_code_list);
        getSyncTableListDao().createOrUpdate(content_page_list);
		getSyncTableListDao().createOrUpdate(medicine_general_list);
		getSyncTableListDao().createOrUpdate(lc_user_village_mapping_list);
		getSyncTableListDao().createOrUpdate(incentive_indicators_list);
		getSyncTableListDao().createOrUpdate(incentive_configure_details_list);
		getSyncTableListDao().createOrUpdate(incentive_subcenters_list);
		getSyncTableListDao().createOrUpdate(work_flow_action_id_priority_list);

		//tx tables
		sync_table_list id_data_dump_list = new sync_table_list("id_data_dump",
				"incremental", "push+pull", "active", "id");
		// Incremental rows follow: 15 tables, all active, moving push+pull unless marked push.
		getSyncTableListDao().createOrUpdate(id_data_dump_list);
		// tablet_txn_mgmt is the only incremental row keyed on txn_user_id instead of id.
		sync_table_list tablet_txn_mgmt_list = new sync_table_list(
				"tablet_txn_mgmt", "incremental", "push+pull", "active",
				"txn_user_id");
		sync_table_list individual_txn_mgmt_list = new sync_table_list(
				"individual_txn_mgmt", "incremental", "push+pull", "active",
				"id");
		getSyncTableListDao().createOrUpdate(tablet_txn_mgmt_list);
		getSyncTableListDao().createOrUpdate(individual_txn_mgmt_list);

		sync_table_list subcenter_profile_list = new sync_table_list(
				"subcenter_profile", "incremental", "push+pull", "active",
				"id");
		getSyncTableListDao().createOrUpdate(subcenter_profile_list);
		sync_table_list family_list = new sync_table_list("family",
				"incremental", "push+pull", "active", "id");
		sync_table_list individual_list = new sync_table_list(
				"individual", "incremental", "push+pull", "active",
				"id");
		sync_table_list id_mgmt_list = new sync_table_list("id_mgmt",
				"incremental", "push+pull", "active", "id");

		getSyncTableListDao().createOrUpdate(family_list);
		getSyncTableListDao().createOrUpdate(individual_list);
		getSyncTableListDao().createOrUpdate(id_mgmt_list);

		sync_table_list screening_list = new sync_table_list("screening",
				"incremental", "push+pull", "active", "id");
		sync_table_list screening_history_list = new sync_table_list(
				"screening_history", "incremental", "push+pull", "active",
				"id");
		sync_table_list health_record_list = new sync_table_list(
				"health_record", "incremental", "push+pull", "active",
				"id");
        // The two portal health record tables and tele_consult_proofs are the only rows whose
        // direction is push alone.
        sync_table_list portal_health_record_list = new sync_table_list(
                "portal_health_record", "incremental", "push", "active",
                "id");
        sync_table_list portal_health_record_history_list = new sync_table_list(
                "portal_health_record_history", "incremental", "push", "active",
                "id");
        sync_table_list tele_consult_proofs_list = new sync_table_list(
                "tele_consult_proofs", "incremental", "push", "active",
                "id");
		getSyncTableListDao().createOrUpdate(screening_list);
		getSyncTableListDao().createOrUpdate(screening_history_list);
		getSyncTableListDao().createOrUpdate(health_record_list);
        getSyncTableListDao().createOrUpdate(portal_health_record_list);
        getSyncTableListDao().createOrUpdate(portal_health_record_history_list);
        getSyncTableListDao().createOrUpdate(tele_consult_proofs_list);

		sync_table_list photograph_list = new sync_table_list("photograph",
				"incremental", "push+pull", "active", "id");
		sync_table_list follow_up_list = new sync_table_list("follow_up",
				"incremental", "push+pull", "active", "id");
		getSyncTableListDao().createOrUpdate(photograph_list);
		getSyncTableListDao().createOrUpdate(follow_up_list);

		// sync_last is the only row marked inactive and the only full row whose direction is
		// push+pull.
		sync_table_list sync_last = new sync_table_list("sync_last",
				"full", "push+pull", "inactive", "id");
		
		// delete and createOrUpdate both match on the object's id field, so any stored row sharing
		// that id is removed and then written again with these values.
		getSyncTableListDao().delete(sync_last);
		getSyncTableListDao().createOrUpdate(sync_last);

	}
	
	/**
	 * Sets searchCacheLoaded to false in default SharedPreferences. apply() writes asynchronously,
	 * so the method returns before the value reaches disk. Upgrade steps 8 and 9 call it when they
	 * rebuild autofill_data, so code that checks the flag sees the cache as not yet loaded.
	 */
	private void resetSearchCacheFlag() {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("searchCacheLoaded", false);
		editor.apply();
	}

	/**
	 * Lazy pattern shared by every DAO getter in this class. The first call asks OrmLite's
	 * getRuntimeExceptionDao for a DAO that rethrows SQLException as RuntimeException. Later calls
	 * return the cached field until close() nulls it.
	 */
	public RuntimeExceptionDao<subcenter, Integer> getSubcenterDao() {
		if (subcenterDao == null) {
			subcenterDao = getRuntimeExceptionDao(subcenter.class);
		}
		return subcenterDao;
	}

    public RuntimeExceptionDao<sync_status, Integer> getSyncStatusDao() {
		if (syncStatusDao == null) {
			syncStatusDao = getRuntimeExceptionDao(sync_status.class);
		}
		return syncStatusDao;
	}

    /**
     * seedSyncTables calls this from inside onCreate and onUpgrade, so it runs while the helper is
     * still creating or upgrading the database.
     */
    public RuntimeExceptionDao<sync_table_list, Integer> getSyncTableListDao() {
		if (syncTableListDao == null) {
			syncTableListDao = getRuntimeExceptionDao(sync_table_list.class);
		}
		return syncTableListDao;
	}

    public RuntimeExceptionDao<taluka, Integer> getTalukaDao() {
		if (talukaDao == null) {
			talukaDao = getRuntimeExceptionDao(taluka.class);
		}
		return talukaDao;
	}

    public RuntimeExceptionDao<tele_consult_proofs, Integer> getTeleConsultProofsDao() {
        if (teleConsultProofsDao == null) {
            teleConsultProofsDao = getRuntimeExceptionDao(tele_consult_proofs.class);
        }
        return teleConsultProofsDao;
    }

    public RuntimeExceptionDao<tablet_txn_mgmt, Integer> getTabletTxnMgmtDao() {
		if (tabletTxnMgmtDao == null) {
			tabletTxnMgmtDao = getRuntimeExceptionDao(tablet_txn_mgmt.class);
		}
		return tabletTxnMgmtDao;
	}

    /**
     * Its table is created by onCreate and by the oldVersion <= 6 upgrade step.
     */
    public RuntimeExceptionDao<updated_individual_sync, Integer> getUpdatedIndividualSyncDao() {
        if (updatedIndividualSyncDao == null) {
            updatedIndividualSyncDao = getRuntimeExceptionDao(updated_individual_sync.class);
        }
        return updatedIndividualSyncDao;
    }

    public RuntimeExceptionDao<lc_user_village_mapping, Integer> getLcUserVillageMappingDao() {
		if (lcUserVillageMappingDao == null) {
			lcUserVillageMappingDao = getRuntimeExceptionDao(lc_user_village_mapping.class);
		}
		return lcUserVillageMappingDao;
	}

    public RuntimeExceptionDao<village, Integer> getVillageDao() {
		if (villageDao == null) {
			villageDao = getRuntimeExceptionDao(village.class);
		}
		return villageDao;
	}

    public RuntimeExceptionDao<workflow_action, Integer> getWorkflowActionDao() {
		if (workflowActionDao == null) {
			workflowActionDao = getRuntimeExceptionDao(workflow_action.class);
		}
		return workflowActionDao;
	}

    /**
     * Opens the writable database with the session password on the first call and returns that
     * handle afterwards. During onUpgrade the field already holds the upgrade's database, so this
     * returns it without calling getWritableDatabase.
     */
    public SQLiteDatabase getWritableDb() {
		if (writableDb == null) {
			writableDb = this.getWritableDatabase(SessionPrefs.getDbPassword());
		}
		
		return writableDb;
	}

    /**
     * Same entity as getSubcenterProfileDao, but cached in its own field.
     */
    public RuntimeExceptionDao<subcenter_profile, Integer> getSubcenterProfileAltDao() {
		if (subcenterProfileAltDao == null) {
			subcenterProfileAltDao = getRuntimeExceptionDao(subcenter_profile.class);
		}
		return subcenterProfileAltDao;
	}

    /**
     * autofill_data is dropped and recreated by upgrade steps 5, 8 and 9, so its rows do not
     * survive those upgrades.
     */
    public RuntimeExceptionDao<autofill_data, Integer> getAutofillDataDao() {
		if (autofillDataDao == null) {
			autofillDataDao = getRuntimeExceptionDao(autofill_data.class);
		}
		return autofillDataDao;
	}
	
	/**
	 * Closes the helper first, then nulls the cached DAO fields, so the next getter call asks
	 * OrmLite for a DAO again.
	 */
	@Override
	public void close(){
		super.close();
		blockDao = null;
		constantDao = null;
		districtDao = null;
		dbCodesDao = null;
		lcUserDao = null;
		programDao = null;
		workflowActionDao = null;
		healthRecordTypeDao = null;
		hospitalDao = null;
		phcDao = null;
		stateDao = null;
		talukaDao = null;
		villageDao = null;
		subcenterDao = null;
		subcenterProfileDao = null;
		ruleDao = null;
		lcUserVillageMappingDao = null;
		subcenterProfileAltDao = null;
		tabletTxnMgmtDao = null;
		individualTxnMgmtDao = null;
		familyDao = null;
		individualDao = null;
		idMgmtDao = null;
		screeningDao = null;
		screeningHistoryDao = null;
		healthRecordDao = null;
		photographDao = null;
		followUpDao = null;
        portalHealthRecordDao = null;
        portalHealthRecordHistoryDao = null;
		teleConsultProofsDao = null;
		syncStatusDao = null;
		syncTableListDao = null;
		idDataDumpDao = null;
		helpTicketsDao = null;
		soundexIndividualDao = null;
		autofillDataDao = null;
		fcmMessagesDao = null;
        workFlowActionIdPriorityDao = null;
	}

    /**
     * Its table is created in onCreate and registered as an incremental push+pull row by
     * seedSyncTables.
     */
    public RuntimeExceptionDao<photograph, Integer> getPhotographDao() {
		if (photographDao == null) {
			photographDao = getRuntimeExceptionDao(photograph.class);
		}
		return photographDao;
	}

    public RuntimeExceptionDao<program, Integer> getProgramDao() {
		if (programDao == null) {
			programDao = getRuntimeExceptionDao(program.class);
		}
		return programDao;
	}

	public RuntimeExceptionDao<constant, Integer> getConstantDao() {
		if (constantDao == null) {
			constantDao = getRuntimeExceptionDao(constant.class);
		}
		return constantDao;
	}

    public RuntimeExceptionDao<content_page, Integer> getContentPageDao() {
        if (contentPageDao == null) {
            contentPageDao = getRuntimeExceptionDao(content_page.class);
        }
        return contentPageDao;
    }

    public RuntimeExceptionDao<district, Integer> getDistrictDao() {
		if (districtDao == null) {
			districtDao = getRuntimeExceptionDao(district.class);
		}
		return districtDao;
	}

    /**
     * Its table comes from onCreate on fresh installs and from the version 3 upgrade step on older
     * databases.
     */
    public RuntimeExceptionDao<fcm_messages, Integer> getFcmMessagesDao() {
		if (fcmMessagesDao == null) {
			fcmMessagesDao = getRuntimeExceptionDao(fcm_messages.class);
		}
		return fcmMessagesDao;
	}

    public RuntimeExceptionDao<family, Integer> getFamilyDao() {
		if (familyDao == null) {
			familyDao = getRuntimeExceptionDao(family.class);
		}
		return familyDao;
	}

    public RuntimeExceptionDao<follow_up, Integer> getFollowUpDao() {
		if (followUpDao == null) {
			followUpDao = getRuntimeExceptionDao(follow_up.class);
		}
		return followUpDao;
	}

    public RuntimeExceptionDao<health_record, Integer> getHealthRecordDao() {
		if (healthRecordDao == null) {
			healthRecordDao = getRuntimeExceptionDao(health_record.class);
		}
		return healthRecordDao;
	}

    /**
     * Its table is created in onCreate; seedSyncTables registers no sync row for help_tickets.
     */
    public RuntimeExceptionDao<help_tickets, Integer> getHelpTicketsDao() {
		if (helpTicketsDao == null) {
			helpTicketsDao = getRuntimeExceptionDao(help_tickets.class);
		}
		return helpTicketsDao;
	}
	
	
	/**
	 * id_data_dump is the first incremental push+pull table registered by seedSyncTables.
	 */
	public RuntimeExceptionDao<id_data_dump, Integer> getIdDataDumpDao() {
		if (idDataDumpDao == null) {
			idDataDumpDao = getRuntimeExceptionDao(id_data_dump.class);
		}
		return idDataDumpDao;
	}

    public RuntimeExceptionDao<id_mgmt, Integer> getIdMgmtDao() {
		if (idMgmtDao == null) {
			idMgmtDao = getRuntimeExceptionDao(id_mgmt.class);
		}
		return idMgmtDao;
	}

	/**
	 * Runs only when the database has no schema yet. Each table is created only if missing, and
	 * then seedSyncTables fills sync_table_list. That is why sync_table_list's own table is
	 * created before the call. Any SQLException is rethrown unchecked, which aborts creation.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTableIfNotExists(connectionSource, state.class);
			TableUtils.createTableIfNotExists(connectionSource, district.class);
			TableUtils.createTableIfNotExists(connectionSource, taluka.class);
			TableUtils.createTableIfNotExists(connectionSource, block.class);
			TableUtils.createTableIfNotExists(connectionSource, phc.class);
			TableUtils.createTableIfNotExists(connectionSource, subcenter.class);
			TableUtils.createTableIfNotExists(connectionSource, village.class);
			TableUtils.createTableIfNotExists(connectionSource, lc_user.class);
			TableUtils.createTableIfNotExists(connectionSource, program.class);
			TableUtils.createTableIfNotExists(connectionSource, workflow_action.class);
			TableUtils.createTableIfNotExists(connectionSource, health_record_type.class);
			TableUtils.createTableIfNotExists(connectionSource, hospital.class);
			TableUtils.createTableIfNotExists(connectionSource, constant.class);
			TableUtils.createTableIfNotExists(connectionSource, rule.class);
			TableUtils.createTableIfNotExists(connectionSource, db_codes.class);
            TableUtils.createTableIfNotExists(connectionSource, content_page.class);
			TableUtils.createTableIfNotExists(connectionSource, medicine_general.class);
			TableUtils.createTableIfNotExists(connectionSource, lc_user_village_mapping.class);
			TableUtils.createTableIfNotExists(connectionSource, incentive_configure_details.class);
			TableUtils.createTableIfNotExists(connectionSource, incentive_indicators.class);
			TableUtils.createTableIfNotExists(connectionSource, incentive_subcenters.class);
			TableUtils.createTableIfNotExists(connectionSource, workFlowActionIDPriority.class);

            //tx tables
			TableUtils.createTableIfNotExists(connectionSource, id_data_dump.class);
			TableUtils.createTableIfNotExists(connectionSource, tablet_txn_mgmt.class);
			TableUtils.createTableIfNotExists(connectionSource, individual_txn_mgmt.class);

			TableUtils.createTableIfNotExists(connectionSource,
					subcenter_profile.class);

			TableUtils.createTableIfNotExists(connectionSource, family.class);
			TableUtils.createTableIfNotExists(connectionSource, individual.class);
			TableUtils.createTableIfNotExists(connectionSource, id_mgmt.class);

			TableUtils.createTableIfNotExists(connectionSource, screening.class);
			TableUtils.createTableIfNotExists(connectionSource, screening_history.class);
			TableUtils.createTableIfNotExists(connectionSource, health_record.class);
            TableUtils.createTableIfNotExists(connectionSource, photograph.class);
            TableUtils.createTableIfNotExists(connectionSource, follow_up.class);
            TableUtils.createTableIfNotExists(connectionSource, portal_health_record.class);
            TableUtils.createTableIfNotExists(connectionSource, portal_health_record_history.class);
            TableUtils.createTableIfNotExists(connectionSource, tele_consult_proofs.class);

			//sync tables
			TableUtils.createTableIfNotExists(connectionSource, sync_status.class);
			// sync_last gets a table here and also a row in sync_table_list, written by
			// seedSyncTables.
			TableUtils.createTableIfNotExists(connectionSource, sync_last.class);
			TableUtils.createTableIfNotExists(connectionSource, sync_table_list.class);

			TableUtils.createTableIfNotExists(connectionSource, help_tickets.class);

			TableUtils.createTableIfNotExists(connectionSource, soundex_individual.class);

            TableUtils.createTableIfNotExists(connectionSource, autofill_data.class);
			TableUtils.createTableIfNotExists(connectionSource, fcm_messages.class);

			TableUtils.createTableIfNotExists(connectionSource, updated_individual_sync.class);
			
			// Must stay after the sync_table_list table creation above, because it writes rows
			// into that table.
			seedSyncTables();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
	}

	/**
	 * Applies, in ascending order, each step whose threshold is above oldVersion, so a device
	 * several versions behind runs every missed step in one pass. For example, oldVersion 6 runs
	 * the <=6, <7, <8, <9, <10 and <11 blocks and skips the earlier ones, while oldVersion 10 runs
	 * only the <11 block. newVersion is never read. Some steps rethrow failures and stop the
	 * upgrade; others log them and continue. After the steps it reseeds sync_table_list.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
						  int oldVersion, int newVersion) {
		// Cached so getWritableDb returns the database being upgraded rather than calling
		// getWritableDatabase while the upgrade is in progress.
		writableDb = db;
		if (oldVersion < 2) {
			try {
				TableUtils.createTableIfNotExists(connectionSource, autofill_data.class);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
		if (oldVersion < 3) {
			try {
				TableUtils.createTableIfNotExists(connectionSource, fcm_messages.class);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
		// Runs for every upgrade from below version 3, whatever the target version.
		if (oldVersion < 3) {
			// Fetched through the getters, so these fields stay cached after the upgrade finishes.
			screeningDao = getScreeningDao();
			workflowActionDao = getWorkflowActionDao();
			try {
				Cursor c;
				// The target action is loaded as an entity. If no workflow_action row has id 3401,
				// the whole remap is skipped.
				List<workflow_action> ccCases =
						workflowActionDao.queryBuilder().where().eq("id", 3401).query();
				if (ccCases != null && ccCases.size() > 0) {
					// Screenings at action 3301 referred to a District Hospital move to action 3401
					String query = "select screening.id from screening INNER JOIN health_record ON " +
							"screening.id = health_record.screening_id " +
							"where health_record.data like '% \"refTo\":\"District Hospital\" %' AND " +
							"screening.workflow_action_id = 3301";
					c = db.rawQuery(query, null);
					if (c != null && c.moveToFirst()) {
						do {
							// Each matched screening is updated with its own statement. Passing
							// the workflow_action object lets OrmLite write that entity's id into
							// the foreign column, so every matched row ends up with
							// workflow_action_id 3401.
							String id = c.getString(c.getColumnIndexOrThrow("id"));
							UpdateBuilder<screening, Integer> updateBuilder = screeningDao.updateBuilder();
							updateBuilder.updateColumnValue("workflow_action_id", ccCases.get(0));
							updateBuilder.where().eq("id", id);
							updateBuilder.update();
						} while (c.moveToNext());
						c.close();
					}
				}
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}

		// Stores the current epoch milliseconds, as a string, under lastPasswordLoginTime, so
		// whatever reads that key sees the upgrade moment as the last password login.
		if (oldVersion < 4) {
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(context).edit();
			editor.putString("lastPasswordLoginTime", String.valueOf(System.currentTimeMillis()));
			editor.apply();
		}
		if (oldVersion < 5) {
			try {
				// ignoreErrors true lets the drop succeed even when the table is absent. The
				// recreate then leaves an empty autofill_data, so earlier rows are lost.
				TableUtils.dropTable(connectionSource, autofill_data.class, true);
				TableUtils.createTableIfNotExists(connectionSource, autofill_data.class);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}

		// Written as <= 6, which selects the same old versions as < 7. A failure here is only
		// printed, and the upgrade continues.
		if (oldVersion <= 6) {
			try {
				TableUtils.createTableIfNotExists(connectionSource, updated_individual_sync.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		if (oldVersion < 7) {
			try {
				TableUtils.createTableIfNotExists(connectionSource, portal_health_record.class);
				TableUtils.createTableIfNotExists(connectionSource, portal_health_record_history.class);
				TableUtils.createTableIfNotExists(connectionSource, tele_consult_proofs.class);
				// Adds form_date to both screening tables. executeRaw goes through the
				// RuntimeExceptionDao, so a failing ALTER surfaces as a RuntimeException rather
				// than reaching the SQLException catch below.
				getScreeningDao().executeRaw("ALTER TABLE `screening` " +
						"ADD COLUMN form_date STRING;");
				getScreeningHistoryDao().executeRaw("ALTER TABLE `screening_history` " +
						"ADD COLUMN form_date STRING;");
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}

		if (oldVersion < 8) {
			// Rebuilding autofill_data empties the data behind the search cache, so the flag is
			// reset to match.
			resetSearchCacheFlag();
			try {
				TableUtils.dropTable(connectionSource, autofill_data.class, true);
				TableUtils.createTableIfNotExists(connectionSource, autofill_data.class);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}

		if (oldVersion < 9) {
			// For oldVersion 7 and below, steps 8 and 9 both run, so autofill_data is dropped and
			// recreated twice in one upgrade. This step also empties soundex_individual.
			resetSearchCacheFlag();
			try {
				TableUtils.dropTable(connectionSource, autofill_data.class, true);
				TableUtils.createTableIfNotExists(connectionSource, autofill_data.class);
				TableUtils.dropTable(connectionSource, soundex_individual.class, true);
				TableUtils.createTableIfNotExists(connectionSource, soundex_individual.class);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}

		if (oldVersion < 10) {
			try {
				// Foreign key enforcement is off while phc and program are swapped, so renaming,
				// dropping and refilling these tables is not blocked by constraint checks; it is
				// turned back on afterwards. Each table is renamed to a _backup copy, recreated
				// from its current entity definition, refilled from the backup through the listed
				// columns, and then the backup is dropped. Columns not listed get their default
				// value or NULL.
				db.execSQL("PRAGMA foreign_keys = 0;");
				db.execSQL("ALTER TABLE phc RENAME TO phc_backup;");
				TableUtils.createTable(connectionSource, phc.class);
				db.execSQL("INSERT INTO 'phc' ('alias_id','block_id','created_time','created_user','id','lat_long','name','taluka_id') SELECT alias_id,block_id,created_time,created_user,id,lat_long,name,taluka_id FROM phc_backup;");
				db.execSQL("DROP TABLE phc_backup");
				db.execSQL("ALTER TABLE program RENAME TO program_backup;");
				TableUtils.createTable(connectionSource, program.class);
				db.execSQL("INSERT INTO 'program' ('created_time','created_user','id','indv_txn_num','interval','interval_type','lat_long','program_name','screening_type_id','sequence','txn_sub_center','txn_time','txn_user_id') SELECT created_time,created_user,id,indv_txn_num,interval,interval_type,lat_long,program_name,screening_type_id,sequence,txn_sub_center,txn_time,txn_user_id FROM program_backup;");
				db.execSQL("DROP TABLE program_backup");
				db.execSQL("PRAGMA foreign_keys = 1;");
				// Converts text flags to integers: 'true' becomes 1, 'false' becomes 0, and any
				// other value becomes NULL. For example, head='true' with temp_user='no' gives
				// head=1 and temp_user=NULL. Rows where both columns are NULL are excluded by the
				// WHERE clause.
				db.execSQL("update individual set head = (case when head = 'true' then 1 when head = 'false' then 0 else NULL end), temp_user = (case when temp_user = 'true' then 1 when temp_user = 'false' then 0 else NULL end) where head IS NOT NULL or temp_user IS NOT NULL");
			} catch (SQLException e) {
				// The catch handles java.sql.SQLException, which comes from
				// TableUtils.createTable. The error goes to ErrorLogger, and the later steps still
				// run.
				new ErrorLogger("SQL Exception ", e);
			}
		}

		// These ALTER statements run outside any try, so a failure propagates out of onUpgrade.
		// Because of the DEFAULT values, existing screening_history rows read controlled as 1 and
		// lost_follow as 0, while the other added columns start as NULL.
		if (oldVersion < 11) {
			/*Screening History add columns*/
			getScreeningHistoryDao().executeRaw("ALTER TABLE `screening_history` ADD COLUMN attribute_history STRING;");
			getScreeningHistoryDao().executeRaw("ALTER TABLE `screening_history` ADD COLUMN attribute_id INTEGER;");
			getScreeningHistoryDao().executeRaw("ALTER TABLE `screening_history` ADD COLUMN controlled INTEGER DEFAULT 1;");
			getScreeningHistoryDao().executeRaw("ALTER TABLE `screening_history` ADD COLUMN lost_follow INTEGER DEFAULT 0;");
			getScreeningHistoryDao().executeRaw("ALTER TABLE `screening_history` ADD COLUMN program_id STRING;");
			getScreeningHistoryDao().executeRaw("ALTER TABLE `screening_history` ADD COLUMN screened_date STRING;");
			/*Individual add columns*/
			getIndividualDao().executeRaw("ALTER TABLE `individual` ADD COLUMN enrollment_date STRING;");
			//creating new tables
			try {
				// If creating this table fails, the error is logged and the rest of the upgrade
				// continues.
				TableUtils.createTableIfNotExists(connectionSource, workFlowActionIDPriority.class);
			} catch (SQLException e) {
				new ErrorLogger("SQL Exception ", e);
			}
		}
		// Reseeding after every upgrade registers sync rows added since the old version, such as
		// workflow_action_id_priority, and rewrites the existing rows with the values in
		// seedSyncTables.
		seedSyncTables();
	}

	/**
	 * Cached like the other getters; individual_txn_mgmt is registered as an incremental push+pull
	 * row keyed on id.
	 */
	public RuntimeExceptionDao<individual_txn_mgmt, Integer> getIndividualTxnMgmtDao() {
		if (individualTxnMgmtDao == null) {
			individualTxnMgmtDao = getRuntimeExceptionDao(individual_txn_mgmt.class);
		}
		return individualTxnMgmtDao;
	}
	public RuntimeExceptionDao<individual_lite, Integer> getIndividualLiteDao() {
		if (individualLiteDao == null) {
			individualLiteDao = getRuntimeExceptionDao(individual_lite.class);
		}
		return individualLiteDao;
	}

    /**
     * Upgrade step 11 uses this getter to add enrollment_date to the individual table.
     */
    public RuntimeExceptionDao<individual, Integer> getIndividualDao() {
		if (individualDao == null) {
			individualDao = getRuntimeExceptionDao(individual.class);
		}
		return individualDao;
	}

    public RuntimeExceptionDao<lc_user, Integer> getLcUserDao() {
		if (lcUserDao == null) {
			lcUserDao = getRuntimeExceptionDao(lc_user.class);
		}
		return lcUserDao;
	}

    public RuntimeExceptionDao<portal_health_record_history, Integer> getPortalHealthRecordHistoryDao() {
        if (portalHealthRecordHistoryDao == null) {
            portalHealthRecordHistoryDao = getRuntimeExceptionDao(portal_health_record_history.class);
        }
        return portalHealthRecordHistoryDao;
    }

    public RuntimeExceptionDao<portal_health_record, Integer> getPortalHealthRecordDao() {
        if (portalHealthRecordDao == null) {
            portalHealthRecordDao = getRuntimeExceptionDao(portal_health_record.class);
        }
        return portalHealthRecordDao;
    }

    public RuntimeExceptionDao<rule, Integer> getRuleDao() {
		if (ruleDao == null) {
			ruleDao = getRuntimeExceptionDao(rule.class);
		}
		return ruleDao;
	}

    /**
     * Upgrade steps 7 and 11 use this getter to run ALTER statements on screening_history, which
     * leaves the DAO cached afterwards.
     */
    public RuntimeExceptionDao<screening_history, Integer> getScreeningHistoryDao() {
		if (screeningHistoryDao == null) {
			screeningHistoryDao = getRuntimeExceptionDao(screening_history.class);
		}
		return screeningHistoryDao;
	}

    /**
     * The version 3 and version 7 upgrade steps call this getter, so the DAO may already be cached
     * when the helper is first used after an upgrade.
     */
    public RuntimeExceptionDao<screening, Integer> getScreeningDao() {
		if (screeningDao == null) {
			screeningDao = getRuntimeExceptionDao(screening.class);
		}
		return screeningDao;
	}

    /**
     * Its table is dropped and recreated by upgrade step 9, which empties it.
     */
    public RuntimeExceptionDao<soundex_individual, Integer> getSoundexIndividualDao() {
		if (soundexIndividualDao == null) {
			soundexIndividualDao = getRuntimeExceptionDao(soundex_individual.class);
		}
		return soundexIndividualDao;
	}

    /**
     * Shares its entity with getSubcenterProfileAltDao; close() clears both fields.
     */
    public RuntimeExceptionDao<subcenter_profile, Integer> getSubcenterProfileDao() {
		if (subcenterProfileDao == null) {
			subcenterProfileDao = getRuntimeExceptionDao(subcenter_profile.class);
		}
		return subcenterProfileDao;
	}

	/**
	 * Opens the writable database again with the current session password and replaces the cached
	 * handle even when one exists. getWritableDb, by contrast, opens only when the field is null.
	 */
	public void reopenWritableDatabase() {
		writableDb = this.getWritableDatabase(SessionPrefs.getDbPassword());
	}
}
