/*
 * Displays one pending attachment that callers pass through static fields: either a bitmap image,
 * or a video path with an optional thumbnail and a play button. Callers set pendingImage or
 * videoPath before launching. onCreate finishes at once if both are null. Close and back both
 * clear all three fields, so the next launch starts empty. Play opens the video in another app
 * through a FileProvider content URI and grants it read access.
 */
package com.elderix.intandroid.ui.messaging;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.elderix.intandroid.R;
import com.elderix.intandroid.base.activity.ElderixActivity;

import java.io.File;

public class AttachmentViewer extends ElderixActivity {

	/**
	 * These statics live beyond any single activity instance and stay set until
	 * clearPendingAttachment runs.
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

		// With nothing pending there is nothing to show, so the layout is never inflated.
		if (pendingImage == null && videoPath == null) {
			finish();
			return;
		}

		setContentView(R.layout.attachment_viewer);
		
		ImageView iv = (ImageView) findViewById(R.id.image);
		
		ImageButton playVideo = (ImageButton)findViewById(R.id.video_play_button);
		
		// If both an image and a video are set, the image becomes the view's source and the
		// thumbnail its background, and the play button ends up visible because the video branch
		// runs second.
		if (pendingImage != null) {
			playVideo.setVisibility(View.GONE);
			iv.setImageBitmap(pendingImage);
		}
		if (videoPath != null) {
			Bitmap m;
			if (videoThumbnail != null) 
			{
				iv.setBackground(new BitmapDrawable(getResources(), videoThumbnail));
			} else
			{
				// When no thumbnail was supplied, one is generated from the video file each time
				// the screen is created.
				m = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
				iv.setBackground(new BitmapDrawable(getResources(), m));
			}
			playVideo.setVisibility(View.VISIBLE);
			playVideo.setOnClickListener(new PlayVideoClickListener(this));
		}
		
		Button close = (Button) findViewById(R.id.close);
		close.setOnClickListener(new CloseClickListener(this));
	}

	/**
	 * Resets all three fields to null; the checks do not change the outcome.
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
	
	@Override
	protected final boolean allowBackPress() {
		// Clearing before allowing back keeps a stale attachment from reappearing on the next
		// launch.
		clearPendingAttachment();
		return true;
	}

	static final class PlayVideoClickListener implements View.OnClickListener {
		PlayVideoClickListener(AttachmentViewer v)
		{
			this.viewer = v;
		}
	    @Override
	    public final void onClick(View v){
	          File f = new File(AttachmentViewer.videoPath);
	          if (!f.exists())
	          {
	                Toast.makeText(this.viewer, "File not found.", Toast.LENGTH_SHORT).show();
	                return;
	          }
	          
	              try {
	                      // The authority must match a FileProvider declared for the app, and the
	                      // file must lie under one of that provider's configured paths.
	                      Uri uriForFile = FileProvider.getUriForFile(this.viewer,
	                                  "com.elderix.intandroid.fileprovider", f);
	                      Intent intent = new Intent(Intent.ACTION_VIEW, uriForFile);
	                      intent.setDataAndType(uriForFile, "video/*");
	                      intent.putExtra(Intent.EXTRA_STREAM, uriForFile);
	                      // setFlags replaces any other flags; the read grant lets the receiving
	                      // player open the content URI.
	                      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

	                      this.viewer.startActivity(intent);
	              } catch (ActivityNotFoundException e) {
	                      Toast.makeText(this.viewer, "Failed to find a video player.", Toast.LENGTH_SHORT).show();
	              } 
	      
	    }
		private AttachmentViewer viewer;
	}

	static final class CloseClickListener implements View.OnClickListener {
		CloseClickListener(AttachmentViewer v)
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
}
