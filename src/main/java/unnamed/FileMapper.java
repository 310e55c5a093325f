/*
 * Strategy that supplies the target file for an object and writes its bytes.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public interface FileMapper<T> {
	public File getFile(T thing, FileAction action);
	public void writeTo(T thing, OutputStream os) throws IOException;
}
