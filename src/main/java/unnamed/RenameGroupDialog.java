/*
 * A dialog fragment that asks for a new group name and passes it to the group-details fragment.
 * The host comes from the constructor or, for an instance the framework recreated, from the target
 * fragment. An empty name shows a toast and keeps the dialog open. A non-empty name renames the
 * group and then cancels the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elderix.intandroid.R;

public final class RenameGroupDialog extends DialogFragment {

	final GroupDetailsFragment host;
	
	public RenameGroupDialog() {
		this(null);
	}

	RenameGroupDialog(GroupDetailsFragment host) {
		this.host = host;
	}

	/**
	 * Same as the one-argument constructor; the byte argument is ignored.
	 */
	RenameGroupDialog(GroupDetailsFragment host, byte unused) {
		this(host);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// This local shadows the field, so the click listeners use the resolved host.
		final GroupDetailsFragment host = this.host != null ? this.host : (GroupDetailsFragment) getTargetFragment();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// The view is inflated without a parent because the builder, not a container, hosts it.
		View view = inflater.inflate(R.layout.group_details_rename_dialog, null);
		final EditText text = (EditText) view.findViewById(R.id.groupname);
		TextView save_bt = (TextView) view.findViewById(R.id.save);
		TextView cancel_bt = (TextView) view.findViewById(R.id.cancel);
		
		save_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name_str = text.getText().toString();
				if (StringUtils.isEmpty(name_str)) {
					Toast.makeText(host.getActivity(),
							"Please enter a name", Toast.LENGTH_LONG).show();
				} else {
					host.renameGroup(name_str);
					getDialog().cancel();
				}
			}
		});
		
		cancel_bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().cancel();
			}
		});

		builder.setView(view);
		Dialog dialog = builder.create();
		return dialog;
	}
}
