/*
 * A click listener that tints the constructor's view orange, restores its old background after 300
 * ms on the UI thread, and runs the wrapped action at once.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;

public final class HighlightClickListener implements View.OnClickListener {
    final View view;
    private Runnable runnable;

    public HighlightClickListener(View view1, Runnable runnable1) {
        view = view1;
        runnable = runnable1;
    }

    @Override
    public final void onClick(View view1) {
        // The tint goes on the stored view, not the clicked one, and the saved background lets the
        // delayed task put it back.
        final Drawable drawable = view.getBackground();
        view.setBackgroundResource(android.R.color.holo_orange_light);
        UiThreads uithreads = UiThreads.instance;
        UiThreads.postToUiDelayed(new Runnable() {
            @Override
            public final void run() {
                view.setBackgroundDrawable(drawable);
            }
        }, 300L);
        runnable.run();
    }
}
