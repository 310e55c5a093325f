/*
 * A clickable text span that forwards its click to the given view listener, which must not be null
 * when the span is clicked.
 */
package unnamed;

import android.text.style.ClickableSpan;
import android.view.View;

final class ClickSpan extends ClickableSpan {
    private View.OnClickListener listener = null;

    public ClickSpan(View.OnClickListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public final void onClick(View widget) {
        listener.onClick(widget);
    }
}
