/*
 * Downloads one file on a background thread with OkHttp. The file is named from the URL's
 * videoName query parameter and saved into AppConstants.videosDir. Bytes stream into a ".part"
 * file, which is renamed to the final name only after the whole body is written, so an interrupted
 * transfer never leaves a file under the final name. On the main thread, a null result shows a
 * toast; a file sends message 2 to every attached PdfReaderFragment that has a handler.
 */
package download;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.util2.AppConstants;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.daldanex.ncd.anm.PdfReaderFragment;
import org.daldanex.ncd.anm.R;

/**
 * Downloads a help file (".../getVideo?videoName=<file>") into the app's videos folder, where the
 * screens look for it; a PDF reader on screen is then told to reload (handler message 2).
 */
public class FileDownloadTask extends AsyncTask<String, Void, File> {
    private final Context context;

    public FileDownloadTask(Context context) {
        this.context = context;
    }

    public void download(String url) {
        execute(url);
    }

    @Override
    protected File doInBackground(String... urls) {
        // Without a videoName parameter there is no file name, so the task ends as a failure
        // before any request is made.
        String name = Uri.parse(urls[0]).getQueryParameter("videoName");
        if (name == null || name.isEmpty()) {
            return null;
        }
        File file = new File(AppConstants.videosDir, name);
        File partial = new File(AppConstants.videosDir, name + ".part");
        Request request = new Request.Builder().url(urls[0]).get().build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            // Creates the folder if it is missing and ignores the result. If the folder is still
            // absent, FileOutputStream throws, and that is handled below.
            file.getParentFile().mkdirs();
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read() returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // A failed rename is reported as a failure, the same as a failed download.
            return partial.renameTo(file) ? file : null;
        } catch (IOException e) {
            // Removes the incomplete part file after an I/O error.
            partial.delete();
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (file == null) {
            Toast.makeText(context, R.string.file_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        // Fragments can only be reached through a FragmentActivity; with any other Context a
        // successful download ends without a notice.
        if (context instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) context).getSupportFragmentManager().getFragments()) {
                if (fragment instanceof PdfReaderFragment && ((PdfReaderFragment) fragment).handler != null) {
                    ((PdfReaderFragment) fragment).handler.sendEmptyMessage(2);
                }
            }
        }
    }
}
