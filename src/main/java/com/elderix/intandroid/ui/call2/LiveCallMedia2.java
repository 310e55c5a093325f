/*
 * Shows the in-call control buttons and turns each button click into an integer event code that
 * goes, with the current session, to one ItemEventListener. The constructor inflates the layout
 * into this frame, and onFinishInflate then looks up six buttons and wires their clicks to
 * onClick. setCallState hides the panel in some session states. updateControls copies mute, hold
 * and speaker state onto the buttons' selection, and that selection later picks the event code. A
 * ViewFlipper switches between the button page and a dialpad that is built on first use, and a
 * dialpad listener given early is held until then.
 */
package com.elderix.intandroid.ui.call2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ViewFlipper;

import com.elderix.intandroid.R;
import com.elderix.intandroid.widgets.Dialpad;
import com.elderix.intandroid.widgets.MediaButton;

import unnamed.CallState;
import unnamed.DimensionListener;
import unnamed.ItemEventListener;
import unnamed.JingleSession;
import unnamed.CallState2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiveCallMedia2 extends FrameLayout implements View.OnClickListener {
	private static final Logger log = LoggerFactory.getLogger(LiveCallMedia2.class.getSimpleName());

	/**
	 * Session from the last setCallState call, sent with every dispatched event; it stays null
	 * until that call.
	 */
	private JingleSession callState;
	private MediaButton contactsButton;
	private MediaButton keypadButton;
	private MediaButton muteButton;
	private MediaButton audioSourceButton;
	private MediaButton holdButton;
	private MediaButton messagesButton;
	private ViewFlipper flipper;
	private Dialpad dialpad;
	/**
	 * Listener given before the dialpad exists; setDisplayedPage hands it over and clears it when
	 * it builds the dialpad.
	 */
	private DimensionListener pendingDialpadListener;
	private ItemEventListener listener;
	/**
	 * True after updateControls saw bluetooth available; it makes the audio button dispatch 19
	 * instead of the speaker codes 11 and 12.
	 */
	private boolean useAudioSource;

	public LiveCallMedia2(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attached to this frame, so the children exist before onFinishInflate runs and looks them
		// up.
		LayoutInflater.from(context).inflate(R.layout.live_call_media2, this, true);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		contactsButton = (MediaButton) findViewById(R.id.incall_contacts_button);
		keypadButton = (MediaButton) findViewById(R.id.incall_keypad_button);
		muteButton = (MediaButton) findViewById(R.id.incall_mute_button);
		holdButton = (MediaButton) findViewById(R.id.incall_hold_button);
		audioSourceButton = (MediaButton) findViewById(R.id.incall_audio_source_button);
		messagesButton = (MediaButton) findViewById(R.id.incall_messages_button);

		Context context = getContext();
		flipper = (ViewFlipper) findViewById(R.id.flipper);
		// These animations play on every page change made by setDisplayedPage.
		Animation in = AnimationUtils.loadAnimation(context, R.anim.grow_from_middle);
		Animation out = AnimationUtils.loadAnimation(context, R.anim.shrink_to_middle);
		flipper.setInAnimation(in);
		flipper.setOutAnimation(out);

		contactsButton.setOnClickListener(this);
		keypadButton.setOnClickListener(this);
		muteButton.setOnClickListener(this);
		holdButton.setOnClickListener(this);
		audioSourceButton.setOnClickListener(this);
		messagesButton.setOnClickListener(this);
	}

	/**
	 * call must be non-null, since getState is read at once; the five listed states hide the panel
	 * and every other state shows it.
	 */
	public final void setCallState(JingleSession call) {
		callState = call;
		CallState2 state = call.getState();
		switch (state) {
			case OfferedToMe:
			case ReachabilityCheckForInbound:
			case Answering:
			case Terminated:
			case None:
				setVisibility(INVISIBLE);
				break;
			default:
				setVisibility(VISIBLE);
		}
	}

	public final void updateControls(CallState callState) {
		// The callState parameter shadows the session field and is only read here; canMute is
		// static, so the enabled state does not depend on the passed object.
		muteButton.setEnabled(CallState.canMute());
		muteButton.setSelected(callState.isMuted());
		holdButton.setSelected(callState.isOnHold());

		// With bluetooth the button is relabelled as an audio-source control and never shown
		// selected; without it, it acts as a speaker toggle whose selection mirrors isSpeakerOn.
		if (callState.isBluetoothAvailable()) {
			audioSourceButton.setText(R.string.call_control_audio_source);
			audioSourceButton.setImageResource(R.drawable.incall_button_source);
			audioSourceButton.setSelected(false);
			useAudioSource = true;
		} else {
			audioSourceButton.setText(R.string.call_control_speaker);
			audioSourceButton.setImageResource(R.drawable.incall_button_speaker);
			audioSourceButton.setSelected(callState.isSpeakerOn());
			useAudioSource = false;
		}
	}

	public final void setListener(ItemEventListener listener) {
		this.listener = listener;
	}

	private void dispatchEvent(int event) {
		// With no listener the click is only logged and dropped.
		if (listener != null) {
			listener.onEvent(event, callState);
		} else {
			log.info("Don't have any listener to dispatch event {}", event);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.incall_mute_button:
				// Selection is not toggled here; it reflects the last updateControls call, so the
				// code sent depends on the state reported most recently.
				if (((ImageButton) view).isSelected()) {
					dispatchEvent(8);
				} else {
					dispatchEvent(7);
				}
				break;
			case R.id.incall_keypad_button:
				dispatchEvent(5);
				break;
			case R.id.incall_audio_source_button:
				// Example: bluetooth available gives 19 whatever the selection; otherwise a
				// selected button gives 12 and an unselected one gives 11.
				if (useAudioSource) {
					dispatchEvent(19);
				} else if (((ImageButton) view).isSelected())
					dispatchEvent(12);
				else {
					dispatchEvent(11);
				}
				break;
			case R.id.incall_messages_button:
				dispatchEvent(18);
				break;
			case R.id.incall_hold_button:
				dispatchEvent(14);
				break;
			case R.id.incall_contacts_button:
				dispatchEvent(17);
				break;
		}
	}

	final void setDisplayedPage(int page) {
		// Any page other than 0 maps to child 1, so page 2 also shows the dialpad.
		int child = page == 0 ? 0 : 1;

		// Nothing happens when the child is already shown, so the animations do not replay.
		if (flipper.getDisplayedChild() != child) {
			// The dialpad is built only once, on the first switch to child 1, and inserted at
			// index 1 so that setDisplayedChild(1) reaches it.
			if (child == 1 && dialpad == null) {
				dialpad = new Dialpad(getContext(), null);
				if (pendingDialpadListener != null) {
					dialpad.setListener(pendingDialpadListener);
					pendingDialpadListener = null;
				}
				flipper.addView(dialpad, 1, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			}
			flipper.setDisplayedChild(child);
		}
	}

	/**
	 * A second call before the dialpad exists replaces the held listener.
	 */
	final void setDialpadListener(DimensionListener listener) {
		if (dialpad != null) {
			dialpad.setListener(listener);
		} else {
			pendingDialpadListener = listener;
		}
	}
}
