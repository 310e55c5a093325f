/*
 * Base for dialer button touch handlers that finds the button's digit label once, so the press and
 * release handlers can recolor it.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.elderix.intandroid.R;

abstract class DialerButtonHolder extends TouchFeedbackListener {

    protected final TextView digitView;

    protected DialerButtonHolder(View itemView) {
        digitView = (TextView) itemView.findViewById(R.id.dialer_button_digit);
    }
}
