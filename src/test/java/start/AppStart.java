/*
 * Starts the app under Robolectric against a LocalServer and saves what its first screen shows.
 * start() must come first: it starts the server and sets the ncd.server system property to the
 * server's URL before MainActivity is built. stop() clears that property and stops the server.
 * capture() works on any activity and draws the latest showing dialog centred over its window.
 * run() ties these steps together, and the finally block guarantees that stop() runs.
 */
package start;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.daldanex.ncd.anm.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.server.LocalServer;

/**
 * The app's start: the stand-in server, then the Application from the manifest and MainActivity
 * under Robolectric; what the screen shows goes to target/start/ (screen.png, drawn in native
 * graphics mode, and screen.txt, its visible texts). Run: mvn -B -q test -Dtest=AppStart. A caller
 * goes on from start() with the activity and the server (stop() when done).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Public so that a caller of start() can reach the server and the activity controller
     * directly.
     */
    public LocalServer server;
    public ActivityController<MainActivity> controller;

    /** Starts the stand-in server, points the app at it and starts MainActivity from the manifest. */
    public static AppStart start() throws IOException {
        AppStart start = new AppStart();
        start.server = LocalServer.start();
        System.setProperty("ncd.server", start.server.url());
        // setup() takes the activity through create, start and resume. Idling the main looper
        // afterwards runs the work those steps posted, so the first screen is in place before
        // start() returns.
        start.controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return start;
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** Writes DIR/NAME.png (the activity's window with the dialog on top) and DIR/NAME.txt (the visible texts). */
    public static void capture(Activity activity, File dir, String name) throws IOException {
        dir.mkdirs();
        View decor = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(decor, texts);
        // A decor view that has not been laid out has width or height 0, and createBitmap rejects
        // 0, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White comes first, so areas the views leave transparent come out white in the PNG.
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        // Only the latest dialog is drawn and listed. Older dialogs that are still showing are
        // left out of both files.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            texts.append("-- dialog --\n");
            collectTexts(dialogView, texts);
            canvas.save();
            // Centres the dialog on the bitmap. For example, a 1080x1920 window and a 900x600
            // dialog translate by (90, 660). save() and restore() keep the shift from affecting
            // anything drawn later.
            canvas.translate((bitmap.getWidth() - dialogView.getWidth()) / 2f, (bitmap.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(dir, name + ".txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Depth-first walk in child order. A view that isn't VISIBLE is skipped along with its whole
     * subtree. Buttons and EditTexts are TextViews, so their labels and contents are listed too.
     * Empty texts add no line.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public void stop() {
        // The property is cleared before the server stops, so nothing started afterwards picks up
        // a dead URL.
        System.clearProperty("ncd.server");
        server.stop();
    }

    @Test
    public void run() throws IOException {
        AppStart start = start();
        try {
            // A relative path, resolved against the JVM's working directory.
            File dir = new File("target/start");
            capture(start.activity(), dir, "screen");
            assertTrue(new File(dir, "screen.png").length() > 0);
        } finally {
            // In finally, so the server is stopped and the property cleared even when capture or
            // the assertion fails.
            start.stop();
        }
    }
}
