/*
 * Draws a text string into a new bitmap as a simple captcha. It fills the background, then draws
 * each character one at a time at a position that steps right and zigzags up and down. Size and
 * text are fixed at construction, and colours and text size come from the activity's resources.
 */
package app.util2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.core.content.ContextCompat;

import org.daldanex.ncd.anm.R;

public class CaptchaGenerator {

    private int width;
    private int height;
    Activity activity;
    String text;
    private int cursorX;
    private int cursorY;

    public CaptchaGenerator(Activity activity, int width, int height, String text) {

        // If either dimension is not positive, both are replaced, giving a 200 by 50 image.
        if (width <= 0 || height <= 0) {
            width = 200;
            height = 50;
        }
        this.width = width;
        this.height = height;
        this.text = text;
        // Drawing starts one tenth of the way in and halfway down, e.g. x 20 and y 25 for a 200 by
        // 50 image.
        this.cursorX = width / 10;
        this.cursorY = height / 2;
        this.activity = activity;
    }

    /**
     * Create main captchaImage
     */
    public Bitmap createCaptchaImage() {

        Paint bgPaint = new Paint();
        bgPaint.setDither(true);
        bgPaint.setColor(ContextCompat.getColor(activity, R.color.captcha_background_color));

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(0, 0, width, height, bgPaint);

        Paint textPaint = new Paint();
        textPaint.setDither(true);
        textPaint.setTextSize(activity.getResources().getDimension(R.dimen.subtitles_text_size));
        textPaint.setColor(ContextCompat.getColor(activity, R.color.black_85));

        // array of character
        char[] cArray = this.text.toCharArray();

        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(activity, R.color.captcha_background_color));
        canvas.drawLine(5, height, width, 30, paint);

        // draw all character on captchaImage one by one
        int step = width / 6;
        // Each character moves right by a sixth of the width. The y position rises by 18 after
        // even indexes and falls by 15 after odd ones, so at a height of 50 the baselines run 25,
        // 43, 28, 46.
        for (int i = 0; i < cArray.length; i++) {
            canvas.drawText(cArray, i, 1, cursorX, cursorY, textPaint);
            cursorX += step;
            cursorY = i%2==0?cursorY+18 : cursorY-15;
        }
        return bitmap;
    }
}
