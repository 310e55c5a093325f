/*
 * Compound view that inflates the dialpad layout and turns taps on its twelve key buttons into
 * calls on a single DimensionListener. A static table maps each button id to a pair of numbers.
 * The constructor registers every id in that table as a click target, and onClick looks up the
 * tapped id and passes both numbers to the listener set through setListener.
 */
package com.elderix.intandroid.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.elderix.intandroid.R;

import java.util.HashMap;
import java.util.Map;

import unnamed.DimensionListener;

public class Dialpad extends LinearLayout implements View.OnClickListener {

    private DimensionListener listener;
    /**
     * Each value is {first, second}; onClick passes them in swapped order, second then first.
     */
    private static final Map<Integer, int[]> buttonKeyMap = new HashMap() {{
        put(R.id.button0, new int[]{0, 7});
        put(R.id.button1, new int[]{1, 8});
        put(R.id.button2, new int[]{2, 9});
        put(R.id.button3, new int[]{3, 10});
        put(R.id.button4, new int[]{4, 11});
        put(R.id.button5, new int[]{5, 12});
        put(R.id.button6, new int[]{6, 13});
        put(R.id.button7, new int[]{7, 14});
        put(R.id.button8, new int[]{8, 15});
        put(R.id.button9, new int[]{9, 16});
        put(R.id.buttonpound, new int[]{11, 18});
        put(R.id.buttonstar, new int[]{10, 17});
    }};

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.dialpad, this, true);

        // Every id in the table has to be present in R.layout.dialpad, because the result of
        // findViewById is used without a null check.
        for (Integer id : buttonKeyMap.keySet()) {
            ( (ImageButton) findViewById(id) ).setOnClickListener(this);
        }
    }

    public final void setListener(DimensionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {

        final int id = v.getId();

        // Clicks that arrive before a listener is set, or that come from views not in the table,
        // are ignored.
        if (listener != null && buttonKeyMap.containsKey(id)) {
            final int[] dtmf = buttonKeyMap.get(id);
            // For example, button5 maps to {5, 12}, so the listener gets onDimensionsChanged(12,
            // 5).
            listener.onDimensionsChanged(dtmf[1], dtmf[0]);
        }
    }
}
