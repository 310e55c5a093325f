/*
 * Reacts to call state changes by moving each notification onto the UI thread. It then starts or
 * stops ringing, holds a bright-screen wake lock and a proximity wake lock while calls are active,
 * schedules latency updates, records finished calls in history and analytics, and broadcasts a
 * CALL_CHANGED intent. The constructor stores the new object in a static field that
 * getProximityMode() uses to probe proximity support; with no instance, SOFTWARE is reported. The
 * proximity lock is shared by holders tracked by identity and is freed when the last one leaves.
 * The screen lock lasts from the first ringing state until a call ends with no others listed.
 */
package unnamed;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;
import com.elderix.intandroid.ui.contactlist.AvatarImage;

import java.util.IdentityHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CallWakeLockManager implements CallStateListener {
	private static final Logger log = LoggerFactory.getLogger(XmppService.class);
	
	private final XmppService service;
	private PowerManager.WakeLock cpuWakeLock;
	private PowerManager.WakeLock proximityWakeLock;
	private static CallWakeLockManager instance;
	private boolean proximityProbed;
	private int wakeLockFlags;
	
	/**
	 * Objects that currently need the proximity lock, compared by identity; each value is
	 * Boolean.TRUE.
	 */
	private final IdentityHashMap<Object, Object> lockHolders = new IdentityHashMap<Object, Object>();
	
	/**
	 * Finds the proximity wake-lock level by reflection and checks that the device supports it: on
	 * API 17 and later through isWakeLockLevelSupported, earlier by masking with
	 * getSupportedWakeLockFlags. Any reflection failure ends in the warning and 0, which
	 * getProximityMode treats as no hardware proximity support.
	 */
	private static int queryWakeLockFlags(final PowerManager powerManager) {
		try {
			int result = (Integer) PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").get(null);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				// an unsupported level yields 0
				if (!(Boolean)powerManager.getClass().getDeclaredMethod("isWakeLockLevelSupported", Integer.TYPE).invoke(powerManager, result)) {
					result = 0;
				}
			} else {
				int support = (Integer) powerManager.getClass().getDeclaredMethod("getSupportedWakeLockFlags").invoke(powerManager);
				result = result & support;
			}
			
			return result;
		} catch (Exception e) {}
		
		log.warn("Impossible to get power manager supported wake lock flags");
		return 0;
	}
	
	private void acquireCpuWakeLock() {
		// Created and acquired at most once; it stays held until a Terminated event finds no calls
		// left.
		if (cpuWakeLock == null) {
			cpuWakeLock = getPowerManager().newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "com.elderix.intandroid.Call");
			cpuWakeLock.acquire();
		}
	}
	
	private PowerManager getPowerManager() {
		return (PowerManager) service.getSystemService(Context.POWER_SERVICE);
	}
	
	public final void acquireProximityLock(Object holder) {
		// In any mode but HARDWARE, the holder is not recorded and no lock is taken.
		if (getProximityMode() != RenderMode.HARDWARE) {
			return;
		}
		
		lockHolders.put(holder, Boolean.TRUE);
		if (proximityWakeLock == null) {
			try {
				// If creating the lock throws, the holder stays recorded but no lock is held, and
				// the next acquire tries again.
				proximityWakeLock = getPowerManager().newWakeLock(getWakeLockFlags(), "com.elderix.intandroid.CallProximity");
			} catch (Exception e) {
				log.warn("Cannot acquire proximity lock: {}", e);
				proximityWakeLock = null;
				return;
			}

			// Not reference-counted, so the single release() in releaseProximityLock frees it
			// however many holders asked for it.
			proximityWakeLock.setReferenceCounted(false);
			proximityWakeLock.acquire();
		}
	}
	
	public final void releaseProximityLock(Object holder) {
		// With no lock held, the holder is not removed from the map.
		if (proximityWakeLock == null) return;
		
		lockHolders.remove(holder);
		// For example, with holders A and this manager, releasing A keeps the lock, and releasing
		// this manager then frees it.
		if (lockHolders.isEmpty()) {
			proximityWakeLock.release();
			proximityWakeLock = null;			
		}
	}

	public CallWakeLockManager(final XmppService service) {
		this.service = service;
		
		// The most recently constructed manager becomes the one that getProximityMode() consults.
		instance = this;
	}
	
	/**
	 * Latency updater of the connected call; replaced on each Connected event and cancelled on
	 * Terminated.
	 */
	private CancellableTask updateTask;
	
	/**
	 * The first remaining call becomes the foreground call, or none when the list is null or
	 * empty.
	 */
	synchronized private void notifyActiveCall() {
		final JingleSession[] calls = service.getCalls();
		
		if ((calls == null) || (calls.length == 0)) {
			ForegroundNotifier.INSTANCE.setCurrentCall((Call) null);
		} else {
			ForegroundNotifier.INSTANCE.setCurrentCall(calls[0]);
		}
	}

	@Override
	public final void onStateChanged(final CallSessionHandler handler, final Call call, final CallEvent event) {
		log.info("Received call status changed notification {} {}", call, event);
		// Off the UI thread, the same arguments are re-posted to it and this call does nothing
		// else, so all state below is touched only on the UI thread.
		if (!UiThreads.instance.isOnMainThread()) {
			UiThreads.instance.runOnUi(new Runnable() {
				@Override
				public void run() {
					onStateChanged(handler, call, event);
				}
			}, true);
		} else {
			boolean gvNeeded = false;
			// Every call passed in must be a JingleSession, or this cast throws.
			final JingleSession session = (JingleSession) call;
			final TrackingChannel channel = TrackingChannel.parseChannel(call.getRemoteUser());
			final CallState2 state = call.getState();
			switch (state) {
			case IamOffering:
			case ReachabilityCheckForOutboud:
			case SentOutboundRequest:
				session.controller.startRinging();
				acquireCpuWakeLock();
				acquireProximityLock(this);
				
				// All three outbound states ring and take both locks, but only IamOffering counts
				// the outbound analytics event.
				if (state == CallState2.IamOffering)
					AnalyticsTracker.instance.trackOutboundCall(channel);
				
				break;
			case OfferedToMe:
			case ReachabilityCheckForInbound:
				// no multi call for now
				JingleSession[] calls = service.getCalls();
				// A second inbound call is ended at once, and the return skips the CALL_CHANGED
				// broadcast for it.
				if (calls != null && calls.length > 1) {
					XmppService.endCall(call);
					return;
				}
				
				CallContext.playRingtone(call);
				acquireCpuWakeLock();
				
				if (state == CallState2.OfferedToMe)
					AnalyticsTracker.instance.trackInboundCall(channel);
				
				
				break;
			case Connected:
				CallContext.releaseRingtone();
				acquireProximityLock(this);
				final JingleSession final_call = (JingleSession) call;
				// Cancelling the old task first keeps at most one latency updater scheduled; the
				// new one is set on the service timer for 5000 ms.
				if (updateTask != null) updateTask.cancel();
				updateTask = new CancellableTask() {
					@Override
					public void run() {
						CallContext ctx = final_call.getController();
						if (ctx != null) ctx.updateLatency();
					}
				};
				service.timer.scheduleAfter(updateTask, 5000, true);
				ForegroundNotifier.INSTANCE.setCurrentCall(call);
				break;
			case Terminated:
				CallContext.releaseRingtone();
				
				session.controller.stopRinging();
				
				// The proximity lock is released here only when a CPU wake lock was held and no
				// other call remains.
				JingleSession[] remaining = service.getCalls();
				// While other calls are still listed, both locks stay held for them.
				if (cpuWakeLock != null && (remaining == null || remaining.length == 0)) {
					cpuWakeLock.release();
					cpuWakeLock = null;
					releaseProximityLock(this);
				}
		
				service.scheduleIdleCheck();
				
				if (updateTask != null) {
					updateTask.cancel();
					updateTask = null;
				}
				
				notifyActiveCall();
				
				// Duration is measured for incoming and outgoing calls.
				long timeSpan = SystemClock.elapsedRealtime() - session.getStartedAt();
				
				// a call of at least 5 minutes on a new account gives the rating prompt a chance
				if (!AppSettings.instance.appRated && timeSpan >= 5 * 60 * 1000 && AppSettings.instance.isNewTktnAccount()) {
					// For example, a call started at elapsed time 100000 ms and ended at 430000 ms
					// spans 330000 ms, which passes the 300000 ms threshold.
					MessageDispatcher.instance.notifyWithNewBunch(this, "rt.bg.chnce");
				}
				
				// after a call of more than 7 seconds, check once whether forwarding needs setup
				if (timeSpan > 7000 && !AppSettings.instance.isDdCheckEnabled() && call.mediaStarted && ActivityThemer.isVoiceGoogleHost(call.getRemoteUser())) {
					// Once enableDdCheck() is set, this branch is skipped; gvNeeded only adds an
					// extra to the broadcast.
					AppSettings.instance.enableDdCheck();
					if (ElderixApplication.getXmppService().findWorldByConnection(call.owner.getConnection()).login.getCredentials().canForwardToGtalk()) {
						gvNeeded = true;
					}
				}
				
				// Missed incoming calls leave the switch here. The CALL_CHANGED broadcast below is
				// still sent, because the break only exits the switch.
				if (call.isInbound() && !call.mediaStarted) {
					// Missed calls are logged with zero duration and no end reason.
					reportCallEnded(call, 0, true, null);
					
					// no missed call notifications on the new accounts
					if (!AppSettings.instance.isNewTktnAccount()) {
						if (service.getWorldCount() > 0) {
							service.indexOfWorld(service.findWorldByConnection(call.owner.getConnection()));
						}

						final String jid = call.getRemoteUser();
						showMissedCallNotification(service, jid, session.getRemoteName());
					}
					
					break;
				} else {
					// Answered inbound calls and all outbound calls carry their measured span and
					// the call's end reason.
					reportCallEnded(call, timeSpan, false, call.getEndReason());
				}
			}
			
			final Context appCtx = ElderixApplication.getAppContext();
			Intent intent = new Intent("com.elderix.service.CALL_CHANGED");
			intent.putExtra("com.elderix.service.extra.NOTIFICATION_TYPE", event.wireName);
			intent.putExtra("CALL_ID", call.sessionId);
			intent.putExtra("REMOTE_JID", call.getRemoteUser());
			if (gvNeeded) intent.putExtra("xmppcallhandler.need.gv.setup", true);
			
			CallEndReason endReason = call.getEndReason();
			if (endReason != null) {
				// The reason is sent as its enum ordinal, so receivers depend on the order of
				// CallEndReason.
				intent.putExtra("CALL_DESTROY_REASON", endReason.ordinal());
			}
			
			appCtx.sendBroadcast(intent);
			
			// Only Connected gets the extra MEDIA_CHANGED broadcast and the live-call analytics
			// event.
			switch (state) {
			case Connected:
				appCtx.sendBroadcast(new Intent("com.elderix.service.MEDIA_CHANGED"));
				AnalyticsTracker.instance.trackCallLive(channel);
			}
			
			log.info("Call status change {} notification complete", event);
		}
	}
	
	public static void showMissedCallNotification(final XmppService service, final String jid, final String name2) {
		final ContactBunch contact = ContactManager.INSTANCE.getContact(jid);
		// No notification is shown when the service is null or the JID has no known contact.
		if (service == null || contact == null)
			return;
		
		final NotificationBuilder builder = new NotificationBuilder(service);
		String baseCaption = contact.getDisplayName();
		// Visible contacts show the name passed in and others their display name; a null name
		// falls back to the display name.
		String caption = contact.visible ? name2 : baseCaption;
		if (caption == null) caption = baseCaption;
		
		builder
			.setSmallIcon(R.drawable.missed_call_notification)
			.setContentTitle(caption)
			.setWhen(System.currentTimeMillis());
			
		builder.setTicker(caption);
			
		builder.setContentText(service.getString(R.string.missed_call_content));
		
		builder.setColor(service.getResources().getColor(R.color.holo_red6));
		
		final Intent intent = ElderixApplication.tabsIntent(service);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("select.to", 1);
	    // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code before
	    // this one is created.
	    PendingIntent launchIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	    builder.setContentIntent(launchIntent);
	    
	    // The notification is posted only in the avatar callback, under a fixed id, so each missed
	    // call replaces the previous notification.
	    AvatarImage.loadAvatar(service, contact, AvatarSize.LARGE, new ResultHandler() {
	    	@Override
	    	public void accept(Object object) {
				Bitmap largeIcon = (Bitmap) object;
				builder.setLargeIcon(largeIcon);
				
			    ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).notify(5530975, builder.build());
	    	}
	    });
	}

	private static void reportCallEnded(final Call call, final long timeSpan, boolean missed, CallEndReason failReason) {
		CallSessionHandler handler = call.owner;
	    final String jid = call.getRemoteUser();
	    final TrackingChannel channel = TrackingChannel.parseChannel(jid);
	    String localJid = MessageUtils.toBareJid(call.getInitiator());
	    String remoteAddress = MessageUtils.toBareJid(jid);
		final CallHistoryRecord config = handler.getConnection().getConfig();
		
		// Without a connection config, nothing is recorded.
		if (config == null) {
			log.info("No config? Let's ignore the event");
			return;
		}
		
		if (config.vendor == "SipTktn") { // fast refs comparison
			return;
		}
		
		// On the Facebook channel the local identity is the Facebook id; otherwise it is the
		// config's user name.
		String myAddress = channel == TrackingChannel.TrackingChannelFacebook ? FacebookManager.INSTANCE.getFacebookId() : config.username;
		final String tktnAddress = ChatMessage2.formatTktnAddress(config);
		
		// Whole seconds, truncated: 5999 ms gives 5.
		int secs = (int)(timeSpan / 1000);
		
		CallDirection direction;
		// Facebook JIDs match by substring, others by exact comparison with the bare initiator
		// JID: initiator alice@host/res becomes alice@host, which equals user name alice@host, so
		// the call is Outgoing.
		if (channel == TrackingChannel.TrackingChannelFacebook) {
			 direction = localJid.indexOf(myAddress) >= 0 ? CallDirection.Outgoing : CallDirection.Incoming;
		} else {
			if (myAddress.equals(localJid)) {
				direction = CallDirection.Outgoing;
			} else {
				direction = CallDirection.Incoming;
			}
		}
		
		CallRecord callHistoryCall = null;
		
		// Voice-host and voicemail JIDs become number-based records; all others become XMPP
		// records keyed by the bare remote JID.
		if (ActivityThemer.isVoiceGoogleHost(jid) || MessageUtils.isVoicemail(jid)) {
			PhoneNumber2 gvPhone = new PhoneNumber2(MessageUtils.extractNumber(remoteAddress), (String) null);
			callHistoryCall = new GoogleVoiceCall(gvPhone, timeSpan, direction, tktnAddress);
		} else {
			callHistoryCall = new XmppCall(remoteAddress, timeSpan, direction, myAddress);
		}
		
		callHistoryCall.setMissed(missed);
		// Both record types must be Conversations for these casts; a missed call starts with one
		// unread entry.
		if (missed) {
			((Conversation) callHistoryCall).setUnreadCount(1);
		}
		
		ContactBunch contact = ContactManager.INSTANCE.getContact(remoteAddress);
		if (contact != null) contact.getDisplayName();
		if (missed) {
			// Missed calls go to the failed-call event; others go to the call-over event with the
			// end reason and the current screen.
			AnalyticsTracker.instance.trackCallFailed(channel, CallRecordFactory.buildCallParams(callHistoryCall, myAddress, remoteAddress, secs, channel));
		} else {
			AnalyticsTracker.instance.trackCallOver(channel, CallRecordFactory.buildCallParamsWithPage(callHistoryCall, myAddress, remoteAddress, secs, failReason, AnalyticsTracker.getCurrentScreen(), channel));
		}
		CallHistory.INSTANCE.add((Conversation) callHistoryCall);
	}

	public static RenderMode getProximityMode() {
		RenderMode mode = AppSettings.instance.getCallPrivacyMode();
		
		// An explicit NONE or SOFTWARE setting is returned as is; any other setting is resolved
		// from the device's proximity support.
		switch (mode) {
		case NONE:
		case SOFTWARE:
			return mode;
		}
		
		if (instance == null) {
			mode = RenderMode.SOFTWARE;
		} else {
			if (instance.getWakeLockFlags() == 0) {
				mode = RenderMode.SOFTWARE;
			} else {
				mode = RenderMode.HARDWARE;
			}
		}
		
		return mode;
	}

	private int getWakeLockFlags() {
		// The probe runs once, and its result, including 0, is cached for later calls.
		if (proximityProbed)
			return wakeLockFlags;
		
		wakeLockFlags = queryWakeLockFlags(getPowerManager());
		proximityProbed = true;
		return wakeLockFlags;
	}
}
