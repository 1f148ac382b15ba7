package org.daldanex.ncd.common.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The page view of the PDF reader (pdfreader layout): an ImageView whose touches PdfReaderFragment
 * takes through its own listener (page flings, a tap toggles the audio).
 */
public class TouchImageView extends AppCompatImageView {

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
