/*
 * Runs one raw SQL query through the photograph DAO of MainActivity's database helper. It finds
 * photographs of enrolled individuals who could be the same person as someone being enrolled, and
 * copies the mapped rows into a list.
 */
package app.util2;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;
import java.util.List;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.common.ormlite.photograph;

/** Finds the photographs of people already enrolled who may be the person being enrolled. */
public class PhotoSearch {

    /**
     * Same soundex name, same village (id or name) and an age (from the date of birth; approximate_age
     * only says whether the date came from an age) within two years, or a match of
     * the callers' own id-number clause on id_mgmt (alias im, starting with " OR ").
     */
    public static List<photograph> findMatchingPhotographs(String soundexName, String village, int age, String idNoClause) {
        RuntimeExceptionDao<photograph, Integer> dao = MainActivity.getInstance2().getDatabaseHelper().getPhotographDao();
        // The LEFT JOINs keep individuals with no village, soundex or id_mgmt row, so the callers'
        // id clause can still match them. DISTINCT drops the repeats that several id_mgmt rows per
        // individual would produce.
        String sql = "SELECT DISTINCT p.* FROM photograph p JOIN individual i ON i.id = p.individual_id"
                + " JOIN family f ON f.id = i.family_id LEFT JOIN village v ON v.id = f.village_id"
                + " LEFT JOIN soundex_individual s ON s.id = i.id LEFT JOIN id_mgmt im ON im.individual_id = i.id"
                + " WHERE i.ind_state != 2 AND ((s.name = ? AND (f.village_id = ? OR v.name = ?)"
                + " AND ABS(cast(strftime('%Y.%m%d', 'now') - strftime('%Y.%m%d', i.date_of_birth) AS INT) - ?) <= 2)" + (idNoClause == null ? "" : idNoClause) + ")";
        List<photograph> found = new ArrayList<>();
        // Parameters bind in order: the soundex name, the village twice (once against village_id,
        // once against the village name), then the age as text.
        GenericRawResults<photograph> rows = dao.queryRaw(sql, dao.getRawRowMapper(), soundexName, village, village, String.valueOf(age));
        for (photograph row : rows) {
            found.add(row);
        }
        return found;
    }
}
