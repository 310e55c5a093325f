/*
 * Dialog fragment showing a message under the subscription-info title, with an OK button that
 * closes it. newInstance stores the title and message in the arguments bundle, which
 * onCreateDialog reads back, so both survive the fragment being recreated.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.elderix.intandroid.R;

public final class SubscriptionInfoDialog extends DialogFragment {

	public static SubscriptionInfoDialog newInstance(String message) {
		SubscriptionInfoDialog frag = new SubscriptionInfoDialog();
		Bundle args = new Bundle();
		args.putInt("titleId", R.string.subs_info);
		args.putString("message", message);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		int titleId = getArguments().getInt("titleId");
		String message = getArguments().getString("message");

		return new AlertDialog.Builder(getActivity())
				.setTitle(titleId)
				.setMessage(message)
				.setPositiveButton(R.string.ok, new DismissClickListener())
				.create();
	}
}
