/*
 * The work is split in two: load starts a worker thread and posts the refresh back to the main
 * looper, and readScore is the blocking query and JSON parse that load runs. The CategoryItem is
 * written on the worker thread before the callback is posted, so the adapter already sees the
 * score when it redraws.
 */
package app.helpers;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import app.model.CategoryItem;
import app.search.IndividualSearchAdapter;
import logging.ErrorLogger;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one listed person's CBAC score off the main thread: the "911" score of their CBAC
 * health record (type 901), or "-" when there is none, is set on the row, and the list is told to
 * redraw on the main thread.
 */
public final class CbacScoreLoader {
    private CbacScoreLoader() {
    }

    public static void load(String individualId, SQLiteDatabase database, CategoryItem item,
            IndividualSearchAdapter.RefreshCallback callback) {
        // Each call starts one plain thread, with no pool and no way to cancel it.
        new Thread(() -> {
            item.setCbacScore(readScore(individualId, database));
            new Handler(Looper.getMainLooper()).post(callback::onRefresh);
        }).start();
    }

    static String readScore(String individualId, SQLiteDatabase database) {
        String score = "-";
        Cursor cursor = database.rawQuery("SELECT data FROM health_record WHERE health_record_type_id = 901"
                + " AND individual_id = ? AND data IS NOT NULL", new String[]{individualId});
        try {
            // If several rows match, only the first is read. No row at all, or a "911" object
            // without "score", leaves "-".
            if (cursor.moveToFirst()) {
                JSONObject cbac = new JSONObject(cursor.getString(0)).optJSONObject("911");
                if (cbac != null && cbac.has("score")) {
                    score = cbac.optString("score");
                }
            }
        } catch (JSONException e) {
            // Malformed JSON goes to ErrorLogger and "-" is returned; the finally block still
            // closes the cursor.
            new ErrorLogger("CBAC score of " + individualId, e);
        } finally {
            cursor.close();
        }
        return score;
    }
}
