/*
 * Hosts the voicemail fragment (Flags) in a popup container as a LockerActivity. On small layouts
 * it locks the screen to portrait; on large ones it closes on an outside touch and resizes the
 * fragment area when the configuration changes. It may insert a hidden spacer of status-bar height
 * above the content. A lock-state change shows that spacer when it exists, or otherwise passes the
 * lock state to the fragment. The fragment's shouldLockScreen decides whether proximity locking
 * applies, and a lock request finishes the activity.
 */
package com.elderix.intandroid.ui.voicemail;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.call2.LockerActivity;
import com.elderix.intandroid.widgets.ScreenLocker;

import unnamed.AppSettings;
import unnamed.DialogBuilders;
import unnamed.Flags;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoicemailActivity extends LockerActivity {
    private static final Logger LOG = LoggerFactory.getLogger(VoicemailActivity.class);
    private Flags voicemailFragment;
    private View placeholderView;

    public VoicemailActivity() {
        super(true);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!AppSettings.isLargeLayout())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setFinishOnTouchOutside(true);

        setContentView(R.layout.generic_popup_container);

        // The spacer is added only when the content's parent is a vertical LinearLayout. It goes
        // in at index 0 so it sits above the content, has a weight of 0 and starts GONE.
        final View content = findViewById(android.R.id.content);
        final ViewParent contentParent = content.getParent();
        View placeholderView = null;
        if ((contentParent != null) && (contentParent instanceof LinearLayout)) {
            final LinearLayout contentParentLinearLayout = (LinearLayout) contentParent;
            if (contentParentLinearLayout.getOrientation() == LinearLayout.VERTICAL) {
                final View view = new View(this);
                final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DialogBuilders.getStatusBarHeight(getResources()), 0.0f);
                view.setLayoutParams(lp);
                view.setVisibility(View.GONE);
                contentParentLinearLayout.addView(view, 0);
                placeholderView = view;
            }
        }
        // The field stays null when no spacer was added, and onLockStateChanged then uses the
        // fragment path instead.
        this.placeholderView = placeholderView;

        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up by its container id.
        if (savedInstanceState != null)
            voicemailFragment = (Flags) getFragmentManager().findFragmentById(R.id.fragment_placeholder);
        if (voicemailFragment == null) {
            voicemailFragment = Flags.newInstance();
            // The fragment is added only when none was restored with the activity.
            getFragmentManager().beginTransaction().add(R.id.fragment_placeholder, voicemailFragment).commit();
        }
    }

    @Override
    protected void onDestroy() {
        voicemailFragment = null;
        // The spacer was added to a view outside the inflated layout, so it is removed from that
        // parent by hand here.
        if (placeholderView != null) {
            final ViewGroup parent = (ViewGroup) placeholderView.getParent();
            if (parent != null)
                parent.removeView(placeholderView);
            placeholderView = null;
        }
        super.onDestroy();
    }

    @Override
    protected final ScreenLocker findScreenLocker() {
        // Builds a new locker on each call and adds it last to the content frame, filling it and
        // centred, so it draws above the fragment.
        final ScreenLocker locker = new ScreenLocker(this);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);
        final ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        root.addView(locker, params);
        return locker;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only large layouts are resized; the popup width and height are read again, since the
        // resources can differ in the new configuration.
        if (AppSettings.isLargeLayout()) {
            final View fragmentPlaceHolder = findViewById(R.id.fragment_placeholder);
            final ViewGroup.LayoutParams params = fragmentPlaceHolder.getLayoutParams();
            params.width = getResources().getDimensionPixelSize(R.dimen.generic_popup_width);
            params.height = getResources().getDimensionPixelSize(R.dimen.generic_popup_height);
            fragmentPlaceHolder.setLayoutParams(params);
        }
    }

    @Override
    public final void initViews() {
        finish();
    }

    @Override
    protected final void onLockStateChanged(final boolean locked) {
        if (placeholderView != null) {
            placeholderView.setVisibility(locked ? View.VISIBLE : View.GONE);
        } else if (voicemailFragment != null)
            voicemailFragment.setLocked(locked);
    }

    @Override
    protected final boolean isProximityLockEnabled() {
        // False until the fragment exists and after onDestroy clears it.
        return (voicemailFragment != null) && voicemailFragment.shouldLockScreen();
    }

    public final void refreshPlayer() {
        // screenLocker is the locker field inherited from LockerActivity.
        screenLocker.unlock();
    }

    public final void releaseScreen() {
        applySoftwareLock();
    }

    @Override
    protected final void onLockRequested() {
        // A lock request closes the voicemail screen rather than locking it in place.
        finish();
    }
}
