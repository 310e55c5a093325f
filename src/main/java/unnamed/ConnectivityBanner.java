/*
 * Drives the status strip with id alertStatusBar on an ElderixFragmentActivity and shows account
 * dialogs. updateStatusBar checks conditions in a fixed order and leaves at most one message on
 * the strip: hidden when there is no XmppService or isNewTktnAccount is false, a red no-network
 * notice when the service's universe is inactive, a blue Connecting strip with throttled retry
 * when XMPP is offline, and otherwise a yellow credit-expiration or temporary-account warning, or
 * nothing. Each shown state installs its own click listener. The two dialog methods open a dialog
 * only when their UserSettings condition holds and report that through their return value.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.base.activity.ElderixFragmentActivity;
import com.elderix.intandroid.bwiap.BWIAPDialog;
import com.elderix.intandroid.amzlogin.loginscreens.InactiveUnconfirmedScreen;
import com.elderix.intandroid.service.XmppService;
import com.elderix.intandroid.ui.login.LoadingOverlay;

import java.util.Calendar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectivityBanner {
    private static final Logger logger = LoggerFactory.getLogger(ConnectivityBanner.class.getSimpleName());

    /**
     * Time of the last accepted retry click in milliseconds; static, so the two-second limit is
     * shared by every activity's banner. Starting at zero lets the first click through.
     */
    static long lastRetryTime = 0;

    public static void updateStatusBar(final ElderixFragmentActivity activity) {
        TextView creditBanner = (TextView) activity.findViewById(R.id.alertStatusBar);

        XmppService service = ElderixApplication.getXmppService();

        // Any of these three conditions hides the strip and ends the update.
        if (service == null || activity == null || !AppSettings.instance.isNewTktnAccount()) {
            if (creditBanner != null) creditBanner.setVisibility(View.GONE);
        } else {
            if (!service.isUniverseActive()) {
                // Catching Throwable keeps a failure in reading the universe name or status from
                // stopping the banner being shown.
                try {
                    logger.info("no connectivity displayed {}, type {}", service.getUniverseName(), service.getUniverseStatus(activity));
                } catch (Throwable e) {
                    logger.info("log fail", e);
                }
                creditBanner.setBackgroundColor(
                        activity.getResources().getColor(R.color.holo_redD));
                creditBanner.setText(activity.getResources().getText(R.string.no_network_connectivity));
                // Tapping the no-network notice only shows a toast; it starts no reconnect.
                creditBanner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast.makeText(activity, "Please check the network connection.", Toast.LENGTH_SHORT).show();

                    }
                });
                creditBanner.setVisibility(View.VISIBLE);
            } else if (!ElderixApplication.isXmppOnline()) {

                creditBanner.setBackgroundColor(
                        activity.getResources().getColor(R.color.elderix_blue));
                creditBanner.setText("Connecting...");

                creditBanner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clicks less than 2000 ms after the last accepted one do nothing; e.g.
                        // after an accepted click, one at 1500 ms is ignored and one at 2000 ms
                        // retries and resets the timer.
                        if ((System.currentTimeMillis() - lastRetryTime) >= 2000) {
                            lastRetryTime = System.currentTimeMillis();
                            LoadingOverlay.retryConnect();
                            Toast.makeText(activity, "Retrying connection...", Toast.LENGTH_SHORT).show();
                        }

                    }
                });

                creditBanner.setVisibility(View.VISIBLE);
            } else {
                // The strip is hidden first; the id below names the same view, so a warning branch
                // can make it visible again with new text.
                creditBanner.setVisibility(View.GONE);
                TextView creditWarningBanner = (TextView) activity.findViewById(R.id.alertStatusBar);
                InfoChangedEvent infoChangedEvent = AppSettings.instance.changeNotifier;

                // The credit warning takes priority over the temporary-account warning.
                if (UserSettings.instance.isCreditsValid()) {
                    creditWarningBanner.setText(ServerConfig.INSTANCE.getCreditsExpirationMessage());
                    creditWarningBanner.setBackgroundColor(activity.getResources().getColor(R.color.holo_yellowD));
                    String creditsExpirationPopup = ServerConfig.INSTANCE.getCreditsExpirationPopup();
                    long now = Calendar.getInstance().getTimeInMillis();
                    // whole days left until the credits expire
                    long daysLeft = (UserSettings.instance.getCreditsExpiration() - now) / 86400000L;
                    // Integer division truncates toward zero, so 3.2 days gives 3 days, 1.9 days
                    // gives one day, and anything below one, including any negative count once
                    // credits have expired, gives less than a day. The result replaces each
                    // {duration} placeholder, and the text is fixed when the banner is set up, not
                    // when it is tapped.
                    final String popupMessage = creditsExpirationPopup.replaceAll("\\{duration\\}",
                            daysLeft >= 2 ? daysLeft + " days" : daysLeft >= 1 ? "one day" : daysLeft < 1 ? "less than a day" : "");
                    creditWarningBanner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(activity);
                            builder.setMessage(popupMessage);
                            // The negative button is labelled with the buy string and opens the
                            // purchase activity; the positive OK button only dismisses.
                            builder.setNegativeButton(R.string.dialog_button_buy, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openBwiapDialog(activity);
                                }
                            });
                            builder.setPositiveButton(R.string.ok, null);
                            builder.show();
                        }
                    });
                    creditWarningBanner.setVisibility(View.VISIBLE);
                } else {
                    creditWarningBanner.setVisibility(View.GONE);
                    // Only reached when credits are not valid; tapping this warning opens
                    // InactiveUnconfirmedScreen.
                    if (UserSettings.instance.isEmailNotValidated()) {
                        creditWarningBanner.setText(ServerConfig.INSTANCE.getTemporaryAccountMessage());
                        creditWarningBanner.setBackgroundColor(activity.getResources().getColor(R.color.holo_yellowD));
                        creditWarningBanner.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.startActivity(new Intent(activity, InactiveUnconfirmedScreen.class));
                            }
                        });
                        creditWarningBanner.setVisibility(View.VISIBLE);
                    } else {
                        creditWarningBanner.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Starts BWIAPDialog as an activity through an explicit Intent.
     */
    public static void openBwiapDialog(ElderixFragmentActivity activity) {
        Intent bwiapDialogFrg = new Intent(activity, BWIAPDialog.class);
        activity.startActivity(bwiapDialogFrg);
    }

    /**
     * Returns false in every case.
     */
    public static boolean alertShown() {
        InfoChangedEvent infoChangedEvent = AppSettings.instance.changeNotifier;
        return false;
    }

    /**
     * @param activity
     * @param dueDate
     * @return true if was shown
     */
    public static boolean showTemporaryAccountDialog(final Activity activity,
                                                     String dueDate) {
        // Shows nothing and returns false unless the email is still not validated.
        if (UserSettings.instance.isEmailNotValidated()) {


            // dueDate is joined directly in front of the configured popup text, with no separator
            // added.
            final String msg = dueDate + ServerConfig.INSTANCE.getTemporaryAccountPopupMessage();
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            LayoutInflater inflater = activity.getLayoutInflater();
            // The custom layout supplies the warning text view; this builder is a plain
            // AlertDialog.Builder, not one from DialogBuilders as elsewhere in this class.
            LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.email_not_confirm_world, null, false);
            TextView warningTV = (TextView) dialogLayout.findViewById(R.id.warning_text);
            warningTV.setText(msg);
            builder.setView(dialogLayout).setCancelable(true);
            builder.setPositiveButton(R.string.ok, null);
            // The button labelled with the resend-confirmation string opens
            // InactiveUnconfirmedScreen.
            builder.setNegativeButton(R.string.resend_confirmation_email,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.startActivity(new Intent(
                                    activity,
                                    InactiveUnconfirmedScreen.class));
                        }
                    });

            builder.create().show();

            return true;
        }

        return false;
    }

    /**
     * Shown only when the main account is inactive or on hold; dueDate becomes the whole message,
     * and true is returned when shown.
     */
    public static boolean showMessageDialog(Activity activity, String dueDate) {
        if (UserSettings.instance.isMainInactiveOrHold()) {
            AlertDialog.Builder builder = DialogBuilders.createDialogBuilder(activity);
            builder.setMessage(dueDate).setCancelable(true);
            builder.setPositiveButton(R.string.ok, null);
            builder.create().show();

            return true;
        }

        return false;
    }
}
