/*
 * LinearLayout that can be checked and exposes that flag as the standard state_checked drawable
 * state, so its selectors can draw the checked look. setChecked and toggle change the flag and
 * refresh the drawable state, and setIcon sets the image of the child with the quickaction_icon
 * id.
 */
package com.elderix.intandroid.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elderix.intandroid.R;

public class QuickActionItem extends LinearLayout implements Checkable {

    private static final int[] checkedState = {
            android.R.attr.state_checked,
    };

    private boolean checked;

    public QuickActionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so that mergeDrawableStates has room to add state_checked to
        // the array.
        extraSpace += 1;
        final int[] drawableState = super.onCreateDrawableState(extraSpace);
        if (isChecked()) {
            mergeDrawableStates(drawableState, checkedState);
        }
        return drawableState;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the same value again skips the drawable-state refresh.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    /**
     * A child with id quickaction_icon has to exist in this layout.
     */
    public final void setIcon(Drawable drawable) {
        ( (ImageView) findViewById(R.id.quickaction_icon) ).setImageDrawable(drawable);
    }
}
