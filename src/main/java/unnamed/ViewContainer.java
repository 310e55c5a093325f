/*
 * A mutable box holding one view reference that holders can replace.
 */
package unnamed;

import android.view.View;

public final class ViewContainer {
	public View view;
}
