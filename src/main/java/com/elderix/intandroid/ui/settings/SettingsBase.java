/*
 * Base screen for the settings lists. On large layouts it turns the activity into a dimmed popup
 * with a close button, and a touch outside the window returns to the tabs main screen. It installs
 * a custom action bar view whose title view setTitle fills, so subclasses call setTitle after
 * super.onCreate. Orientation is locked as the last step of onCreate.
 */
package com.elderix.intandroid.ui.settings;

import android.app.ActionBar;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.amzlogin.AmazonLoginBaseActivity;
import com.elderix.intandroid.base.activity.ElderixListActivity;

import unnamed.ActivityThemer;
import unnamed.AppFont;
import unnamed.AppSettings;

public abstract class SettingsBase extends ElderixListActivity {

    private ActionBar actionBar = null;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Small layouts keep the normal touch handling.
        if (!AppSettings.isLargeLayout())
            return super.onTouchEvent(event);

        int screenWidth = getWindow().getDecorView().getWidth();
        int screenHeight = getWindow().getDecorView().getHeight();

        int x = (int) event.getX();
        int y = (int) event.getY();

        // Event coordinates are relative to the window, so a point strictly inside 0 to width and
        // 0 to height lies in the popup. A point on or beyond any edge counts as outside: it
        // returns to the tabs screen and consumes the event.
        if (x > 0 && y > 0 && x < screenWidth && y < screenHeight)
            return super.onTouchEvent(event);

        ElderixApplication.startTabsMain(this);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView below. It returns false when the
        // feature cannot be added, and then the popup sizing is skipped.
        if (AppSettings.isLargeLayout() && requestWindowFeature(Window.FEATURE_ACTION_BAR)) {
            TypedValue aa = new TypedValue();
            // This 70 px fallback applies when the theme gives no usable actionBarSize. For
            // example, 56dp at density 2 resolves to 112 px and replaces it.
            int actionBarHeight = 70;
            if (getTheme() != null && getTheme().resolveAttribute(android.R.attr.actionBarSize, aa, true)) {
                int resolvedHeight = TypedValue.complexToDimensionPixelSize(aa.data, getResources().getDisplayMetrics());
                if (resolvedHeight > 0)
                    actionBarHeight = resolvedHeight;
            }

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = getWindow().getAttributes();
            // The window height is the action bar plus the popup content height, so the bar does
            // not take space from the content.
            params.height = actionBarHeight + (int) getResources().getDimension(R.dimen.generic_popup_height);
            params.width = (int) getResources().getDimension(R.dimen.generic_popup_width);

            params.alpha = 1.0f;
            // Dims whatever lies behind the popup to half brightness.
            params.dimAmount = 0.5f;
            getWindow().setAttributes(params);
        }

        setContentView(R.layout.settings_container);

        actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.amz_login_title);
        }

        final Runnable closer = new Runnable() {
            @Override
            public void run() {
                ElderixApplication.startTabsMain(SettingsBase.this);
            }
        };

        Button closeBtn = (Button)findViewById(R.id.close);
        // The close button comes from the layout, but it is shown and wired only on large layouts.
        if (closeBtn != null && AppSettings.isLargeLayout()) {
            closeBtn.setTypeface(AppFont.ubuntuRegular.getTypeface(this));
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (closer != null)
                        closer.run();
                }
            });
            AmazonLoginBaseActivity.setButtonText(closeBtn, null);
            closeBtn.setVisibility(View.VISIBLE);
        }

        ActivityThemer.lockOrientation(this);
    }

    @Override
    public void setTitle(CharSequence title) {

        // Activity.setTitle(int) forwards to this method through getText, so subclasses that pass
        // a string resource also end up here.
        actionBar = getActionBar();
        if (actionBar != null) {
            // getCustomView returns the amz_login_title view installed in onCreate, which must
            // contain a TextView with id title.
            TextView titleView = (TextView) actionBar.getCustomView().findViewById(R.id.title);
            titleView.setTypeface(AppFont.ubuntuMedium.getTypeface(this));
            titleView.setText(title);
        }
    }
}
