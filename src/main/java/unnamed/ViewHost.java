/*
 * Declares a wrapper over a view of type V that exposes visibility control, show and hide, and
 * size.
 */
package unnamed;

import android.view.View;

public interface ViewHost <V extends View> {
	public void setVisibility(int visibility);

	public boolean isVisible();

	public void show();

	public void hide();

	public int getHeight();

	public int getWidth();
}
