/*
 * Single-method callback handed the result intent of an activity the patient landing started.
 */
package app.util2;

import android.content.Intent;

/** Receives the result intent of an activity the patient landing started. */
public interface IntentListener {
    void handleIntent(Intent intent);
}
