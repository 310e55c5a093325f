/*
 * A full-screen dialog fragment that offers to leave a group, plus two more buttons that only
 * close it. Confirmation goes to the listener given at construction. When none was given, it goes
 * to the target fragment, which must then implement LeaveGroupListener.
 */
package unnamed;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.elderix.intandroid.R;

public final class LeaveGroupDialog extends DialogFragment {

	final LeaveGroupListener leaveGroupListener;

	/**
	 * The framework needs a public no-argument constructor to recreate the fragment; a recreated
	 * fragment has a null listener and falls back to the target fragment.
	 */
	public LeaveGroupDialog() {
		this(null);
	}

	public LeaveGroupDialog(LeaveGroupListener complaintListener) {
		this.leaveGroupListener = complaintListener;
	}

	@Override
	public final void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setStyle( DialogFragment.STYLE_NORMAL, R.style.Elderix_ProgressDialog );
	}

	@Override
	public final void onStart() {
		super.onStart();

		// safety check
		final Dialog dialog = getDialog();
		if ( dialog != null ) {
			// enable 'fullscreen' functionality
			dialog.getWindow().setLayout( WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT );
		}
	}

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View complainView = inflater.inflate(R.layout.leave_group_dialog, container, false);		
		TextView leaveGroupChat = (TextView) complainView.findViewById(R.id.leaveGroupChat);
		TextView deleteGroupChat = (TextView) complainView.findViewById(R.id.deleteGroupChat);
		TextView cancelGroupChat = (TextView) complainView.findViewById(R.id.cancel);

		leaveGroupChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no stored listener, the target fragment is cast. A target that does not
				// implement the interface throws ClassCastException, and a missing target skips
				// the callback.
				LeaveGroupListener listener = leaveGroupListener != null ? leaveGroupListener
						: (LeaveGroupListener) getTargetFragment();
				if (listener != null) {
					listener.onLeaveConfirmed();
				}
				// The dialog is dismissed whether or not a listener was found, and only after the
				// callback has returned.
				dismiss();
			}
		});

		deleteGroupChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		cancelGroupChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		return complainView;
	}
}
