/*
 * Accessors a tab's view exposes: its icon image, content view, title and context.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public interface TabView {
	abstract ImageView getImageView();
	abstract View getContentView();
	abstract String getTitle();
	abstract Context getContext();
}
