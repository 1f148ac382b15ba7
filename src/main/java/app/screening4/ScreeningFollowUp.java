/*
 * Works for one individual fixed at construction. Three query methods read that individual's
 * screenings and health records through the ORMLite DAOs, skipping rows whose ind_state is 2.
 * createFollowUp writes a new follow-up tied to a given screening, which a caller can obtain from
 * findLatestScreening. Query failures surface as a RuntimeException wrapping the SQLException.
 */
package app.screening4;

import app.records.FacilityLevel;
import sync.SyncInfo;
import sync.SyncManager;
import app.util2.AppConstants;
import app.util2.ScreeningUtils;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.common.ormlite.follow_up;
import org.daldanex.ncd.common.ormlite.health_record;
import org.daldanex.ncd.common.ormlite.individual;
import org.daldanex.ncd.common.ormlite.screening;

public class ScreeningFollowUp {

    individual individual;

    public ScreeningFollowUp(individual individual) {
        this.individual = individual;
    }

    /**
     * Builds an active, not completed follow-up for the current user and subcenter, then stores it
     * with createOrUpdate. Because the id is a fresh random UUID, each call adds a new row.
     */
    public void createFollowUp(screening latestScreening, String latestDisease,String latestCategorization) {
        // The transaction numbers of the new follow-up come from the sync info for this
        // categorization and individual.
        SyncInfo syncInfo = SyncManager.getInstance().getSyncInfo(latestCategorization, 0, individual.getId());

        // One timestamp serves as created time, transaction time and the base of the due date, so
        // all three agree.
        Date current_date_time = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(current_date_time);

        follow_up follow_up = new follow_up();
        follow_up.setId(UUID.randomUUID().toString());
        follow_up.setIndividualId(individual);
        follow_up.setScreeningId(latestScreening);
        // The disease name is mapped to its code through diseaseCodes; a name absent from the map
        // yields the text "null".
        follow_up.setDiseaseTypeId(String.valueOf(ScreeningUtils.diseaseCodes.get(latestDisease)));
        follow_up.setCreatedUser(ScreeningUtils.getCurrentUser().getId());
        follow_up.setCreatedTime(current_date_time);
        follow_up.setTxnTime(current_date_time);
        follow_up.setGlobalTxnNum(syncInfo.getGlobalTxnNum());
        follow_up.setIndvTxnNum(syncInfo.getIndvTxnNum());
        follow_up.setSubcenterId(ScreeningUtils.getSubcenter());
        follow_up.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
        follow_up.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
        follow_up.setCompleted(false);
        follow_up.setActive(true);
        // Origin and destination facility are both the subcenter level.
        follow_up.setFromFacility(FacilityLevel.SUBCENTER.getCode());
        follow_up.setFromUser(ScreeningUtils.getCurrentUser().getId());
        follow_up.setToFacility(FacilityLevel.SUBCENTER.getCode());

        // English locale keeps the formatted digits ASCII whatever the device locale is.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        follow_up.setType(AppConstants.ScreeningCategory.S.toString());
        follow_up.setReason("Suspected And Referred");
        // Follow-up is due 30 days from now
        calendar.add(Calendar.DATE, 30);
        // Calendar.add rolls over month and year ends, so a call on day 15 of a 31-day month gives
        // day 14 of the next month. Only the yyyy-MM-dd day part is stored.
        follow_up.setDueDate(sdf.format(calendar.getTime()));

        MainActivity.getInstance2().getDatabaseHelper().getFollowUpDao().createOrUpdate(follow_up);
    }


    /**
     * Matches the individual, the given screening and the disease's code as screening type,
     * excluding ind_state 2. No order is set, so with several matches the database decides which
     * comes first. Returns null when none match.
     */
    public health_record findHealthRecordByType(String latestDisease, screening latestScreening) {
        try {
            List<health_record> healthRecords = MainActivity.getInstance2().getDatabaseHelper().getHealthRecordDao().queryBuilder().where().eq("individual_id", individual.getId()).and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("screening_id", latestScreening.getId()).and().eq("screening_type_id", ScreeningUtils.diseaseCodes.get(latestDisease)).query();
            if (healthRecords == null || healthRecords.isEmpty()) return null;

            health_record healthRecord = healthRecords.get(0);
            return healthRecord;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public health_record findLatestHealthRecord() {
        try {
            // Sorted newest first by created_time, so index 0 is the latest health record of type
            // 902. Unlike HealthRecordLookup, this uses type 902 rather than 901.
            List<health_record> healthRecords = MainActivity.getInstance2().getDatabaseHelper().getHealthRecordDao().queryBuilder().orderBy("created_time", false).where().eq("individual_id", individual.getId()).and().raw("( ind_state IS NULL OR ind_state != 2)").and().eq("health_record_type_id", 902).query();
            if (healthRecords == null || healthRecords.size() <= 0) return null;
            health_record healthRecord = healthRecords.get(0);
            return healthRecord;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public screening findLatestScreening(String disease) {
        try {
            // Sorted newest first, so index 0 is this individual's latest screening of the
            // disease's type. Returns null when there is none.
            List<screening> screenings = MainActivity.getInstance2().getDatabaseHelper().getScreeningDao().queryBuilder().orderBy("created_time", false).where().eq("individual_id", individual.getId()).and().eq("screening_type_id", ScreeningUtils.diseaseCodes.get(disease)).and().raw("( ind_state IS NULL OR ind_state != 2)").query();
            if (screenings == null || screenings.isEmpty()) return null;

            screening screening = screenings.get(0);
            return screening;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }
}
