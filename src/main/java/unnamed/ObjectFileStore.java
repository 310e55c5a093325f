/*
 * Persists objects to files through a FileMapper, which picks each object's file and writes its
 * bytes. Write and close errors are logged rather than thrown, so one failing object in saveAll
 * does not stop the rest. A null file from the mapper means the object is skipped.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectFileStore<T> {
  private static final Logger LOG = LoggerFactory.getLogger(ObjectFileStore.class);
	
	private final FileMapper<T> mapper;
	
	
	public ObjectFileStore(FileMapper<T> mapper) {
		this.mapper = mapper;
	}


	public final void saveAll(Iterable<T> things) {
		// Remembers directories already passed to mkdirs, so each one is created at most once per
		// batch.
		Set<File> directories = new HashSet<File>();
		FileMapper<T> mapper = this.mapper;
		for(T thing : things) {
			File file = mapper.getFile(thing, FileAction.SAVE);
			if(file != null) {
				File dir = file.getParentFile();
				if(!directories.contains(dir)) {
					directories.add(dir);
					dir.mkdirs();
				}
				FileOutputStream os = null;
				try {
				  // FileOutputStream truncates an existing file before the mapper writes to it.
				  os = new FileOutputStream(file);
				  mapper.writeTo(thing, os);
				} catch(IOException e) {
					LOG.warn("failed to save object " + thing, e);
				} finally {
				  // The stream is closed in finally, so it is released even when writeTo throws.
				  if(os != null) {
				    try {
	            os.close();
	          } catch(IOException e) {
	            LOG.warn("failed close file while saving object " + thing, e);
	          }
				  }
				}
			}
		}
	}
	
	public final void save(T thing) {
	  FileOutputStream os = null;
		try {
			File file = mapper.getFile(thing, FileAction.SAVE);
			if(file == null) {
				return;
			}
			// Unlike saveAll, save calls mkdirs on every call, because it has no set of known
			// directories.
			file.getParentFile().mkdirs();
			os = new FileOutputStream(file);
			mapper.writeTo(thing, os);
		} catch(IOException e) {
			LOG.warn("failed to save object " + thing, e);
    } finally {
      if(os != null) {
        try {
          os.close();
        } catch(IOException e) {
          LOG.warn("failed close file while saving object " + thing, e);
        }
      }
		}
	}
	
	public final void delete(T thing) {
		// The mapper is asked with DELETE, so it may return a different file than it does for
		// SAVE.
		File file = mapper.getFile(thing, FileAction.DELETE);
		if(file != null) {
			file.delete();
		}
	}
}
