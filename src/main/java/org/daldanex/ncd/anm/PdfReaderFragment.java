/*
 * Shows one of five PDF guides from external storage page by page, together with its audio track,
 * and moves on to the next page only after the current one has been on screen for a set delay.
 * setupView first resolves the two files from the database's pdf_details row, using the guide
 * index saved in shared preferences. It then opens a PdfRenderer and resumes at the saved page.
 * Vertical flings move between pages, and a timer posted for each page records progress in
 * preferences; on the last page it moves the saved guide index on. The static pdfFile, audioFile
 * and pageDelay keep their values across fragment instances, and PdfHandler lets other code
 * trigger an audio download, a reload or a restart.
 */
package org.daldanex.ncd.anm;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.daldanex.ncd.choaddtreatment.App;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.daldanex.ncd.common.ormlite.constant;
import org.daldanex.ncd.common.utils.TouchImageView;
import org.json.JSONException;
import org.json.JSONObject;

import download.FileDownloadTask;
import logging.ErrorLogger;
import app.util2.ScreeningUtils;

public class PdfReaderFragment extends Fragment implements
        GestureDetector.OnGestureListener {
	/**
	 * Keys into the pdf_details JSON object, looked up by the index from getPdfToDisplay; the
	 * order here is the order in which guides rotate.
	 */
	static final String[] pdfTypes = { "ht", "dia", "oral", "brst", "crv" };
	View rootView;
	static File pdfFile, audioFile;
	/**
	 * Milliseconds a page must stay shown before it counts as viewed; the default is five seconds
	 * unless "drn" overrides it.
	 */
	static long pageDelay = 5000L;
	Context context;
	static final File externalStorage = Environment
			.getExternalStorageDirectory();
	PdfRenderer renderer;
	int pageCount;
	GestureDetectorCompat gestureHelper;
	TouchImageView imageView;
	public PdfHandler handler;
	PdfRenderer.Page currentPage;
	/**
	 * One flag per page; a forward fling leaves a page only after its flag has been set by the
	 * page timer.
	 */
	boolean[] pageViewed;
	/**
	 * The fragment's arguments, handed back to showScreen whenever the reader leaves to screen 1.
	 */
	Bundle savedState = null;
	int pageIndex = 0;
	Runnable pageTimer;

	/**
	 * Any download started here is not waited for: setupView calls loadPdfAudio right after, and a
	 * PDF that is still missing makes ParcelFileDescriptor.open throw FileNotFoundException, which
	 * loadPdfAudio logs.
	 */
	private static void fetchPdfAndAudio(Context context) {
		JSONObject jsonObject = getFilesDetails(context);
		if (null != jsonObject) {
			try {
				// For a "pdf" value of abc this gives <external storage>/NCDGoI/videos/abc.pdf;
				// the audio path is built the same way with .mp3.
				pdfFile = new File(externalStorage + "/NCDGoI/videos/"
						+ jsonObject.getString("pdf") + ".pdf");
				audioFile = new File(externalStorage + "/NCDGoI/videos/"
						+ jsonObject.getString("audio") + ".mp3");
				// "drn" is the per-page delay in ms; when it is absent or not a number the
				// previous delay is kept.
				pageDelay = jsonObject.optLong("drn", pageDelay);
			} catch (JSONException e) {
				new ErrorLogger("JSON Exception fetchPDFandAudio", e);
			}
		}
		// If the JSON had no "pdf" key, pdfFile keeps its value from an earlier call; on the very
		// first call it is still null, and there is nothing to show or fetch.
		if (pdfFile == null) {
			return;
		}
		if (!pdfFile.exists() && ScreeningUtils.isNetworkAvailable(context)) {
			// The server endpoint is asked for the file by name, e.g. ...videoName=abc.pdf.
			String url = App.serverUrl("https://screening-service.example/getVideo?videoName=")
					+ pdfFile.getName();
			FileDownloadTask fixedFileDownloader = new FileDownloadTask(context);
			fixedFileDownloader.download(url);
		}
	}

	/**
	 * Returns an empty object, never null, when no row exists or the JSON fails to parse;
	 * fetchPdfAndAudio's getString("pdf") then throws JSONException and the files stay as before.
	 * Only the first matching row is read, and a SQLException is rethrown unchecked.
	 */
	private static JSONObject getFilesDetails(Context context) {
		JSONObject jsonObject = new JSONObject();
		DatabaseHelper databaseHelper = MainActivity.getInstance2()
				.getDatabaseHelper();
		RuntimeExceptionDao<constant, Integer> constantDao = databaseHelper
				.getConstantDao();
		try {
			List<constant> constants = constantDao.queryBuilder().where()
					.eq("type", "pdf_details").query();
			if (constants != null && constants.size() > 0) {
				JSONObject filesObj = new JSONObject(constants.get(0)
						.getValue());
				int pdfIndex = getPdfToDisplay(context);
				jsonObject = filesObj.getJSONObject(pdfTypes[pdfIndex]);
			}
		} catch (JSONException e) {
			new ErrorLogger("JSON Exception getFilesDetails", e);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return jsonObject;
	}

	/**
	 * Example: after the fifth guide the timer stores 5, which is read back here as 0, so the
	 * rotation starts again.
	 */
	private static int getPdfToDisplay(Context context) {
		SharedPreferences prefs = getPrefs(context);
		int pdfToDisplay = prefs.getInt("PDF_TO_DISPLAY", 0);
		// wrap around to the first PDF once all of them have been shown
		return (pdfToDisplay < pdfTypes.length) ? pdfToDisplay : 0;
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("PDF_PREFERENCES",
				Context.MODE_PRIVATE);
	}

	/**
	 * Saved page for the current guide; if it is not below the page count, showPage leaves the
	 * reader.
	 */
	private static int getPageToDisplay(Context context) {
		return getPrefs(context).getInt("PAGE_TO_DISPLAY", 0);
	}

	/**
	 * The descriptor is handed to the renderer, which owns it from then on; finally closes it
	 * only when no renderer took it.
	 */
	private void loadPdfAudio() {
		ParcelFileDescriptor parcelFileDescriptor = null;
		try {
			if (pdfFile != null) {
				parcelFileDescriptor = ParcelFileDescriptor.open(pdfFile,
						ParcelFileDescriptor.MODE_READ_ONLY);
				if (null != parcelFileDescriptor) {
					renderer = new PdfRenderer(parcelFileDescriptor);
					parcelFileDescriptor = null;
					pageCount = renderer.getPageCount();
					pageViewed = new boolean[pageCount];
					for (int i = 0; i < pageCount; i++) {
						pageViewed[i] = false;
					}
					// Resumes where the reader left off; the audio below starts only for a file
					// already on disk.
					showPage(getPageToDisplay(this.getContext()));

					if (audioFile != null && audioFile.exists()) {
						MainActivity.getInstance2().playAudio(audioFile);
					}
				}
			}
		} catch (FileNotFoundException e) {
			new ErrorLogger("FileNotFound Exception loadPDFAudio", e);
		} catch (IOException e) {
			new ErrorLogger("IOException loadPDFAudio", e);
		} finally {
			if (parcelFileDescriptor != null) {
				try {
					parcelFileDescriptor.close();
				} catch (IOException e) {
					new ErrorLogger("IOException loadPDFAudio", e);
				}
			}
		}
	}

	/**
	 * Closes the previous page before opening the next, since a PdfRenderer allows one open page
	 * at a time. The bitmap has the page's own size and the null clip and transform make the page
	 * fill it. An index at or past pageCount, e.g. a forward fling on the last page, returns to
	 * screen 1; negative indexes are kept out by onFling.
	 */
	private void showPage(int index) {
		if (index < pageCount) {
			pageIndex = index;
			if (currentPage != null) {
				currentPage.close();
			}
			currentPage = renderer.openPage(pageIndex);
			Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(),
					currentPage.getHeight(), Bitmap.Config.ARGB_8888);
			currentPage.render(bitmap, null, null,
					PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			imageView.setImageBitmap(bitmap);
			// After pageDelay the page counts as viewed and is saved. On the last page it also
			// sets the next date, resets the page to 0 and moves on to the next PDF. The runnable
			// reads the pageIndex field when it runs; showing another page cancels the pending
			// timer, so only the page still shown is marked.
			handler.removeCallbacks(pageTimer);
			pageTimer = new Runnable() {
				@Override
				public void run() {
					// Example with pageCount 4: on page 3 the runnable marks it viewed, sets the
					// next date, saves page 0 and moves the guide index on; on pages 0 to 2 it
					// only saves the page and prompts the user to move on.
					pageViewed[pageIndex] = true;
					savePageToDisplay(context, pageIndex);
					if (pageIndex == pageCount - 1) {
						saveNextDate(context);
						savePageToDisplay(context, 0);
						int pdfToDisplay = getPdfToDisplay(context);
						// May store pdfTypes.length, which getPdfToDisplay maps back to 0.
						savePdfToDisplay(context, ++pdfToDisplay);
						Toast.makeText(context, R.string.pdf_press_back,
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, R.string.pdf_move_to_next_page,
								Toast.LENGTH_SHORT).show();
					}
				}
			};
			handler.postDelayed(pageTimer, pageDelay);
		} else {
			MainActivity.getInstance2().showScreen(1, savedState);
		}
	}

	/**
	 * Stores today plus six days as year/month/day text under NEXT_DATE_TO_DISPLAY; commit writes
	 * it synchronously, as do the two savers below.
	 */
	private static void saveNextDate(Context context) {
		SharedPreferences.Editor preferencesEditor = getPrefs(context).edit();
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, 6);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		preferencesEditor.putString("NEXT_DATE_TO_DISPLAY",
				sdf.format(calendar.getTime()));
		preferencesEditor.commit();
	}

	private static void savePdfToDisplay(Context context, int pdf) {
		SharedPreferences.Editor preferencesEditor = getPrefs(context).edit();
		preferencesEditor.putInt("PDF_TO_DISPLAY", pdf);
		preferencesEditor.commit();
	}

	private static void savePageToDisplay(Context context, int page) {
		SharedPreferences.Editor preferencesEditor = getPrefs(context).edit();
		preferencesEditor.putInt("PAGE_TO_DISPLAY", page);
		preferencesEditor.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.pdfreader, container, false);
		setupView(rootView);
		return rootView;
	}

	/**
	 * The context, imageView and handler must be assigned before fetchPdfAndAudio and loadPdfAudio
	 * run, because showPage uses the handler to post the page timer and draws into imageView.
	 */
	private void setupView(View rootView) {
		gestureHelper = new GestureDetectorCompat(this.getContext(), this);
		imageView = rootView.findViewById(R.id.pdf_renderer);
		context = this.getContext();
		handler = new PdfHandler();
		imageView.setOnTouchListener((v, event) -> PdfReaderFragment.this
				.onTouch(v, event));
		fetchPdfAndAudio(context);
		loadPdfAudio();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops any pending page timer so it cannot mark a page or write preferences after the
		// view is gone.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Fling thresholds are 100 pixels of travel and 100 pixels per second vertically. A
		// downward drag goes back a page except on page 0; an upward drag goes forward only when
		// the current page is viewed. E.g. an upward swipe of 150 px at 300 px/s on an unviewed
		// page is consumed but changes nothing.
		float y = e2.getY() - e1.getY();
		if (Math.abs(y) > 100.0f && Math.abs(velocityY) > 100.0f) {
			if (y > 0.0) {
				if (pageIndex != 0) {
					showPage(pageIndex - 1);
				}
			} else {
				if (pageViewed[pageIndex]) {
					showPage(pageIndex + 1);
				}
			}
			return true;
		}
		return false;
	}

	private boolean onTouch(View v, MotionEvent e) {
		// Returning true consumes every touch, so the detector gets the whole gesture from down to
		// fling.
		gestureHelper.onTouchEvent(e);
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// A tap on the page toggles the audio between paused and playing.
		if (MainActivity.getInstance2().isAudioPlaying()) {
			MainActivity.getInstance2().pauseAudio();
		} else {
			MainActivity.getInstance2().resumeAudio();
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The arguments are kept for the later showScreen calls.
		savedState = this.getArguments();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Created with the no-argument Handler constructor in setupView, so it runs messages on the
	 * thread that built the view. Code 1 downloads the audio file, 2 reloads the PDF and audio,
	 * and 3 restarts at page 0 or leaves with a toast when the PDF is absent.
	 */
	public class PdfHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				String downloadUrl = App.serverUrl("https://screening-service.example/getVideo?videoName=")
						+ audioFile.getName();
				new FileDownloadTask(context).download(downloadUrl);
				break;
			case 2:
				loadPdfAudio();
				break;
			case 3:
				if (pdfFile.exists()) {
					showPage(0);
				} else {
					Toast.makeText(context, R.string.file_unavailable,
							Toast.LENGTH_SHORT).show();
					MainActivity.getInstance2().showScreen(1, savedState);
				}
				break;

			}
		}
	}
}
