/*
 * Touch feedback for a dialer button: pressing sets the pressed drawable as background and turns
 * the digit white. Releasing clears the background to transparent and restores the digit to the
 * dialer's blue.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;

import com.elderix.intandroid.R;

final class DialerButtonPressedState extends DialerButtonHolder {

    public DialerButtonPressedState(View itemView) {
        super(itemView);
    }

    @Override
    public void onRelease(View view) {
        view.setBackgroundColor(Color.TRANSPARENT);
        digitView.setTextColor(DialerFragment.blueColor);
    }

    @Override
    public void onPress(View view) {
        view.setBackgroundResource(R.drawable.dialer_button_pressed_r);
        digitView.setTextColor(Color.WHITE);
    }
}
