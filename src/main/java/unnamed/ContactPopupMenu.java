package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.elderix.intandroid.R;
import com.elderix.intandroid.widgets.QuickActionItem;

/**
 * Quick-action popup: a row of action icons shown beside a contact's avatar. prepare() empties it
 * before each use.
 */
public final class ContactPopupMenu {

    private final Context context;
    private final View anchor;
    private final LinearLayout track;
    private final PopupWindow window;
    private Rect anchorRect;

    public ContactPopupMenu(Context context, View anchor) {
        this.context = context;
        this.anchor = anchor;
        track = new LinearLayout(context);
        track.setOrientation(LinearLayout.HORIZONTAL);
        window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // With a background, a touch outside the popup or the back key dismisses it.
        window.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.list_background)));
        window.setOutsideTouchable(true);
    }

    /**
     * The anchor's bounds in window coordinates; the popup opens at its top right corner.
     */
    public final void setAnchorRect(Rect anchorRect) {
        this.anchorRect = anchorRect;
    }

    public final void prepare() {
        track.removeAllViews();
    }

    public final void addItem(Drawable icon, View.OnClickListener listener) {
        final QuickActionItem item = (QuickActionItem) LayoutInflater.from(context).inflate(R.layout.quickaction_item, track, false);
        item.setIcon(icon);
        item.setOnClickListener(listener);
        track.addView(item);
    }

    public final void show() {
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, anchorRect.right, anchorRect.top);
    }

    public final void dismiss() {
        window.dismiss();
    }
}
