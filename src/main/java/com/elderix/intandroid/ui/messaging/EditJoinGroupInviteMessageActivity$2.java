package com.elderix.intandroid.ui.messaging;

import android.view.View;

/**
 * Cancel closes without sending; onDestroy still sets the same result.
 */
final class EditJoinGroupInviteMessageActivity$2 implements View.OnClickListener {
	EditJoinGroupInviteMessageActivity$2(EditJoinGroupInviteMessageActivity activity)
	{
		this.activity = activity;
	}

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
    
	private EditJoinGroupInviteMessageActivity activity;
}
