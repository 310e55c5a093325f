/*
 * Loads a photo from a content URI as a bitmap reduced toward screen size and turned upright by
 * its EXIF orientation. The file path used for the EXIF read comes from the media store for
 * gallery picks, or otherwise from the fixed temporary file behind tmpUri, while the pixels are
 * always read through the URI. A bounds-only pass picks the sample size, and decoding then retries
 * with coarser sampling after out-of-memory errors.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ImageLoader {
	private static final Logger log = LoggerFactory.getLogger(ImageLoader.class);

	private final Activity activity;
	
	private static String tmpPath = "/sdcard/imagepicktmp.jpg";
	/**
	 * Points at tmpPath, the file whose EXIF the non-gallery branch reads.
	 */
	public static Uri tmpUri = Uri.fromFile(new File(tmpPath));
	
	public ImageLoader(Activity owner){
		this.activity = owner;
	}
	
	public final Bitmap loadBitmap(final Uri photoUri, ImageSource imSource) {
		String imagePath;
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		// The target box is portrait 640x960 by default and becomes landscape 960x640 for normal
		// or 180-degree orientation.
		int width = 640;
		int height = 960;
		int scale = 1;
		final ContentResolver resolver = activity.getContentResolver();
		
		try {
			if (imSource == ImageSource.Gallery) {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = activity.getContentResolver().query(photoUri, filePathColumn, null, null, null);
				int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	
				cursor.moveToFirst();
	
				// The path is taken from the first row's DATA column; a null or empty cursor
				// throws and lands in the catch below.
				imagePath = cursor.getString(columnIndex);
				cursor.close();
			} else {
				imagePath = ImageLoader.tmpPath;
			}
			
			final File src = new File(imagePath);
			final ExifInterface exif = new ExifInterface(src.getPath());
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			
	        if (orientation == ExifInterface.ORIENTATION_ROTATE_180 || orientation == ExifInterface.ORIENTATION_NORMAL){
	        	width = 960;
	        	height = 640;
	        }
	        
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			
			InputStream in = resolver.openInputStream(photoUri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			
			// scale grows until either side fits: a 3000x2000 image against 960x640 passes scales
			// 1 to 3 and stops at 4, since 3000/4 = 750 is no longer above 960.
			for (scale = 1; options.outWidth / scale > width && options.outHeight / scale > height; scale++);
		} catch (Exception e) {
			// Any failure here keeps orientation and scale as set so far, so decoding still goes
			// ahead, unrotated and possibly at full size.
			log.error("failed to get orientation", e);
		}

		// Each out-of-memory error raises scale by one; once it passes 16 the loop ends and null
		// is returned.
		while (scale <= 16){
			InputStream in = null;
			
			try{
				in = resolver.openInputStream(photoUri);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = scale;
				Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
				Matrix matrix = new Matrix();
				// 6, 3 and 8 are ExifInterface's ORIENTATION_ROTATE_90, ROTATE_180 and ROTATE_270;
				// mirrored orientations are returned as decoded.
				switch (orientation){
				case 6:
					matrix.postRotate(90);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					break;
				case 3:
					matrix.postRotate(180);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					break;
				case 8:
					matrix.postRotate(270);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					break;
				}
				return bitmap; 
			} catch(OutOfMemoryError e){
				// retry with a coarser sample size
				scale++;
			} catch(FileNotFoundException e){
				// A missing file or a read error shows a toast and ends the loop, so the method
				// returns null.
				Toast.makeText(activity, "The image seems to be missing", Toast.LENGTH_SHORT).show();
				break;
			} catch(IOException e){
				Toast.makeText(activity, "Failed to read the image", Toast.LENGTH_SHORT).show();
				break;
			} finally{
				try{
					if (in != null){
						in.close();
					}
				} catch(Exception e){
				}	
			}
		}
		
		return null;
	}
}
