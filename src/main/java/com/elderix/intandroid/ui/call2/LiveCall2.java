package com.elderix.intandroid.ui.call2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.R;
import com.elderix.intandroid.service.XmppService;
import com.elderix.intandroid.widgets.SlidingTab;

import unnamed.CallContext;
import unnamed.CallEvent;
import unnamed.CallState2;
import unnamed.ContactBunch;
import unnamed.ContactManager;
import unnamed.DialogBuilders;
import unnamed.DimensionListener;
import unnamed.ItemEventListener;
import unnamed.JingleSession;
import unnamed.SelectionListener;
import unnamed.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-call screen: who is on the call, its state and running time, answer and decline while an
 * inbound call rings, hang up, and the controls of LiveCallMedia2 (mute, hold, speaker or audio
 * source, keypad). Every action goes to the service by call id; the screen follows the
 * CALL_CHANGED and MEDIA_CHANGED broadcasts and closes once the service has no call.
 */
public class LiveCall2 extends LockerActivity implements ItemEventListener, DimensionListener {
	private static final Logger log = LoggerFactory.getLogger(LiveCall2.class);

	/**
	 * Registered by the Application for CALL_CHANGED: a new call, outbound or inbound, brings up
	 * this screen.
	 */
	public static final BroadcastReceiver incomingCallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			CallEvent event = CallEvent.fromWireName(intent.getStringExtra("com.elderix.service.extra.NOTIFICATION_TYPE"));
			if (event == CallEvent.Created || event == CallEvent.InboundRinging) {
				Intent show = new Intent(context, LiveCall2.class);
				show.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				context.startActivity(show);
			}
		}
	};

	private final BroadcastReceiver callReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	private TextView nameView;
	private TextView statusView;
	private Chronometer timer;
	private LiveCallMedia2 media;
	private SlidingTab incomingTab;
	private View hangupButton;
	private String callId;
	private CallState2 shownState;
	private boolean keypadShown;

	public LiveCall2() {
		super(false);
	}

	public static void launch(Activity from) {
		Intent intent = new Intent(from, LiveCall2.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		from.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	@Override
	public void initViews() {
		setContentView(R.layout.live_call2);
		nameView = (TextView) findViewById(R.id.call_name);
		statusView = (TextView) findViewById(R.id.call_status);
		timer = (Chronometer) findViewById(R.id.call_timer);
		media = (LiveCallMedia2) findViewById(R.id.call_media);
		media.setListener(this);
		media.setDialpadListener(this);
		incomingTab = (SlidingTab) findViewById(R.id.call_incoming_tab);
		incomingTab.setLeftText(R.string.call_answer);
		incomingTab.setRightText(R.string.call_decline);
		// Left tab answers, right tab declines.
		incomingTab.setListener(new SelectionListener() {
			@Override
			public void onSelected(int position) {
				XmppService service = ElderixApplication.getXmppService();
				if (service == null) {
					return;
				}
				if (position == 0) {
					service.answerCall(callId);
				} else {
					service.declineCall(callId);
				}
			}
		});
		hangupButton = findViewById(R.id.call_hangup);
		hangupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hangUp();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter("com.elderix.service.CALL_CHANGED");
		filter.addAction("com.elderix.service.MEDIA_CHANGED");
		registerReceiver(callReceiver, filter);
		refresh();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(callReceiver);
		super.onPause();
	}

	/**
	 * Only one call runs at a time, so the screen shows the service's first call.
	 */
	private static JingleSession getCall() {
		XmppService service = ElderixApplication.getXmppService();
		JingleSession[] calls = service == null ? null : service.getCalls();
		return calls == null || calls.length == 0 ? null : calls[0];
	}

	final void refresh() {
		JingleSession call = getCall();
		if (call == null) {
			log.info("No call any more, closing the call screen");
			finish();
			return;
		}
		callId = call.sessionId;
		String name = call.getRemoteName();
		if (StringUtils.isEmpty(name)) {
			ContactBunch contact = ContactManager.INSTANCE.getContact(call.getRemoteUser());
			name = contact != null ? contact.getDisplayName() : call.getRemoteUser();
		}
		nameView.setText(name);

		CallState2 state = call.getState();
		CallContext controller = call.getController();
		boolean ringingIn = state == CallState2.OfferedToMe || state == CallState2.ReachabilityCheckForInbound;
		incomingTab.setVisibility(ringingIn ? View.VISIBLE : View.GONE);
		hangupButton.setVisibility(ringingIn ? View.GONE : View.VISIBLE);

		String status = getString(statusText(state, controller.getSettings().isOnHold()));
		if (call.getCallRate() != null) {
			status = status + " " + call.getCallRate();
		}
		statusView.setText(status);
		if (state == CallState2.Connected) {
			timer.setBase(call.getStartedAt());
			timer.setVisibility(View.VISIBLE);
			timer.start();
			// The auto-lock is armed once, when the call gets through.
			if (shownState != CallState2.Connected) {
				applySoftwareLock();
			}
		} else {
			timer.stop();
			timer.setVisibility(View.GONE);
		}
		shownState = state;

		media.setCallState(call);
		media.updateControls(controller.getSettings());
	}

	private static int statusText(CallState2 state, boolean onHold) {
		switch (state) {
			case OfferedToMe:
			case ReachabilityCheckForInbound:
				return R.string.call_state_incoming;
			case SentOutboundRequest:
				return R.string.call_state_calling;
			case IamOffering:
				return R.string.call_state_ringing;
			case Connected:
				return onHold ? R.string.call_state_on_hold : R.string.app_on_call;
			default:
				return R.string.call_state_connecting;
		}
	}

	final void hangUp() {
		XmppService service = ElderixApplication.getXmppService();
		if (service != null && callId != null) {
			service.hangupCall(callId);
		}
	}

	/**
	 * The locker's right tab clears the call.
	 */
	@Override
	protected void onLockRequested() {
		hangUp();
	}

	/**
	 * Events of LiveCallMedia2: 5 keypad, 7 mute, 8 unmute, 11 speaker on, 12 speaker off, 14 hold,
	 * 17 contacts, 18 messages, 19 audio source choice.
	 */
	@Override
	public void onEvent(int event, JingleSession call) {
		CallContext controller = call.getController();
		switch (event) {
			case 5:
				keypadShown = !keypadShown;
				media.setDisplayedPage(keypadShown ? 1 : 0);
				break;
			case 7:
				CallContext.setMuted(true);
				break;
			case 8:
				CallContext.setMuted(false);
				break;
			case 11:
				controller.setFirstOption(true);
				break;
			case 12:
				controller.setFirstOption(false);
				break;
			case 14:
				controller.notifyEstablished(!controller.getSettings().isOnHold());
				break;
			case 17:
				showTab(3);
				break;
			case 18:
				showTab(2);
				break;
			case 19:
				DialogBuilders.showAudioSourceDialog(this, controller);
				break;
		}
	}

	/**
	 * Opens a main tab (2 messages, 3 contacts) without the tabs bouncing back to this screen.
	 */
	private void showTab(int tab) {
		Intent intent = ElderixApplication.tabsIntent(this);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("select.to", tab);
		intent.putExtra("skip.call.screen", true);
		startActivity(intent);
	}

	/**
	 * A keypad press: the second value is the DTMF digit.
	 */
	@Override
	public void onDimensionsChanged(int keyCode, int digit) {
		XmppService service = ElderixApplication.getXmppService();
		if (service != null && callId != null) {
			service.sendDtmf(callId, digit);
		}
	}

	/**
	 * Volume keys go to the call: lowering first silences a ringing call, otherwise both set the
	 * in-call volume.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		XmppService service = ElderixApplication.getXmppService();
		if (service != null && callId != null
				&& (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			service.notifyCallEvent(callId, keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
