/*
 * Splits taps into single and double by time. A tap within three whole seconds of the previous one
 * calls onDoubleClick, any other tap calls onSingleClick, and every tap resets the reference time.
 */
package app.util2;

import android.view.View;

import java.util.concurrent.TimeUnit;

public abstract class DebouncedClickListener implements View.OnClickListener {
    long lastClickSeconds = 0;

    @Override
    public void onClick(View view) {
        // Both times are truncated to seconds, so the real gap counted as a double tap ranges from
        // about three to just under four seconds; the first tap compares against 0 and is always
        // single.
        long currentSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        long diffInSeconds = currentSeconds - lastClickSeconds;

        // double click threshold in second
        if (diffInSeconds <= 3) {
            lastClickSeconds = currentSeconds;
            onDoubleClick(view);
        } else {
            lastClickSeconds = currentSeconds;
            onSingleClick(view);
        }
    }

    public abstract void onDoubleClick(View view);
    public abstract void onSingleClick(View view);
}
