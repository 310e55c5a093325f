/*
 * ImageButton that draws its image centered and paints an optional text label over it near the
 * bottom edge. The three-argument constructor reads the label, text size, color, bottom padding
 * and an optional shadow from the mediaButton styleable. draw paints the label after the normal
 * button drawing, and setText replaces the label from a string resource and redraws.
 */
package com.elderix.intandroid.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

import unnamed.AppFont;
import com.elderix.intandroid.R;

public class MediaButton extends ImageButton {

    private String text;
    private final Paint textPaint;
    private float bottomPadding;

    public MediaButton(Context context) {
        this(context, null);
    }

    public MediaButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setScaleType(ImageView.ScaleType.CENTER);

        textPaint = new Paint();
        // The app font is skipped in the layout editor, where the Paint keeps its default
        // typeface.
        if (!isInEditMode()) {
            textPaint.setTypeface(AppFont.bold.getTypeface(context));
        }
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
        if (attrs != null) {
            // Attributes are read by position in R.styleable.mediaButton: 0 is text size, 1 color,
            // 2 text, 3 to 5 shadow color and offsets, 6 shadow radius, and 7 bottom padding.
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.mediaButton, defStyle, 0);
            text = a.getString(2);
            textPaint.setTextSize(a.getDimension(0, 0));
            bottomPadding = a.getDimension(7, 0);
            textPaint.setColor(a.getColor(1, 0xffff0000));
            final float shadowRadius = a.getFloat(6, 0);
            // The shadow is applied only for a positive radius, so a missing radius attribute
            // means no shadow.
            if (shadowRadius > 0f) {
                textPaint.setShadowLayer(shadowRadius,
                        a.getFloat(4, 0),
                        a.getFloat(5, 0),
                        a.getColor(3, 0)
                );
            }
            a.recycle();
        }
    }

    public final void setText(int resId) {
        text = getContext().getResources().getString(resId);
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (text != null) {
            final int h = getMeasuredHeight();
            final int w = getMeasuredWidth();

            // The label is centered horizontally at half the width, and its baseline sits
            // bottomPadding plus the font descent above the bottom edge; for example, height 100,
            // padding 8 and descent 5 put the baseline at y=87.
            canvas.drawText(text, w >> 1, h - bottomPadding - textPaint.descent(), textPaint);
        }
    }
}
