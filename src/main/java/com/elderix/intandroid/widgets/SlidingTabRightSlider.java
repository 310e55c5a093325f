/*
 * SlidingTab variant in which only the right handle is usable. It swaps in the voicemail
 * drawables, makes the right tab report 2 to the listener, hides the left tab's views and marks
 * the left tab as selected.
 */
package com.elderix.intandroid.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.elderix.intandroid.R;

public class SlidingTabRightSlider extends SlidingTab {

    public SlidingTabRightSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.rightTab.setResources(R.drawable.ic_jog_dial_voicemail,
                R.drawable.jog_tab_target_voicemail,
                R.drawable.jog_tab_bar_right_voicemail,
                R.drawable.jog_tab_right_voicemail
        );
        // onSelected receives 2 instead of the default 1 when this tab fires.
        this.rightTab.position = 2;
        // Marking the tab as selected keeps its indicator from being shown on ACTION_DOWN.
        this.leftTab.selected = true;
        this.leftTab.labelView.setVisibility(GONE);
        this.leftTab.iconView.setVisibility(GONE);
        this.leftTab.indicatorView.setVisibility(GONE);
    }
}
