package unnamed;

import java.io.File;

/**
 * Where downloads are kept.
 */
public final class FileLocator {
	/** The file called name in dir. */
	public static File child(File dir, String name) {
		return new File(dir, name);
	}
}
