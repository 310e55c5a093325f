package com.elderix.intandroid.ui.messaging;

import android.view.View;

/**
 * Close button: clears the handoff state, then ends the viewer.
 */
final class AttachmentViewer$2 implements View.OnClickListener {
	AttachmentViewer$2(AttachmentViewer v)
	{
		this.viewer = v;
	}
    @Override
    public final void onClick(View v){
    	AttachmentViewer.clearPendingAttachment();
    	this.viewer.finish();
    }
    private AttachmentViewer viewer;
}
