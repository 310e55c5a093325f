/*
 * Fills the hidden ad container inflated by NativeAdView, either from the ad's own text, logo and
 * colour or from a Flurry native ad's assets, and reports events through the AdClient service.
 * markShown does the binding and reports an "impr" event on every call; reload simply repeats it.
 * Clicks go through this view's own listener unless the ad has a Facebook native ad, in which case
 * the container is registered with that ad instead. startVisibleTimer reports "show" on each call
 * and "impr2" with the impression tracking URLs once per view, then shrinks a wrapped title after
 * a short delay.
 */
package com.elderix.intandroid.ad.ntv;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.flurry.android.ads.FlurryAdNative;
import com.elderix.intandroid.R;

import unnamed.AdClient;
import unnamed.AdUnit;
import unnamed.LogoLoadTask;
import unnamed.ServiceBridge;
import unnamed.StringUtils;
import unnamed.UiThreads;
import unnamed.UrlPrefetchTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NonHtmlNativeAdView extends NativeAdView
{
    private static final Logger log = LoggerFactory.getLogger(NonHtmlNativeAdView.class);

    // the second impression is reported only once
    private boolean clickSent = false;
    /**
     * Set from the ad's logoUrl for non-Flurry ads during markShown; it stays null before then and
     * for Flurry ads, and is read through getLandingUrl.
     */
    private String  landingUrl = null;
    /**
     * Used as the context when building the Facebook AdChoicesView.
     */
    private final Activity activity;

    public NonHtmlNativeAdView(Activity activity, AdUnit ad)
    {
        super(activity, ad);
        this.activity = activity;
    }

    /**
     * Picks the container id that matches the layout NativeAdView inflated, Flurry or not.
     */
    final ViewGroup getContainer() {
        return (LinearLayout)findViewById((adData.flurryAd == null ? R.id.native_ad_container : R.id.native_ad_flurry));
    }

    @Override
    public final void markShown()
    {
        // The superclass call counts the impression only once, but everything below runs on every
        // call, so each reload re-binds the views and reports another impression.
        super.markShown();

        final LinearLayout adContainer = (LinearLayout) getContainer();
        final TextView titleText = (TextView) adContainer.findViewById(R.id.ad_main);
        final TextView subtitleText = (TextView) adContainer.findViewById(R.id.ad_subtext);
        final TextView topLeftText = (TextView) adContainer.findViewById(R.id.ad_corner_text);
        final TextView bottomRightText = (TextView) adContainer.findViewById(R.id.ad_corner_action);
        final ImageView logoImageView = (ImageView)adContainer.findViewById(R.id.ad_icon);
        final ImageView hqLogoImageView = (ImageView)adContainer.findViewById(R.id.ad_sponsored);
        final FrameLayout adChoicesContainer = (FrameLayout)adContainer.findViewById(R.id.adchoice_container);

        topLeftText.setText(adData.cornerText);

        // set background
        adContainer.setBackgroundColor(adData.bgColor);
        // Becomes visible here, after staying hidden since construction.
        adContainer.setVisibility(View.VISIBLE);

        if(adData.flurryAd == null) {
            landingUrl = adData.logoUrl;

            titleText.setText(adData.titleText);
            subtitleText.setText(adData.subtitleText);

            // Without a call-to-action, the corner action text is removed from the layout rather
            // than left blank.
            if(StringUtils.isEmpty(adData.callToAction)) {
                bottomRightText.setVisibility(View.GONE);
            } else {
                bottomRightText.setText(adData.callToAction);
            }

            if (adData.logoUrl != null) {
                // Logo URLs containing tktn-logo use a bundled drawable instead of a network load;
                // a null logo URL leaves the image untouched.
                if(adData.logoUrl.contains("tktn-logo")) {
                    logoImageView.setImageResource(R.drawable.tktn_native_logo_square);
                } else {
                    new LogoLoadTask(this, logoImageView, adData.logoUrl).execute();
                }
            }

            //
            // when using fb ads we defer click handlers
            //
            if(adData.fbNativeAd == null) {
                // Set on every markShown call, replacing the previous listener.
                adContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        ServiceBridge bridge = ServiceBridge.INSTANCE;
                        // Click order: report to the ad server, fire the click-tracking URLs, then
                        // pass actionUrl to b().
                        bridge.getService(AdClient.class).reportAd(adData, "click", NonHtmlNativeAdView.getDefaultParams());
                        new UrlPrefetchTask((byte) 0).execute(adData.clickTrackUrls);

                        b(adData.actionUrl);
                    }
                });
            }
        } else {
            FlurryAdNative ad = adData.flurryAd;
            if(ad.getAsset("headline") != null)
                ad.getAsset("headline").loadAssetIntoView(titleText);
            if(ad.getAsset("source") != null)
                ad.getAsset("source").loadAssetIntoView(subtitleText);

            // For the icon, the standard secondary image wins over the HQ one; the branding slot
            // below prefers the HQ logo.
            if(ad.getAsset("secImage") != null) {
                ad.getAsset("secImage").loadAssetIntoView(logoImageView);
            } else if(ad.getAsset("secHqImage") != null) {
                ad.getAsset("secHqImage").loadAssetIntoView(logoImageView);
            }

            // Only this view is null-checked, so a layout without the sponsored image is
            // tolerated.
            if(hqLogoImageView != null) {
                if(ad.getAsset("secHqBrandingLogo") != null)
                    ad.getAsset("secHqBrandingLogo").loadAssetIntoView(hqLogoImageView);
                else if(ad.getAsset("secBrandingLogo") != null)
                    ad.getAsset("secBrandingLogo").loadAssetIntoView(hqLogoImageView);
            }

            // Without a callToAction asset, ads with an app category or rating read Install Now
            // and all others read Read More.
            if(ad.getAsset("callToAction") != null) {
                ad.getAsset("callToAction").loadAssetIntoView(bottomRightText);
            } else if(ad.getAsset("appCategory")!=null || ad.getAsset("appRating")!=null) {
                bottomRightText.setText("Install Now");
            } else {
                bottomRightText.setText("Read More");
            }
        }

        ServiceBridge bridge = ServiceBridge.INSTANCE;
        // Sent with null params on every markShown call, including reloads.
        bridge.getService(AdClient.class).reportAd(adData, "impr", null);

        if(adData.fbNativeAd != null) {
            adData.fbNativeAd.registerViewForInteraction(adContainer);
            // The AdChoicesView is stored on the AdUnit, so it is created and added once per ad
            // even if markShown repeats or another view reuses the same AdUnit.
            if(adData.adChoicesView == null) {
                adData.adChoicesView = new AdChoicesView(activity, adData.fbNativeAd, true);
                adChoicesContainer.addView(adData.adChoicesView, 0);
            }
        }

        //
        // Tie when a native ad is viewed
        //
        if(adData.flurryAd != null) {
            // Set again on each call, so Flurry tracks the current container.
            adData.flurryAd.setTrackingView(adContainer);
        }
   }

    @Override
    public final void reload()
    {
        // Rebinds everything rather than using the superclass's HTML resend, so a reload also
        // re-reports the impression.
        markShown();
    }

    @Override
    public void startVisibleTimer()
    {
        super.startVisibleTimer();

        final ServiceBridge bridge = ServiceBridge.INSTANCE;
        final AdClient adClient = bridge.getService(AdClient.class);

        // Reported on each call, even when the superclass ignores the start because the timer is
        // already running.
        adClient.reportAd(adData, "show", null);

        // impr2 and the impression tracking URLs go out only on the first start for this view.
        if(!clickSent) {
            clickSent = true;
            adClient.reportAd(adData, "impr2", null);
            new UrlPrefetchTask((byte) 0).execute(adData.impressionTrackUrls);
        }

        // adjust text size to fit in minimum size
        // needs to be done delayed, so text line count has a change to be resolved
        UiThreads.instance.postToUiDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // now check how many lines we got
                final LinearLayout adContainer = (LinearLayout) getContainer();
                final TextView titleText = (TextView) adContainer.findViewById(R.id.ad_main);
                // The 100 ms delay lets layout settle the line count. A wrapped title is resized
                // to 85% of flurry_title_size converted to dp, e.g. 36 px at density 2.0 gives
                // 30.6 px, then 15, applied through setTextSize as 15 sp.
                if(titleText.getLineCount() > 1) {
                    double titleSize = (int) getResources().getDimension(R.dimen.flurry_title_size) * 0.85;
                    int titleSizeInDP = (int) (titleSize / getResources().getDisplayMetrics().density);
                    titleText.setTextSize(titleSizeInDP);
                }
            }
        }, 100);
    }

    @Override
    public void pauseVisibleTimer()
    {
        super.pauseVisibleTimer();
    }

    /**
     * Reports a click with null params only; unlike the container listener, it fires no tracking
     * URLs and opens nothing.
     */
    public final void reportClick()
    {
        ServiceBridge bridge = ServiceBridge.INSTANCE;
        AdClient adClient = bridge.getService(AdClient.class);
        adClient.reportAd(adData, "click", null);
    }

    /**
     * Static accessor for landingUrl, which holds the logo URL set in markShown.
     */
    public static String getLandingUrl(NonHtmlNativeAdView view)
    {
        return view.landingUrl;
    }

    public static Logger getLog()
    {
        return log;
    }
}
