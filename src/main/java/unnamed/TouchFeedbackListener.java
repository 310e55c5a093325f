/*
 * Turns raw touches into press (down) and release (up or cancel) callbacks for subclasses;
 * returning false leaves the event to the view, so clicks and long presses still fire.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

abstract class TouchFeedbackListener implements View.OnTouchListener {
	
	protected TouchFeedbackListener() {
		
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) onPress(v);
		else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			onRelease(v);
		}
		return false;
	}

	protected abstract void onRelease(View v);
	
	protected abstract void onPress(View v);
}
