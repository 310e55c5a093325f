package unnamed;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;

import java.util.Iterator;
import java.util.List;

/**
 * Server deletion happens only for new Elderix accounts and needs a running service and a call
 * log module; otherwise it does nothing. Each item is cast to SipCall.
 */
final class DeleteCallsRunnable implements Runnable
{
    private List calls;

    DeleteCallsRunnable(List calls)
    {
        this.calls = calls;
    }

    @Override
    public final void run()
    {
        if (AppSettings.instance.isNewTktnAccount()) {
            final XmppService xs = ElderixApplication.getXmppService();
            CallLogManager clm = null;
            if (xs != null && xs.getSipWorld() != null) {
                clm = xs.getSipWorld().host.getModule(CallLogManager.class);
            }
            if (clm != null) {
                for (Iterator i = calls.iterator() ; i.hasNext() ;) {
                    clm.deleteCall(((SipCall)i.next()).getSipId());
                }
            }
        }
    }
}
