package com.elderix.intandroid.ui.messaging;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.base.activity.ElderixActivity;

/**
 * Full-screen preview of one pending image or video, handed over through static fields set before
 * launch.
 */
public class AttachmentViewer extends ElderixActivity {

	/**
	 * Static, so the bitmap outlives this activity until clearPendingAttachment runs; every exit
	 * path here clears it.
	 */
	public static Bitmap pendingImage = null;
	public static String videoPath = null;
	public static Bitmap videoThumbnail = null;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Nothing to show, so the activity closes before inflating its layout.
		if (pendingImage == null && videoPath == null) {
			finish();
			return;
		}

		setContentView(R.layout.attachment_viewer);
		
		ImageView iv = (ImageView) findViewById(R.id.image);
		
		ImageButton playVideo = (ImageButton)findViewById(R.id.video_play_button);
		
		if (pendingImage != null) {
			playVideo.setVisibility(View.GONE);
			iv.setImageBitmap(pendingImage);
		}
		// When both an image and a video path are set, the video branch runs last and leaves the
		// play button visible.
		if (videoPath != null) {
			Bitmap m;
			if (videoThumbnail != null) 
			{
				iv.setBackground(new BitmapDrawable(getResources(), videoThumbnail));
			} else
			{
				// No thumbnail was supplied, so one is generated from the file on the UI thread;
				// the result can be null.
				m = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
				iv.setBackground(new BitmapDrawable(getResources(), m));
			}
			playVideo.setVisibility(View.VISIBLE);
			playVideo.setOnClickListener(new AttachmentViewer$1(this));
		}
		
		Button close = (Button) findViewById(R.id.close);
		close.setOnClickListener(new AttachmentViewer$2(this));
	}

	/**
	 * Resets all handoff fields so the next launch starts empty.
	 */
	static void clearPendingAttachment()
	{
		if (pendingImage != null) {
			pendingImage = null;
		}
		if (videoPath != null) {
			videoPath = null;
		}
		if (videoThumbnail != null) {
			videoThumbnail = null;
		}		
	}
	
	/**
	 * Back is allowed, but the pending attachment is cleared first.
	 */
	@Override
	protected final boolean allowBackPress() {
		clearPendingAttachment();
		return true;
	}
}
