/*
 * Runnable that AccountStatus.toggleDynamicForwarding creates to store the forwarding state and
 * phoneNumber on the screen's account, save, restart connections when enabling, and finish the
 * screen.
 */
package com.elderix.intandroid.ui.settings;

import com.elderix.intandroid.ElderixApplication;

import unnamed.AccountManager2;
import unnamed.UiThreads;

final class ForwardingUpdater
    implements Runnable
{

    private AccountStatus status;
    private boolean enable;
    public String phoneNumber;

    ForwardingUpdater(AccountStatus accountstatus, boolean flag)
    {
        super();
        status = accountstatus;
        enable = flag;
        phoneNumber = null;
    }

    /**
     * phoneNumber must be assigned before run; if it is left null, as when disabling, the forward
     * number is set to null.
     */
    public final void run()
    {
        AccountStatus.getAccount(status).setForwarding(enable);
        AccountStatus.getAccount(status).setForwardNumber(phoneNumber);
        AccountManager2.INSTANCE.save();
        if (enable)
            UiThreads.instance.executeInBackground(new Runnable() {
                @Override
                public void run() {
                    ElderixApplication.getXmppService().startWorldsAsync();
                }
            });
        status.finish();
    }
}
