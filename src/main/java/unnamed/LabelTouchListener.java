/*
 * Press feedback for the center digit keys: the button gets a pressed background and its digit
 * turns white, then on release it returns to transparent and the shared blue color.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;

import com.elderix.intandroid.R;

final class LabelTouchListener extends DialerButtonHolder {

	public LabelTouchListener(View labels) {
		super(labels);
	}

	@Override
	public final void onRelease(View v) {
		v.setBackgroundColor(Color.TRANSPARENT);
		this.digitView.setTextColor(DialerFragment.blueColor);
	}

	@Override
	public final void onPress(View v) {
		v.setBackgroundResource(R.drawable.dialer_button_pressed_r);
		this.digitView.setTextColor(Color.WHITE);
	}

}
