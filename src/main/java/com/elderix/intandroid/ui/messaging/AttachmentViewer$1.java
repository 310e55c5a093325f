package com.elderix.intandroid.ui.messaging;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import java.io.File;

/**
 * Plays the pending video in an external player through a content URI.
 */
final class AttachmentViewer$1 implements View.OnClickListener {
	AttachmentViewer$1(AttachmentViewer v)
	{
		this.viewer = v;
	}
    @Override
    public final void onClick(View v){
          File f = new File(AttachmentViewer.videoPath);
          // The file can be gone by the time of the click, so this is checked before a URI is
          // built.
          if (!f.exists())
          {
                Toast.makeText(this.viewer, "File not found.", Toast.LENGTH_SHORT).show();
                return;
          }
          
              try {
                      // The authority string must match the FileProvider declared in the manifest,
                      // or getUriForFile throws IllegalArgumentException, which this catch does
                      // not handle.
                      Uri uriForFile = FileProvider.getUriForFile(this.viewer,
                                  "com.elderix.intandroid.fileprovider", f);
                      Intent intent = new Intent(Intent.ACTION_VIEW, uriForFile);
                      intent.setDataAndType(uriForFile, "video/*");
                      intent.putExtra(Intent.EXTRA_STREAM, uriForFile);
                      // Grants the receiving player read access to the URI; without it the player
                      // cannot open the file.
                      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                      this.viewer.startActivity(intent);
              } catch (ActivityNotFoundException e) {
                      Toast.makeText(this.viewer, "Failed to find a video player.", Toast.LENGTH_SHORT).show();
              } 
      
    }
	private AttachmentViewer viewer;
}
