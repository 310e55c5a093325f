/*
 * Keeps one persistent status-bar notification in step with sign-in, connection and call state,
 * and uses it to hold the service in the foreground. start() attaches the service and registers
 * the sign-out and hang-up receiver; setConnected() and setCurrentCall() change state and call
 * requestUpdate(), which posts a single doUpdate() to the UI thread. doUpdate() either drops the
 * foreground state or has buildNotification() assemble a notification and pass it, possibly later
 * after an avatar load, to a callback that starts the foreground with a per-state id. State is
 * guarded by the instance lock, and stop() detaches the service so that pending work does nothing.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.util.Pair;

import com.elderix.intandroid.Loading;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;
import com.elderix.intandroid.ui.call2.LiveCall2;
import com.elderix.intandroid.ui.contactlist.AvatarImage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State manager for the persistent notification and foreground service of the application.
 * This helper class shows various application state in the status bar,
 * and keeps the application process in foreground.
 */
public final class ForegroundNotifier {
	static final Logger log = LoggerFactory.getLogger(ForegroundNotifier.class);
	
	/**
	 * Icons are chosen once, at class load, from a device flag.
	 */
	public static final int notificationIcon = (AppFlags.isKindleHd ? R.drawable.ic_stat_elderix_kindlehd
	        : R.drawable.ic_stat_elderix);
	final private static int disconnectedIcon = (AppFlags.isKindleHd ? R.drawable.ic_stat_elderix_disconnected_kindlehd
	        : R.drawable.ic_stat_elderix_disconnected);
	final private static int onCallIcon = (AppFlags.isKindleHd ? R.drawable.ic_stat_elderix_oncall_kindlehd
	        : R.drawable.ic_stat_elderix_oncall);

	public final static ForegroundNotifier INSTANCE = new ForegroundNotifier();

	/**
	 * Prefixed with the class name so the broadcast actions cannot collide with other apps'
	 * actions.
	 */
	final static String ACTION_SIGN_OUT = ForegroundNotifier.class.getName() + "_signOut";
	final static String ACTION_HANG_UP = ForegroundNotifier.class.getName() + "_hangUp";

	/**
	 * Null until start() and again after stop(); every update path checks it first and returns
	 * when it is null.
	 */
	XmppService service;
	private boolean connected;
	Call currentCall;
	private boolean callEnded;
	private boolean updatePending;
	/**
	 * Id of the notification currently posted, or 0 when none is posted; a new id replaces it and
	 * the old one is cancelled.
	 */
	int notificationId;
	private PendingIntent loadingIntent;
	private PendingIntent signOutIntent; 

	/**
	 * The "when" time shown in the connected and disconnected notifications; it is reset on every
	 * connection change.
	 */
	private long lastChangeTime = System.currentTimeMillis();

	private CancellableTask disconnectTimer;

	/**
	 * One-shot flag: the first notification built shows the "started" ticker, and the flag is then
	 * cleared.
	 */
	private boolean showStarted = true;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (StringUtils.areEqual(action, ACTION_SIGN_OUT)) {
				ElderixApplication.signOut();
			} else if (StringUtils.areEqual(action, ACTION_HANG_UP)) {
				// Read once into a local so the null check and endCall use the same call even if
				// the field changes meanwhile.
				Call call = currentCall;
				if (call != null) {
					service.endCall(call);
				}
			}
		}
	};

    private ForegroundNotifier() { }

    /**
     * Initializes persistent notification and puts the service in foreground state.
     * @param service Framework service instance.
     */
    public final synchronized void start(XmppService service) {
		// Only the first start() takes effect; later calls are ignored until stop() clears the
		// service.
		if (this.service == null) {
			this.service = service;
			service.registerReceiver(receiver, new IntentFilter(ACTION_SIGN_OUT));
			service.registerReceiver(receiver, new IntentFilter(ACTION_HANG_UP));
	        log.info("Initializing foreground service");
	        requestUpdate();
		}
	}

    /**
     * Requests deferred foreground state update.
     */
    public final synchronized void requestUpdate() {
		// Coalesces requests: while an update is already posted and not yet run, further requests
		// add nothing.
		if (service != null && !updatePending) {
			updatePending = true;
			UiThreads.instance.runOnUi(new Runnable() {
				@Override
				public final void run() {
					doUpdate();
				}
			}, false);
		}
	}

    @SuppressWarnings("boxing")
    final synchronized void doUpdate() {
		// Cleared before the work starts, so a request made during this update posts a fresh one
		// instead of being lost.
		updatePending = false;
		if (service == null) {
			return;
		}
        switch (AppSettings.instance.getSignInState()) {
            case SIGNED_OUT:
            case UNKNOWN:
                // Removes the notification (true) and leaves the foreground state when there is no
                // signed-in session.
                service.stopForeground(true);
                break;
            default:
                buildNotification(new ResultHandler<Pair<NotificationBuilder, Integer>>() {
                    @Override
                    public final void accept(Pair<NotificationBuilder, Integer> result) {
                        // The callback can run after the avatar load finishes, so it takes the
                        // lock again and rechecks the service in case stop() ran meanwhile.
                        synchronized (ForegroundNotifier.this) {
                            if (service == null) {
                                return;
                            }
                            if (result != null) {
                                NotificationBuilder nb = result.first;
                                int newId = result.second;
                                Notification notification = nb.build();
                                // Keeps the user from swiping the notification away.
                                notification.flags |= Notification.FLAG_NO_CLEAR;
                                // The service goes into the foreground with the new id first, and
                                // the old id is cancelled only afterwards, so the service is never
                                // without a notification; for example, going from connected to a
                                // call replaces one state id with another and cancels the old one.
                                service.startForeground(newId, notification);
                                if (0 != notificationId && newId != notificationId) {
                                    try {
                                        ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                                                .cancel(notificationId);
                                    } catch (Exception ex) {
                                        log.info("Cannot cancel previous notification", ex);
                                    }
                                }
                                notificationId = newId;
                            } else {
                                service.stopForeground(true);
                                // Resetting to 0 means the next posted notification skips the
                                // cancel step.
                                notificationId = 0;
                            }
                        }
                    }
                });
                break;
        }
    }

    private synchronized void buildNotification(final ResultHandler<Pair<NotificationBuilder, Integer>> handler) {
		// first check the obvious state conditions
		String title = null;
		final NotificationBuilder nb = new NotificationBuilder(service);
		final String name = service.getString(R.string.app_name);
		// Both one-shot flags are consumed here whichever branch runs, so each special ticker
		// appears on only one update.
		if (this.showStarted) {
			title = service.getString(R.string.app_started, name);
		} else if (this.callEnded) {
			title = service.getString(R.string.app_call_is_over, name);
		}
		this.showStarted = false;
		this.callEnded = false;

		// maybe have some ongoing call?
		if (this.currentCall != null) {
			Intent showCall = new Intent(service, LiveCall2.class);
			showCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			PendingIntent contentIntent = PendingIntent.getActivity(service, 0, showCall, 0);

			ContactBunch contact = ContactManager.INSTANCE.getContact(this.currentCall.getRemoteUser());
            String ticker = service.getString(R.string.app_live_call, name);
			nb.setSmallIcon(onCallIcon).setTicker(ticker)
			        .setWhen(this.currentCall.createdAt).showChronometer();
			nb.setContentTitle(contact.getDisplayName());
			nb.setContentText(service.getString(R.string.app_on_call));
			nb.setContentIntent(contentIntent);

			Intent hangUp = new Intent(ACTION_HANG_UP);
			PendingIntent hangUpIntent = PendingIntent.getBroadcast(service, 0, hangUp, 0);
			nb.addAction(R.drawable.end_call_notification, service.getString(R.string.clear_call), hangUpIntent);

			// The sub-text names the account that owns the call's connection; it is left unset
			// when no session matches.
			if (service.getWorldCount() > 0) {
				AccountSession session = service.findWorldByConnection(this.currentCall.owner.getConnection());
				if (session != null) {
					if (session.login.getType() == AccountType.Facebook) {
						nb.setSubText("Facebook");
					} else {
						nb.setSubText(session.login.getUsername());
					}
				}
			}

			// The handler is called only from the avatar callback, so the call notification
			// appears only when the load reports back; nb is final because it is captured here.
			AvatarImage.loadAvatar(service, contact, AvatarSize.LARGE, new ResultHandler<Bitmap>() {
				@Override
				public final void accept(Bitmap loaded) {
					nb.setLargeIcon(loaded);
					handler.accept(new Pair<NotificationBuilder, Integer>(nb, -16733567));
				}
			});
		} else if (this.connected) {
			// With the foreground-service setting off, a null result makes the callback stop the
			// foreground and clear the notification.
			if (!AppSettings.instance.isForegroundService()) {
				handler.accept(null);
			} else {
				if (title == null) {
					title = service.getString(R.string.app_connected, name);
				}
				nb.setSmallIcon(notificationIcon).setTicker(title)
						.setWhen(this.lastChangeTime);
				nb.setContentTitle(service.getString(R.string.app_running, name));
				nb.setContentText(service.getString(R.string.tap_to_open, name));
				nb.setContentIntent(getLoadingIntent());
				nb.addAction(R.drawable.sign_out_notification, service.getString(R.string.sign_out), getSignOutIntent());
				handler.accept(new Pair<NotificationBuilder, Integer>(nb, -16733575));
			}
		} else {
			if (!AppSettings.instance.isForegroundService()) {
				handler.accept(null);
			} else {
				if (title == null) {
					title = service.getString(R.string.app_just_disconnected, name);
				}
				nb.setSmallIcon(disconnectedIcon).setTicker(title)
						.setWhen(this.lastChangeTime);
				nb.setContentTitle(service.getString(R.string.app_disconnected, name));
				nb.setContentText(service.getString(R.string.tap_to_open, name));
				nb.setContentIntent(getLoadingIntent());
				nb.addAction(R.drawable.sign_out_notification, service.getString(R.string.sign_out), getSignOutIntent());
				handler.accept(new Pair<NotificationBuilder, Integer>(nb, -16733568));
			}
		}
	}

	/**
	 * Built lazily on first use and reused afterwards; request code 0 and flags 0 are passed to
	 * PendingIntent.getActivity.
	 */
	private PendingIntent getLoadingIntent() {
		if (null != this.loadingIntent) {
			return this.loadingIntent;
		}
		Intent showLoading = new Intent(service, Loading.class);
		showLoading.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent loadingIntent = PendingIntent.getActivity(service, 0, showLoading, 0);
		this.loadingIntent = loadingIntent;

		return loadingIntent;
	}

	/**
	 * Cached the same way as the loading intent; it fires the ACTION_SIGN_OUT broadcast that the
	 * receiver handles.
	 */
	private PendingIntent getSignOutIntent() {
		if (null != this.signOutIntent) {
			return this.signOutIntent;
		}
		Intent signOutIntent = new Intent(ACTION_SIGN_OUT);
		PendingIntent intent = PendingIntent.getBroadcast(service, 0, signOutIntent, 0);
		this.signOutIntent = intent;

		return intent;
	}

    /**
     * Updates the connection state shown in the notification; a disconnection is shown after a delay.
     * @param connected True if connected, false otherwise.
     */
    final synchronized void setConnected(boolean connected) {
		// Only real changes act, so repeating the same value neither resets lastChangeTime nor
		// schedules a timer.
		if (this.connected != connected) {
			this.connected = connected;
			this.lastChangeTime = System.currentTimeMillis();
			if (null != service) {
				if (connected) {
					// A reconnect inside the delay cancels the pending disconnect update, so a
					// brief drop never changes the notification.
					if (this.disconnectTimer != null) {
						this.disconnectTimer.cancel();
						this.disconnectTimer = null;
					}
					requestUpdate();
				} else {
					this.disconnectTimer = new CancellableTask() {
						@Override
						public final void run() {
							requestUpdate();
						}
					};
					// The disconnect is shown only after 10000 ms; an update requested by anything
					// else within that window will already show the disconnected state.
					service.timer.scheduleAfter(this.disconnectTimer, 10000L, false);
				}
			}
		}
	}

    /**
     * Hint to show/hide ongoing call notification when a call is placed, ended or restored.
     * @param currentCall The ongoing call, or null when it ended.
     */
    final void setCurrentCall(Call currentCall) {
		if (this.currentCall != currentCall) {
			this.currentCall = currentCall;
			if (null != service) {
				if (currentCall == null) {
					// Marks that the next notification should use the "call is over" ticker; it is
					// set only when a call ends, not when one replaces another.
					this.callEnded = true;
				}
				requestUpdate();
			}
		}
	}
	
	public final synchronized void stop() {
		if (null != service) {
			service.stopForeground(true);
			// A single unregister removes the receiver for both filters it was registered with in
			// start().
			service.unregisterReceiver(receiver);
			// Clearing the service turns any pending doUpdate or avatar callback into a no-op and
			// allows start() to attach again.
			service = null;
		}
	}
}
