/*
 * Makes sure the app's storage folders from AppConstants (app, images, videos and disease content)
 * exist on disk, creating any that are missing. mkdirs also creates missing parent folders.
 */
package app.util;

import android.os.Environment;

import app.util2.AppConstants;

import java.io.File;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.R;

public class StorageSetup {
    public static void createReportDirectories() {
        // Compares the external storage state with MEDIA_MOUNTED before any folder is touched.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            new RuntimeException(MainActivity.getInstance2()
                    .getResources()
                    .getString(
                            R.string.cphm_sdcard_error)
                    + Environment.getExternalStorageState());

        }

        String[] sdir = new String[] { AppConstants.appDir, AppConstants.imagesDir,
                AppConstants.videosDir,AppConstants.diseaseContentDir };

        for (int i = 0; i < sdir.length; i++) {
            File f = new File(sdir[i]);
            // A path that already exists as a directory is left alone; mkdirs returns false when
            // it cannot create the folder.
            if (f.exists() == false) {
                boolean success = f.mkdirs();
                if (success == false) {
                    new RuntimeException(MainActivity.getInstance2()
                            .getResources()
                            .getString(
                                    R.string.cphm_reports_directory_not_created)
                            + sdir[i]);
                }

            } else if (f.isDirectory() == false) {
                new RuntimeException(

                MainActivity.getInstance2()
                        .getResources()
                        .getString(
                                R.string.cphm_reports)
                        + sdir[i]
                        + MainActivity.getInstance2()
                        .getResources()
                        .getString(
                                R.string.exists_not_a_directory));

            }

        }
    }
}
