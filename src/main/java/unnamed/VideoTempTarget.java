package unnamed;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

/**
 * Represents information about temporary video
 * file capture on Android device.
 *
 */
public final class VideoTempTarget {

	private static String tempPath = "/sdcard/videopicktmp.mp4";
	/**
	 * Every instance shares this one fixed path, so each new capture overwrites the last.
	 */
	public static Uri tempUri = Uri.fromFile(new File(tempPath));
	
	private final Activity activity;
	
	/**
	 * Creates a new instance of this {@link VideoTempTarget}.
	 */
	public VideoTempTarget(final Activity activity) {
		this.activity = activity;
	}

	public final Activity getActivity() {
		return activity;
	}

}
