/*
 * Lets a list ask its adapter to classify and style pinned headers.
 */
package unnamed;

import android.view.View;

public interface PinnedHeaderAdapter {
    void configurePinnedHeader(View headerView, int position, int alpha);

    int getHeaderViewType(int position);
}
