/*
 * Call-session handler for the XMPP account. Each call is a JingleSession whose CallContext is
 * also its candidate provider. Local candidate discovery and hang-up are moved off the calling
 * thread. When presence is Offline, startCall either shows a no-network dialog or parks the call
 * behind a 15-second timeout and a CallStatusListener, which clearPendingStatus tears down. Relay
 * is off for network types 1 and 9. A new call is allowed only while the service lists no calls.
 */
package unnamed;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.service.XmppService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmppAccount extends CallSessionHandler {

	private static final Logger 		LOG = LoggerFactory.getLogger(CallSessionHandler.class);

	private final Multiplexor 	multiplexor;
	CancellableTask pendingTimeout;
	private CallStatusListener statusListener;
	
	public XmppAccount(XmppConnection connection, XmppService service) {
		super(connection);
		this.multiplexor = service.getUniverse();
	}
	
	@Override
	protected final Call createCall(SessionFormat format, String jobId) {
		return new JingleSession(this, format, jobId);
	}

	@Override
	protected final CallComponent createCandidateProvider(Call call) {
		return ((JingleSession)call).controller;
	}
	
	@Override
	public final void onEvent(CallListener callListener) {
		super.onEvent(callListener);
		// Every listener passed here is disabled as soon as the base handler has processed it.
		callListener.disable();
	}

    @Override
    protected final boolean isRelayEnabled()
    {
    	switch(multiplexor.getNetworkType())
    	{
    	case 9:
    	case 1:
    		return false;
    	default: return true;
    	}
    }

	final void clearPendingStatus() {
		if (statusListener != null) {
			connection.removeListener("xmpp-status-changed", statusListener);
			statusListener = null;
		}
		
		if (pendingTimeout != null) {
			pendingTimeout .cancel();
			pendingTimeout = null;
		}
	}

	@Override
	public Call startCall(String fromHint, String toHint, final ResultHandler<Call> onCreated) {
		// A new call replaces any parked one instead of queuing behind it.
		clearPendingStatus();
		
		final PresenceFeature presence = getModule(PresenceFeature.class);
		// A null PresenceFeature counts as online and goes straight to the base startCall.
		if (presence != null && presence.getPresence() == PresenceMode.Offline) {
			if (AppSettings.instance.isNewTktnAccount()) {
				final XmppService xmppService = ElderixApplication.getXmppService();
				// The dialog applies only to new-style accounts whose service exists but is
				// inactive; a null service falls through to parking the call.
				if (xmppService != null && !xmppService.isUniverseActive()) {
					UiThreads.instance.runOnUi(new Runnable() {
						@Override
						public void run() {
							String oops = ElderixApplication.getAppContext().getResources().getString(R.string.no_network_alert_text);
							oops = oops.replace("{what}", "Can't make the call");
							final AlertDialog.Builder builder = new AlertDialog.Builder(ElderixTabsMain.getInstance());
							builder.setMessage(oops)
							       .setTitle(R.string.no_network_alert_title)
							       .setCancelable(true);
							
							builder.setPositiveButton(R.string.ok, null);

							final AlertDialog dialog = builder.create();
							dialog.show();
						}
					}, true);

					return null;
				}
			}

			pendingTimeout = new CancellableTask() {
				@Override
				public void run() {
					final CancellableTask self = this;
					UiThreads.instance.runOnUi(new Runnable() {
						
						@Override
						public void run() {
							// Acts only if this timeout is still current; one that was replaced or
							// cleared before it ran does nothing.
							if (pendingTimeout == self) {
								clearPendingStatus();
								if (!AppSettings.instance.isNewTktnAccount())
									Toast.makeText(ElderixApplication.getAppContext(), "Please wait until Ringlet connects to server and retry call after that.", Toast.LENGTH_SHORT).show();
								
							}
						}
					}, true);
				}
			};
			// 15 * 1000 ms: the parked call is dropped unless the status listener starts it within
			// 15 seconds.
			connection.scheduler.scheduleAfter(pendingTimeout, 15 * 1000, false);
			connection.addListener("xmpp-status-changed", statusListener = new CallStatusListener(this, fromHint, toHint, onCreated));
			UiThreads.instance.runOnUi(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(ElderixApplication.getAppContext(), "Your call will proceed after Ringlet connects to server", Toast.LENGTH_LONG).show();
				}
			}, true);
			
			// No call exists yet; onCreated travels with the listener for when the retry runs.
			return null;
		}
		else
			return super.startCall(fromHint, toHint, onCreated);
	}

	@Override
	protected final boolean shouldDiscoverLocalCandidates() {
		return false;
	}
	
	@Override
	public final void discoverLocalCandidates(final Call call, final Runnable callback) {
		 UiThreads.instance.executeInBackground(new Runnable() {
			@Override
			public void run() {
				XmppAccount.super.discoverLocalCandidates(call, callback);
			}
		});
	};
	
	@Override
	public final void hangUp(final Call call) {
		// performing the hangUp in background thread
		
		new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
				XmppAccount.super.hangUp((Call) params[0]);
				return null;
			}
		}.execute(call);
	}
	
	@Override
	protected final boolean canStartCall() {
		return ElderixApplication.getXmppService().getCalls().length == 0;
	}

}
