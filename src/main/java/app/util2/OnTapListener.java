/*
 * Marker type for click listeners; it adds no methods to View.OnClickListener.
 */
package app.util2;

import android.view.View;

public interface OnTapListener extends View.OnClickListener {
}
