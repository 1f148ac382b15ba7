/*
 * Builds raw SQLite query strings for the report screens, reads one population total, and updates
 * one follow-up record through the shared database helper from MainActivity. Each builder returns
 * either a count query or a row query, chosen by showCount; three follow-up builders always return
 * rows. Every builder limits individuals to the current user's villages by embedding the subquery
 * from getUserVillageQuery. Callers may pass a filterQuery fragment that is spliced verbatim into
 * a WHERE clause, so it must start with a connective such as AND and may use only the table
 * aliases visible at that point. updateFollowUpAction is the only writer: it stamps transaction
 * metadata on one follow_up row and saves it through the static ORMLite DAO.
 */
package me;

import android.database.Cursor;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.table.DatabaseTableConfig;

import app.records.FacilityLevel;

import app.util2.AppConstants;
import app.util2.ScreeningUtils;

import java.util.Date;
import java.util.List;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;
import org.daldanex.ncd.common.ormlite.follow_up;

public class ReportQueries {

    /**
     * Initialised when the class loads, so MainActivity.getInstance2() and its database helper
     * must already exist the first time any member of ReportQueries is touched, even a pure string
     * builder.
     */
    private static RuntimeExceptionDao<follow_up, Integer> followUpDao = MainActivity.getInstance2()
            .getDatabaseHelper().getFollowUpDao();

    /**
     * Returns individuals whose CBAC score inside health record type 901 is above 4, so scores of
     * 5 and up are kept. The filter is applied inside the innermost subquery, before GROUP BY
     * i.id, so it may refer to aliases i, f, vil, p and h.
     */
    public static String buildCbacHighScoreQuery(final boolean showCount, final String filterQuery) {

        // Ends up equal to filterQuery, or empty when filterQuery is null or empty, so the
        // concatenation below never inserts the text "null".
        String filterQueryWithBra = "";
        if (filterQuery != null && !filterQuery.isEmpty()) {
            filterQueryWithBra = filterQueryWithBra + filterQuery;
        }

        // The age column subtracts two 'YYYY.MMDD' strings and truncates the result. For example,
        // a current value of N.0315 minus a birth value of (N-34).0620 gives 33.9695, which casts
        // to 33, because the birthday has not yet come round this year.
        String sql = (showCount) ? "SELECT\n" +
                "\tcount(*) AS 'CBAC High'\n" :

                "SELECT\n" +
                        "DISTINCT id\n" +
                        "\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
                        "\t,name\n" +
                        "\t,mobile_number\n" +
                        "\t,gender_id\n" +
                        "\t,photo\n" +
                        "\t,score\n";

        // The WHERE conditions on h turn the LEFT JOIN to health_record into a match that requires
        // a row. The INNER JOIN to photograph with p.type = 1 drops individuals who have no
        // photograph row of that type.
        sql += "\tFROM (\n" +
                "\tSELECT t1.id\n" +
                "\t\t,t1.gender_id\n" +
                "\t\t,t1.date_of_birth\n" +
                "\t\t,t1.name\n" +
                "\t\t,t1.mobile_number\n" +
                "\t\t,t1.photo\n" +
                "\t\t,cast(json_extract(rec, '$.score') AS INTEGER) as score\n" +
                "\tFROM (\n" +
                "\t\tSELECT json_extract(h.data, '$.911') AS rec\n" +
                "\t\t\t,i.id\n" +
                "\t\t\t,i.gender_id\n" +
                "\t\t\t,i.date_of_birth\n" +
                "\t\t\t,i.name\n" +
                "\t\t\t,i.mobile_number\n" +
                "\t\t\t,p.photo\n" +
                "\t\tFROM individual i\n" +
                "\t\tINNER JOIN family f ON f.id = i.family_id\n" +
                "\t\tINNER JOIN village vil ON vil.id = f.village_id\n" +
                "\t\tINNER JOIN photograph p ON p.individual_id = i.id\n" +
                "\t\tLEFT JOIN health_record h ON h.individual_id = i.id\n" +
                "\t\tWHERE h.health_record_type_id = 901\n" +
                "\t\t\tAND h.data IS NOT NULL\n" +
                "\t\t\tAND h.data <> ''\n" +
                "\t\t\tAND f.village_id IN ("
                        + getUserVillageQuery()
                        + ")\n" +
                        "\t\t\tAND p.type = 1\n" +
                        "\t\t\tAND (i.ind_state = 0 OR i.ind_state is NULL)\n"
                        + filterQueryWithBra + "\t\tGROUP BY i.id\n" + "\t\t) t1\n"
                        + "\t\t where score > 4\n" + "\t) t2";

        return sql;

    }

    /**
     * Lists living-state individuals (ind_state 0 or NULL) who have a health record of type 902
     * and a type-1 photograph row. The count variant counts distinct ids, so several health
     * records for one person still count once.
     */
    public static String buildIndividualListQuery(final boolean showCount, final String filterQuery) {
        String sql = (showCount) ? "SELECT\n" +
                "\tcount(DISTINCT i.id)\n" :
                "SELECT\n" +
                        "DISTINCT i.id\n" +
                        "\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
                        "\t,name\n" +
                        "\t,mobile_number\n" +
                        "\t,gender_id\n" +
                        "\t,photo\n";

        sql += "\tFROM family f\n" +
                "\t\tINNER JOIN individual i ON f.id = i.family_id\n" +
                "\t\tINNER JOIN photograph p ON p.individual_id = i.id\n" +
                "\t\tLEFT JOIN health_record h ON h.individual_id = i.id\n" +
                "\t\tWHERE h.health_record_type_id = 902\n" +
                "\tAND f.village_id IN ( " + getUserVillageQuery() + ")\n" +
                "\tAND p.type = 1\n" + "\tAND (i.ind_state = 0 OR i.ind_state is NULL)";

        // Appended after the last WHERE condition, so the fragment can only add further conditions
        // on aliases f, i, p and h, or trailing clauses.
        if (filterQuery != null && !filterQuery.isEmpty()) {
            sql += filterQuery;
        }

        return sql;
    }

    /**
     * Returns individuals flagged as referred by the workflow pairs recorded in screening_history.
     * The result can be restricted to one screening type and narrowed further by filterQuery.
     */
    public static String buildEarlyDetectionReferralQuery(final boolean showCount, final int screeningType, final String filterQuery) {

        String screeningTypeQryStrng = "";
        // A screeningType of 0 or below adds no restriction, so history rows of every screening
        // type feed the concatenation built further down.
        if (screeningType > 0) {
            screeningTypeQryStrng = " AND sh.screening_type_id='" + screeningType + "' ";
        }

        String filterQueryWithBra = "";
        if (filterQuery != null && !filterQuery.isEmpty()) {
            filterQueryWithBra = filterQueryWithBra + filterQuery;
        }
        // Row variant columns are read from the t2 derived table, which is why id, name and the
        // other columns here carry no table alias.
        String sql = (showCount) ? "SELECT\n" +
                "\tcount(DISTINCT id)\n" :

                "SELECT\n" +
                        "DISTINCT id\n" +
                        "\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
                        "\t,name\n" +
                        "\t,mobile_number\n" +
                        "\t,gender_id\n" +
                        "\t,photo\n" +
                        "\t,score\n";

        // The innermost query joins every screening_history row per individual into allWorkflows
        // as comma-separated "workflow_action_id:screening_type_id" pairs, for example
        // "3200:100,3200:300". Each CASE tests for one pair by substring match. RefEarlyDet is 1
        // when any flag is 1, and the final WHERE keeps only those rows. The screening-type clause
        // filters history rows before they are concatenated, so with screeningType 200 only ':200'
        // pairs survive and only the breast flag can become 1.
        sql += "\tFROM (\n" +
                "\tSELECT id\n" +
                "\t\t,date_of_birth\n" +
                "\t\t,name\n" +
                "\t\t,mobile_number\n" +
                "\t\t,gender_id\n" +
                "\t\t,photo\n" +
                "\t\t,score\n" +
                "\t\t,CASE \n" +
                "\t\t\tWHEN phc_referred_by_asha_oral\n" +
                "\t\t\t\tOR phc_referred_by_asha_breast\n" +
                "\t\t\t\tOR phc_referred_by_asha_cervical\n" +
                "\t\t\t\tTHEN 1\n" +
                "\t\t\tELSE 0\n" +
                "\t\t\tEND AS 'RefEarlyDet'\n" +
                "\tFROM (\n" +
                "\t\tSELECT t1.id\n" +
                "\t\t\t,t1.subcenter_id\n" +
                "\t\t\t,t1.gender_id\n" +
                "\t\t\t,t1.date_of_birth\n" +
                "\t\t\t,t1.name\n" +
                "\t\t\t,t1.mobile_number\n" +
                "\t\t\t,t1.photo\n" +
                "\t\t\t,cast(json_extract(rec, '$.score') AS INTEGER) as score\n" +
                "\t\t\t,CASE \n" +
                "\t\t\t\tWHEN (allworkflows LIKE '%3200:100%')\n" +
                "\t\t\t\t\tTHEN 1\n" +
                "\t\t\t\tELSE 0\n" +
                "\t\t\t\tEND AS phc_referred_by_asha_oral\n" +
                "\t\t\t,CASE \n" +
                "\t\t\t\tWHEN (allworkflows LIKE '%3200:200%')\n" +
                "\t\t\t\t\tTHEN 1\n" +
                "\t\t\t\tELSE 0\n" +
                "\t\t\t\tEND AS phc_referred_by_asha_breast\n" +
                "\t\t\t,CASE \n" +
                "\t\t\t\tWHEN (allworkflows LIKE '%3200:300%')\n" +
                "\t\t\t\t\tTHEN 1\n" +
                "\t\t\t\tELSE 0\n" +
                "\t\t\t\tEND AS phc_referred_by_asha_cervical\n" +
                "\t\tFROM (\n" +
                "\t\t\tSELECT i.id\n" +
                "\t\t\t\t,i.subcenter_id\n" +
                "\t\t\t\t,i.gender_id\n" +
                "\t\t\t\t,i.date_of_birth\n" +
                "\t\t\t\t,i.name\n" +
                "\t\t\t\t,i.mobile_number\n" +
                "\t\t\t\t,photo\n" +
                "\t\t\t\t,Group_concat(Ifnull(sh.workflow_action_id || ':' || sh.screening_type_id, '')) AS allWorkflows\n" +
                "\t\t\t\t,sh.created_time AS created_time\n" +
                "\t\t\t\t,json_extract(h.data, '$.911') AS rec\n" +
                "\t\t\tFROM individual i\n" +
                "\t\t\tINNER JOIN family f ON f.id = i.family_id\n" +
                "\t\t\tINNER JOIN village vil ON vil.id = f.village_id\n" +
                "\t\t\tLEFT JOIN screening_history sh ON sh.individual_id = i.id\n" +
                "\t\t\tLEFT JOIN screening s ON s.individual_id = i.id\n" +
                "\t\t\tLEFT JOIN photograph p ON p.individual_id = i.id\n" +
                "\t\t\tLEFT JOIN health_record h ON h.individual_id = i.id\n" +
                "\t\t\tWHERE (i.ind_state = 0 OR i.ind_state is NULL)\n" +
                "\t\t\tAND f.village_id IN ( "
                        + getUserVillageQuery()
                        + ")\n" +
                        "\t\t\tAND p.type = 1\n" +
                        "\t\t\tAND h.health_record_type_id = 901\n"
                        + screeningTypeQryStrng + filterQueryWithBra
                        + "\t\t\tGROUP BY i.id\n" + "\t\t\t) t1\n"
                        + "\t\t) t2\n" + "\t)\n" + "WHERE RefEarlyDet = 1";

        return sql;
    }

    /**
     * Lists individuals whose computed age satisfies minAge <= age < maxAge. For example, minAge
     * 30 and maxAge 60 include ages 30 through 59.
     */
    public static String buildAgeRangeQuery(final boolean showCount, final String filterQuery, int minAge, int maxAge) {

        String sql = "";

        // A maxAge of zero or below is treated as having no upper limit. For example, minAge 30
        // with maxAge 0 becomes 30 <= age < 200.
        if(maxAge <= 0){
            maxAge = 200;
        }

        // The count variant also selects age, because the WHERE clause below refers to the alias
        // age, which SQLite resolves from the select list.
        if (showCount) {
            sql = "SELECT\n" + "\tcount(DISTINCT i.id)\n" +
                    "\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n";
        } else {
            // Photograph is LEFT JOINed here, so individuals without a photo row still appear. The
            // CASE yields the photo only for type-1 rows and NULL otherwise.
            sql = "SELECT\n" +
                    "DISTINCT i.id\n" +
                    "\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
                    "\t,name\n" +
                    "\t,mobile_number\n" +
                    "\t,gender_id\n" +
                    "\t,case when type == 1 then photo else NULL end as photo\n";
        }

        sql += "\tFROM family f\n" +
                "\t\tINNER JOIN individual i ON f.id = i.family_id\n" +
                "\t\tLEFT JOIN photograph p ON p.individual_id = i.id\n" +
                "\t\tWHERE f.village_id IN ("
                + getUserVillageQuery()
                + ")\n" +
                "\tAND (i.ind_state = 0 OR i.ind_state is NULL)\n" +
                "\tAND age >= " + minAge + "\n" +
                "\tAND age < " + maxAge;

        if (filterQuery != null && !filterQuery.isEmpty()) {
            sql += filterQuery;
        }

        return sql;
    }

    public static String buildLostToFollowUpQuery(final boolean showCount, final String filterQuery) {

        // The row variant has no DISTINCT and selects fo.id, so an individual with several
        // matching follow-ups appears once per follow-up. The count variant counts each individual
        // once.
        String sql = (showCount) ? "SELECT\n" +
                "\tcount(DISTINCT i.id)\n" :
                "SELECT\n" +
                        "\ti.id\n"+
                        "\t,fo.id\n"+
                        "\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
                        "\t,name\n" +
                        "\t,mobile_number\n" +
                        "\t,gender_id\n" +
                        "\t,photo\n";

        // Keeps open, active follow-ups addressed to the subcenter level whose type is LA or LM,
        // for individuals whose screening has lost_follow set to 1, 2 or 3. The facility code and
        // type names come from the enums, so changing those values changes what matches.
        sql += "\tFROM family f\n" +
               "\t\tINNER JOIN individual i ON f.id = i.family_id\n" +
                "\t\tINNER JOIN photograph p ON p.individual_id = i.id\n" +
                "\t\tINNER JOIN screening s ON i.id = s.individual_id\n" +
                "\t\tINNER JOIN follow_up fo ON i.id = fo.individual_id\n" +
                "\tWHERE to_facility = '"+
                FacilityLevel.SUBCENTER.getCode() + "'\n" +
                "\tAND completed = 0\n" +
                "\tAND active = 1\n" +
                "\tAND (\n" +
                "\t\ts.lost_follow = 1\n" +
                "\t\tOR s.lost_follow = 2\n" +
                "\t\tOR s.lost_follow = 3\n" +
                "\t\t)\n" +
                "\tAND fo.type IN ('"+
                AppConstants.ScreeningCategory.LA.toString()+
                "','"+
                AppConstants.ScreeningCategory.LM.toString()+
                "')\n" +
                "\tAND p.type = 1\n" +
                "\tAND f.village_id IN ( " + getUserVillageQuery() +")\n" +
                "\tAND (i.ind_state = 0 OR i.ind_state is NULL)";

        if (filterQuery != null && !filterQuery.isEmpty()) {
            sql += filterQuery;
        }

        return sql;
    }

    /**
     * Finds follow-ups of followUpType1 that share a screening with an open follow-up of
     * followUpType2, where both are open, active and due within startdate..endDate inclusive. Note
     * the parameter order: followUpType2 comes before followUpType1.
     */
    public static String buildOpenFollowUpQuery(final String startdate, final String endDate, final String followUpType2,
                                          final String followUpType1, final String filterQuery, final boolean showCount) {

        // Both variants end with "from individual i" so that the same join and WHERE text can be
        // appended to either.
        String sql = showCount ?
                "Select\n"+
                        "\tcount(DISTINCT i.id)\n" +
                        "from individual i \n"
                :
                "Select\n"+
                "\tdistinct i.id id\n" +
                "\t,i.name name\n" +
                "\t,i.gender_id gender_id\n" +
                "\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
                "\t,s.controlled controlled\n" +
                "\t,fu.due_date due_date\n" +
                "\t,i.created_time enrollment_time\n" +
                "\t,fa.village_id village_id\n" +
                "\t,i.mobile_number mobile_number\n" +
                "\t,p.photo photo\n" +
                "\t,json_extract(response,'$.reason') AS reason\n" +
                "\t,json_extract(json_extract(h.data,'$.911'),'$.score') as score\n" +
                "\t,s.id screening_id,fu.id followupId\n" +
                "from individual i \n" ;

        // The IN subquery self-joins follow_up on screening_id and returns f.id. The outer WHERE
        // therefore keeps only the follow_up row of followUpType1, paired with its individual.
        String sql1 = sql + "inner join family fa on i.family_id = fa.id\n" +
                "left join photograph p on p.individual_id = i.id\n" +
                "left join health_record h on h.individual_id = i.id\n" +
                "left join screening s on s.individual_id = i.id\n" +
                "left join follow_up fu on fu.individual_id = i.id\n"+
                "\n"+
                "where fu.id in (SELECT DISTINCT f.id\n"+
                "FROM follow_up f INNER JOIN follow_up f2 ON f.screening_id=f2.screening_id";
        // date() yields 'YYYY-MM-DD' text and BETWEEN compares it as text, so startdate and
        // endDate must use that same format for the range to work.
        sql1 = sql1 + " AND date(f.due_date) BETWEEN '" + startdate + "' AND '" + endDate + "'";
        sql1 = sql1 + " AND date(f2.due_date) BETWEEN '" + startdate + "' AND '" + endDate + "'";
        sql1 = sql1 + " AND f.type = '" +followUpType1 + "' "
                + "\t\t\t\t\t\t  AND f2.type = '"+followUpType2+"'";
        sql1 = sql1 + " AND f2.completed=0 AND f.completed=0 AND f2.active = 1 AND f.active = 1 ) ";
        // These conditions on s and h sit in the outer WHERE, so individuals without matching
        // screening or health_record rows are excluded despite the LEFT JOINs.
        sql1 = sql1 + " AND s.screening_type_id <> 900 ";
        sql1 = sql1 + " AND h.health_record_type_id = 901 ";
        if (filterQuery != null && !filterQuery.isEmpty()) {
            sql1 += filterQuery;
        }

        // Grouping by i.id collapses the rows produced by multiple screenings, health records or
        // follow-ups to one row per individual. The filter above must therefore not contain its
        // own GROUP BY or ORDER BY.
        sql1 += " GROUP by i.id ";
        return sql1;
    }

    /**
     * Same pairing as buildOpenFollowUpQuery, except that the followUpType1 follow-up must already
     * be completed while the followUpType2 follow-up is open and active. The completed follow-up's
     * active flag is not checked.
     */
    public static String buildCompletedFollowUpQuery(final String startdate, final String endDate, final String followUpType2,
                                                final String followUpType1, final String filterQuery) {

        String sql = "Select distinct i.id id, i.name name, i.gender_id gender_id,\n" +
                "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,\n" +
                "s.controlled controlled, fu.due_date due_date, i.created_time enrollment_time,\n" +
                "fa.village_id village_id,i.mobile_number mobile_number, p.photo photo,\n" +
                "json_extract(response,'$.reason') AS reason, \n" +
                "json_extract(json_extract(h.data,'$.911'),'$.score') as score, s.id screening_id,fu.id followupId from individual i \n" +
                "inner join family fa on i.family_id = fa.id\n" +
                "left join photograph p on p.individual_id = i.id\n" +
                "left join health_record h on h.individual_id = i.id\n" +
                "left join screening s on s.individual_id = i.id\n" +
                "left join follow_up fu on fu.individual_id = i.id\n"+
                "\n"+
                "where fu.id in (SELECT DISTINCT f.id\n"+
                "FROM follow_up f INNER JOIN follow_up f2 ON f.screening_id=f2.screening_id AND date(f.due_date) BETWEEN '" + startdate + "' AND '" + endDate + "'";
        sql = sql + " AND date(f2.due_date) BETWEEN '" + startdate + "' AND '" + endDate + "'";
        sql = sql + " AND f.type = '" +followUpType1 + "' "
                + "\t\t\t\t\t\t  AND f2.type = '"+followUpType2+"'";
        sql = sql + " AND f2.completed=0 AND f.completed=1 AND f2.active = 1 ) ";
        sql = sql + " AND s.screening_type_id <> 900 ";
        sql = sql + " AND h.health_record_type_id = 901 ";
        if (filterQuery != null && !filterQuery.isEmpty()) {
            sql += filterQuery;

        }
        sql += " GROUP by i.id ";
        return sql;
    }

    /**
     * Lists individuals aged 30 or over who have no health record of type 902 at all, ordered by
     * enrolment time with the oldest first.
     */
    public static String buildUnscreenedOver30Query(final boolean showCount, final String filterQuery) {

        String sql = (showCount) ?
                "SELECT\n" +
                "\tcount(DISTINCT i.id)\n" :
                "SELECT\n" +
                        "DISTINCT i.id\n"+
                        "\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
                        "\t,name\n" +
                        "\t,mobile_number\n" +
                        "\t,gender_id\n" +
                        "\t,photo\n";

        // Age is recomputed inline in the WHERE clause rather than through the select alias, so
        // the same condition works for the count variant, which has no age column.
        sql += "\tFROM family f\n" +
                "\t\tINNER JOIN individual i ON f.id = i.family_id\n" +
                "\t\tINNER JOIN photograph p ON p.individual_id = i.id\n" +
                "\t\tWHERE i.id NOT IN (\n" +
                "\t\tSELECT DISTINCT h.individual_id AS indId\n" +
                "\t\tFROM health_record h\n" +
                "\t\tWHERE h.health_record_type_id = 902\n" +
                "\t\t)\n" +
                "\tAND f.village_id IN ( " + getUserVillageQuery() +")\n" +
                "\tAND p.type = 1\n"+
                "\tAND (i.ind_state = 0 OR i.ind_state is NULL)\n"+
                "\tAND cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) >=30";



        if (filterQuery != null && !filterQuery.isEmpty()) {
            sql += filterQuery;
        }
        // ORDER BY is appended after the filter, so filterQuery must hold only conditions and not
        // an ORDER BY of its own.
        sql += "\t\t ORDER BY i.created_time\n";
        return sql;

    }

    /**
     * Lists individuals who lack a non-empty id_mgmt entry of types 52 through 56, or whose photo
     * or mobile number is null or empty. Any one of these gaps is enough to include a person.
     */
    public static String buildMissingIdOrPhotoQuery(final boolean showCount, final String filterQuery) {

        String sql = (showCount)?
                "SELECT\n" +
                "\tcount(DISTINCT i.id)\n"
                :
                "SELECT\n" +
                        "\tDISTINCT i.id\n"+
                        "\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
                        "\t,name\n" +
                        "\t,mobile_number\n" +
                        "\t,gender_id\n" +
                        "\t,photo\n";

        // The OR group is parenthesised, so the village, photo type and ind_state conditions apply
        // to every branch. Because photograph is INNER JOINed with p.type = 1, a missing photo is
        // only caught when a type-1 row exists with an empty or null photo.
        sql += "FROM family f\n" +
                "INNER JOIN individual i ON f.id = i.family_id\n"+
                "INNER JOIN photograph p ON p.individual_id = i.id\n"+
                "WHERE (\n"+
                "\t\ti.id NOT IN (\n"+
                "\t\t\tSELECT DISTINCT im.individual_id AS indId\n"+
                "\t\t\tFROM id_mgmt im\n"+
                "\t\t\tWHERE im.id_type IN (\n"+
                "\t\t\t\t\t52\n"+
                "\t\t\t\t\t,53\n"+
                "\t\t\t\t\t,54\n"+
                "\t\t\t\t\t,55\n"+
                "\t\t\t\t\t,56\n"+
                "\t\t\t\t\t)\n"+
                "\t\t\t\tAND im.id_no IS NOT NULL\n"+
                "\t\t\t\tAND im.id_no <> ''\n"+
                "\t\t\t)\n"+
                "\t\tOR p.photo IS NULL\n"+
                "\t\tOR length(photo) = 0\n"+
                "\t\tOR mobile_number IS NULL\n"+
                "\t\tOR mobile_number = ''\n"+
                "\t\t)\n"+
                "\tAND f.village_id IN ("+getUserVillageQuery()+")\n"+
                "\tAND p.type = 1\n"+
                "\tAND (i.ind_state = 0 OR i.ind_state is NULL)";

        if (filterQuery != null && !filterQuery.isEmpty()) {
            sql = sql + filterQuery;
        }
        sql += "\t\t ORDER BY i.created_time\n";
        return sql;

    }


    /**
     * Pairs a completed followUpType1 follow-up with an open, active followUpType2 follow-up of
     * the same individual, joined on individual_id rather than screening_id. The outer query keeps
     * only rows with a score whose screening is not marked controlled.
     */
    public static String buildControlledFollowUpQuery(final String startdate, final String endDate, final String followUpType2,
                                               final String followUpType1, final String filterQuery) {
        String sql = "Select distinct i.id id, i.name name, i.gender_id gender_id,\n" +
                "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,\n" +
                "s.controlled controlled, fu.due_date due_date, i.created_time enrollment_time,\n" +
                "fa.village_id village_id,i.mobile_number mobile_number, p.photo photo,\n" +
                "json_extract(response,'$.reason') AS reason, \n" +
                "json_extract(json_extract(h.data,'$.911'),'$.score') as score, s.id screening_id,fu.id followupId from individual i \n" +
                "inner join family fa on i.family_id = fa.id\n" +
                "left join photograph p on p.individual_id = i.id\n" +
                "left join health_record h on h.individual_id = i.id\n" +
                "left join screening s on s.individual_id = i.id\n" +
                "left join follow_up fu on fu.individual_id = i.id\n" +
                "where fu.id in (SELECT DISTINCT f.id\n" +
                "FROM follow_up f INNER JOIN follow_up f2 ON f.individual_id=f2.individual_id  AND date(f.due_date) BETWEEN '" + startdate + "' AND '" + endDate + "'";
        sql = sql + " AND date(f2.due_date) BETWEEN '" + startdate + "' AND '" + endDate + "'";
        sql = sql + " AND f.type = '" + followUpType1 + "' "
                + "\t\t\t\t\t\t  AND f2.type = '" + followUpType2 + "'";
        // score and controlled are select-list aliases that SQLite resolves in WHERE. controlled =
        // 0 or NULL both count as not controlled.
        sql = sql + " AND f2.completed=0 AND f.completed=1 AND f2.active = 1 ) and score is not null and (controlled = 0 OR controlled is null) ";

        if (filterQuery != null && !filterQuery.isEmpty()) {
            sql += filterQuery;
        }
        sql += " GROUP by i.id ";
        return sql;
    }

    /**
     * Like buildOpenFollowUpQuery but joined on individual_id rather than screening_id. It also
     * requires a non-null score and a screening that is not marked controlled, and it has no
     * screening_type or health record type conditions.
     */
    public static String buildUncontrolledOpenFollowUpQuery(final String startdate, final String endDate, final String followUpType2,
                                                      final String followUpType1, final String filterQuery) {

        String sql = "Select distinct i.id id, i.name name, i.gender_id gender_id,\n" +
                "cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age,\n" +
                "s.controlled controlled, fu.due_date due_date, i.created_time enrollment_time,\n" +
                "fa.village_id village_id,i.mobile_number mobile_number, p.photo photo,\n" +
                "json_extract(response,'$.reason') AS reason, \n" +
                "json_extract(json_extract(h.data,'$.911'),'$.score') as score, s.id screening_id,fu.id followupId from individual i \n" +
                "inner join family fa on i.family_id = fa.id\n" +
                "left join photograph p on p.individual_id = i.id\n" +
                "left join health_record h on h.individual_id = i.id\n" +
                "left join screening s on s.individual_id = i.id\n" +
                "left join follow_up fu on fu.individual_id = i.id\n" +
                "where fu.id in (SELECT DISTINCT f.id\n" +
                "FROM follow_up f INNER JOIN follow_up f2 ON f.individual_id=f2.individual_id  AND date(f.due_date) BETWEEN '" + startdate + "' AND '" + endDate + "'";
        sql = sql + " AND date(f2.due_date) BETWEEN '" + startdate + "' AND '" + endDate + "'";
        sql = sql + " AND f.type = '" + followUpType1 + "' "
                + "\t\t\t\t\t\t  AND f2.type = '" + followUpType2 + "'";
        // Both follow-ups must be open and active here, unlike the completed and controlled
        // variants, where f must be completed.
        sql = sql + " AND f2.completed=0 AND f.completed=0 AND f2.active = 1 AND f.active = 1 )";
        sql = sql + " AND score is not null and (controlled = 0 OR controlled is null) ";

        if (filterQuery != null && !filterQuery.isEmpty()) {
            sql += filterQuery;
        }
        sql += " GROUP by i.id ";

        return sql;
    }

    /**
     * Returns individuals who have two open, active E-type follow-ups on the same screening and
     * due date, one sent to the subcenter and one to another facility, both due within
     * startDate..endDate inclusive. The IN subquery returns the subcenter-side id f1.
     */
    public static String buildReferredFollowUpQuery(final String startDate, final String endDate, String filterQuery, final boolean showCount) {
        String sql = (showCount)?
                "SELECT\n" +
                "\tcount(i.id)\n"
                :
                "SELECT\n" +
                        "\ti.id\n"+
                        "\t,fu.id followupId\n"+
                        "\t,cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', date_of_birth) AS INT) AS age\n" +
                        "\t,name\n" +
                        "\t,mobile_number\n" +
                        "\t,gender_id\n" +
                        "\t,photo\n" +
                        "\t,json_extract(response,'$.reason') AS reason \n" +
                        "\t,json_extract(json_extract(h.data,'$.911'),'$.score') as score\n" +
                        "\t,s.controlled controlled\n" +
                        "\t,fu.due_date due_date\n" +
                        "\t,i.created_time enrollment_time\n" +
                        "\t,fa.village_id village_id\n";

        // Local copies keep the long concatenation readable. String.valueOf(E) gives the enum's
        // string form, which must match the stored follow_up.type text.
        AppConstants.ScreeningCategory E = AppConstants.ScreeningCategory.E;
        FacilityLevel SC = FacilityLevel.SUBCENTER;
        sql += "\tFROM family fa\n" +
                "\t\tINNER JOIN individual i ON fa.id = i.family_id\n" +
                "\t\tINNER JOIN photograph p ON p.individual_id = i.id\n" +
                "\t\tINNER JOIN screening s ON i.id = s.individual_id\n" +
                "\t\tINNER JOIN follow_up fu ON i.id = fu.individual_id\n" +
                "\t\tleft join health_record h on h.individual_id = i.id\n" +
                "\t\twhere fu.id IN (SELECT DISTINCT f1.id FROM follow_up f1 \n" +
                "\t\tINNER JOIN follow_up f2 ON f1.screening_id=f2.screening_id AND f1.due_date = f2.due_date\n" +
                "\t\tWHERE f1.type = '"+String.valueOf(E)+"' AND f2.type = '"+String.valueOf(E)+"'\n" +
                "\t\tAND f1.completed = 0 AND f2.completed = 0\n" +
                "\t\tAND f1.active = 1 AND f2.active = 1\n" +
                "\t\tAND f1.to_facility = '"+SC.getCode()+"'\n" +
                "\t\tAND f2.to_facility <> '"+SC.getCode()+"'\n" +
                "\t\tAND DATE(f1.due_date) BETWEEN '"+startDate+"' AND '"+endDate+"' \n" +
                "\t\tAND DATE(f2.due_date) BETWEEN '"+startDate+"' AND '"+endDate+"' \n" +
                " )"+
                "\t\tAND (i.ind_state = 0 OR i.ind_state is NULL) \n" +
                "\t\tAND p.type = 1";

        if (filterQuery != null && !filterQuery.isEmpty()){
            sql += filterQuery;
        }
        // Applied to both variants. The filter must therefore stay a plain condition fragment,
        // placed before this clause.
        sql += " GROUP by i.id ";
        return sql;
    }

    /**
     * Sums the POP value from each subcenter_profile JSON data column across the current user's
     * villages. The result defaults to 0 when no cursor or no row is returned.
     */
    public static int getTotalPopulation(){
        int total = 0;
        // json_extract returns NULL for profiles without a POP key, and sum skips those values
        // rather than failing.
        String query = "SELECT sum(json_extract(s.data, '$.POP')) AS totalPopulation FROM subcenter_profile s WHERE s.village_id IN ( " + getUserVillageQuery() + ")";
		/*Execute query*/
        Cursor cursor = MainActivity.getInstance2().getDatabaseHelper().getWritableDb().rawQuery(query, null);
        // The cursor is closed only inside this branch; every path that obtains a non-null cursor
        // reaches the close call.
        if (cursor != null) {
			/*Retrieve result from cursor*/
            if (cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws if the alias is renamed in the query above, so the
                // two names must stay in step.
                int totalColumnIndex = cursor.getColumnIndexOrThrow("totalPopulation");
                total = cursor.getInt(totalColumnIndex);
            }
			/*Close cursor*/
            cursor.close();
        }
        return total;
    }

    /**
     * Records a response on the follow-up whose id equals followupId and saves it. When no row
     * matches, nothing is written and no toast is shown. action must be non-null because
     * equalsIgnoreCase is called on it.
     */
    public static void updateFollowUpAction(String response, String followupId, String followupType,String action) {
        // queryForEq can return several rows only if ids repeat; only the first is updated.
        List<follow_up> followUps = followUpDao.queryForEq("id", followupId);
        if(followUps != null && !followUps.isEmpty()) {
            follow_up followUp = followUps.get(0);
            // Every save stamps the time, the tablet-wide transaction number and a per-individual
            // transaction number. The per-individual number is derived from the follow_up table
            // name, the individual, the current user and the subcenter, using the two
            // transaction-management DAOs.
            followUp.setTxnTime(new Date());
            followUp.setGlobalTxnNum(ScreeningUtils.nextTabletTxnNum());
            followUp.setIndvTxnNum(ScreeningUtils.nextIndividualTxnNum(
                    DatabaseTableConfig.extractTableName(follow_up.class),
                    followUp.getIndividualId().getId(),
                    ScreeningUtils.getCurrentUser().getId(),
                    ScreeningUtils.getSubcenter(),
                    MainActivity.getInstance2().getDatabaseHelper().getTabletTxnMgmtDao(),
                    MainActivity.getInstance2().getDatabaseHelper().getIndividualTxnMgmtDao()
            ));
            // getSubcenter and getCurrentUser are dereferenced here, so both must be set before
            // this method runs.
            followUp.setTxnSubCenter(ScreeningUtils.getSubcenter().getId());
            followUp.setTxnUserId(ScreeningUtils.getCurrentUser().getId());
            // "Not Reachable" leaves the follow-up open
            if (!action.equalsIgnoreCase("Not Reachable")){
                followUp.setCompleted(true);
                followUp.setCompletedDate(new Date());
            }
            // The response is stored for every action, including one that leaves the follow-up
            // open, so the latest response is overwritten each time.
            followUp.setResponse(response);
            // createOrUpdate writes the modified row back; the toast that follows confirms the
            // write to the user.
            followUpDao.createOrUpdate(followUp);
            Toast.makeText(MainActivity.getInstance2().getApplicationContext(),
                    MainActivity.getInstance2().getString(R.string.followupaction_updated), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns SQL text rather than ids, and every builder embeds it inside IN (...). It is rebuilt
     * on each call, so switching the current user changes the scope of queries built after the
     * switch.
     */
    public static String getUserVillageQuery() {
        return "select village_id from lc_user_village_mapping where lc_user_id =  '" + ScreeningUtils.getCurrentUser().getId() + "'";
    }

}
