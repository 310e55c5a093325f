/*
 * Touch feedback for the image buttons of the action row. Pressing swaps in the pressed image and
 * a shared pressed background. Releasing or cancelling restores the normal image and this button's
 * own background, and a background of 0 leaves the button with none. Clicks themselves are left to
 * the click handlers.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.elderix.intandroid.R;

final class ImageTouchListener extends TouchFeedbackListener {

	private final ImageView imageView;
	private final int pressedImageRes, normalImageRes, backgroundRes;
 
	public ImageTouchListener(ImageView imageView, int pressedImageRes, int normalImageRes, int backgroundRes) {
		super();
		this.imageView = imageView;
		this.pressedImageRes = pressedImageRes;
		this.normalImageRes = normalImageRes;
		this.backgroundRes = backgroundRes;
	}

	@Override
	protected final void onRelease(View v) {
		((Button) v).setBackgroundResource(backgroundRes);
		imageView.setImageResource(normalImageRes);
	}

	@Override
	protected final void onPress(View v) {
		((Button) v).setBackgroundResource(R.drawable.dialer_call_button_bg_pressed);
		this.imageView.setImageResource(this.pressedImageRes);
	}
	
}
