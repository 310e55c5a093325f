/*
 * A base activity for the login screens. It puts a custom title bar in the action bar and offers
 * shared helpers for a blocking progress dialog, a close button, and error and support messages.
 * Subclasses supply the title through getTitleText and the views by id in their layouts; the close
 * button, error and support helpers check for missing views. The progress dialog is a fragment
 * kept under the tag p_tag and tracked in progressFragment, and showProgress and dismissProgress
 * keep the two in step. Errors go to an inline text view, with a toast as well when that view is
 * missing, there is no action bar, or the text sits above the bar.
 */
package com.elderix.intandroid.amzlogin;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginRegForm;
import com.elderix.intandroid.base.activity.ElderixActivity;

import unnamed.AppFlags;
import unnamed.AppFont;
import unnamed.AppSettings;
import unnamed.ProgressFragment;
import unnamed.ServerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmazonLoginBaseActivity extends ElderixActivity
{
    private static final Logger log = LoggerFactory.getLogger(AmazonLoginRegForm.class);

    /**
     * Non-null only while this activity instance has shown a dialog that has not been dismissed
     * through dismissProgress.
     */
    private ProgressFragment progressFragment = null;
    private ActionBar actionBar = null;
    /**
     * Looked up in onStart; either may stay null if the subclass layout lacks the id.
     */
    private TextView errorText;
    private TextView supportText;

    /**
     * Cross glyph shared by all activities, built once on first use and then reused.
     */
    private static CharSequence            crossMark              = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBar = getActionBar();
        if(actionBar != null) {
            // Shows only the custom view, hiding the default title and icon.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.amz_login_title);
            View actionBarView = actionBar.getCustomView();
            TextView titleText = (TextView) actionBarView.findViewById(R.id.title);
            titleText.setTypeface(AppFont.ubuntuMedium.getTypeface(this));
            // The base method returns null, leaving the title empty unless a subclass overrides
            // getTitleText.
            String title = getTitleText();
            titleText.setText(title);
        }
    }

    protected String getTitleText() {
        return null;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a progress dialog that is still showing as the activity goes away.
        dismissProgress();
    }

    @Override
    protected boolean isLockOnBackground() {
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Looked up in onStart, which runs after the whole onCreate chain, so a layout set in a
        // subclass's onCreate is already in place.
        errorText = (TextView)findViewById(R.id.error_text);
        supportText = (TextView)findViewById(R.id.support_text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.bgimage);
    }


    public final void dismissProgress()
    {
        FragmentManager fragmentManager = getFragmentManager();
        Fragment pf = fragmentManager.findFragmentByTag("p_tag");
        // Dismisses only when this activity created the dialog and it is still registered under
        // p_tag; allowing state loss avoids an exception after the state has been saved. The
        // reference is cleared either way, so the next showProgress builds a fresh dialog.
        if (progressFragment != null && pf != null) progressFragment.dismissAllowingStateLoss();
        progressFragment = null;
    }

    protected final void hideCloseButton() {
        final Button closeButton = (Button)findViewById(R.id.close);
        if(closeButton != null) {
            closeButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null text shows the cross mark and a null action makes clicks do nothing; nothing happens
     * if the layout has no close button.
     */
    protected final void showCloseButton(final CharSequence text, final Runnable onClosePressedAction)
    {
        final Button closeButton = (Button)findViewById(R.id.close);
        if(closeButton != null) {
            closeButton.setTypeface(AppFont.ubuntuRegular.getTypeface(this));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onClosePressedAction != null) {
                        onClosePressedAction.run();
                    }
                }
            });

            setButtonText(closeButton, text);
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    public static void setButtonText(Button closeButton, CharSequence text) {
        if(text != null) {
            closeButton.setText(text);
        } else {
            if(crossMark == null) {
                // The flag is read only on the first null-text call; later changes don't affect
                // the cached glyph.
                if(AppFlags.useMathCross) {
                    crossMark = Html.fromHtml("&#x2A2F;");
                } else {
                    crossMark = Html.fromHtml("&#x274C;");
                }
            }
            closeButton.setText(crossMark);
        }
    }

    public static void resetButtonText(Button closeButton) {
        setButtonText(closeButton, null);
    }


    /**
     * Does nothing while this activity already tracks a dialog. Otherwise it removes any leftover
     * fragment with the same tag in the same transaction, then shows a non-cancelable dialog on
     * the back stack.
     */
    public final void showProgress() {
        if(progressFragment == null) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction pft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag("p_tag");
            if (prev != null) {
                pft.remove(prev);
            }
            pft.addToBackStack(null);
            progressFragment = new ProgressFragment();
            progressFragment.setCancelable(false);
            if (progressFragment != null) {
                progressFragment.show(pft, "p_tag");
            }
        }
    }

    public final void showSupportText() {
        if(supportText != null) {
            supportText.setMovementMethod(LinkMovementMethod.getInstance());
            String fmt = getResources().getString(R.string.sip_support_prompt_format);
            // The format string's {SUPPORT_LINK} placeholder takes the server's support URL, and
            // LinkMovementMethod makes the resulting HTML links tappable.
            fmt = fmt.replace("{SUPPORT_LINK}", ServerConfig.INSTANCE.getSipSupportURL());
            supportText.setText(Html.fromHtml(fmt));
            supportText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null message hides the error text with no toast or support text; a non-null one also
     * reveals the support text.
     */
    public final void showError(String message) {
        if(message != null) {
            showSupportText();
        }

        if(errorText == null) {
            if(message != null) {
                ElderixApplication.showToast(message, Toast.LENGTH_SHORT);
            }
        } else {
            if(message == null) {
                errorText.setVisibility(View.GONE);
            }
            else {
                errorText.setText(message);
                errorText.setVisibility(View.VISIBLE);
                if(actionBar == null) {
                    ElderixApplication.showToast(message, Toast.LENGTH_SHORT);
                } else {
                    // show as toast also when the error text lies above the action bar
                    int[] errorRect = new int[]{0,0};
                    errorText.getLocationOnScreen(errorRect);
                    int[] toolbarRect = new int[]{0,0};
                    actionBar.getCustomView().getLocationOnScreen(toolbarRect);
                    // Screen y grows downward, so an error at y 40 with the bar at y 80 also gets
                    // a toast, while one at y 200 shows only inline.
                    if(errorRect[1] < toolbarRect[1]) {
                        ElderixApplication.showToast(message, Toast.LENGTH_SHORT);
                    }
                }
            }
        }
    }
}
