/*
 * Handles the Invite button of the dialog from showInviteDialog. It sends an invite email to the
 * one stored address, which also serves as the subject-line argument, then closes the dialog.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

final class InviteClickListener implements DialogInterface.OnClickListener {
    private Context context;
    private String address;

    InviteClickListener(final Context context, final String destination) {
        this.context = context;
        address = destination;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // A null contact is passed because only the email action is used here.
        final ContactActions ca = new ContactActions(context, null);
        ca.sendInviteEmail(new String[]{address}, address, null);
        dialog.dismiss();
    }
}
