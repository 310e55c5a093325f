/*
 * Opens a named audio file as a classpath resource stream under a fixed package folder.
 */
package unnamed;

import java.io.InputStream;

public final class AudioResources {
	
	public static final InputStream openAudio(final String name) {
		final String resPath = "/com/elderix/intandroid/utils/audio/" + name;

		return AudioResources.class.getResourceAsStream(resPath);
	}

}
