/*
 * Supplies the phone number from the voice settings as display text. The constructor reads the
 * "gvPhone" setting once. When no number is present, it subscribes the account's listener to
 * settings changes, and unregisterListener removes that subscription. toString retries the load
 * while no number is known.
 */
package unnamed;

import com.elderix.intandroid.ui.settings.AccountStatus;

public final class VoicemailSettings
{
    private AccountStatus accountStatus;

    private PhoneNumber2 phoneNumber;
    private VoiceSettings settings;

    public VoicemailSettings(final AccountStatus accountStatus, final VoiceSettings settings)
    {
        this.accountStatus = accountStatus;
        this.phoneNumber = null;
        this.settings = settings;
        this.loadPhoneNumber();
        // The listener is added only when no number was found; unregisterListener removes it
        // either way.
        if (phoneNumber == null)
        {
            settings.addListener("GVSettings-changed",
                    AccountStatus.getAccountListener(accountStatus));
        }
    }

    public final void unregisterListener()
    {
        settings.removeListener("GVSettings-changed",
                AccountStatus.getAccountListener(accountStatus));
    }

    private void loadPhoneNumber()
    {
        final String phoneString = settings.getStringSetting("gvPhone");
        // A missing setting leaves phoneNumber null, and toString then tries again.
        if (phoneString != null)
        {
            phoneNumber = new PhoneNumber2(phoneString, (String) null);
        }
    }

    @Override
    public final String toString()
    {
        if (phoneNumber == null)
        {
            loadPhoneNumber();
        }
        AccountStatus.getLog();
        // Shows the formatted number, or the placeholder text while none is set.
        return phoneNumber == null ? "(no phone number available)" : phoneNumber.formatNumber(true);
    }
}
