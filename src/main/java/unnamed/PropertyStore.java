/*
 * Persists string-keyed property maps as Java-serialized files in one storage directory, one file
 * per id named id plus "-props". The directory is fixed once, at construction, from a
 * HandlerRegistry lookup that falls back to /tmp. saveProperties writes or deletes the file and
 * loadProperties reads it back; both ignore a null id and log I/O errors rather than throw them.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores properties in files.
 *
 */
public class PropertyStore
{
    private static Logger LOG = LoggerFactory.getLogger(PropertyStore.class);

    /**
     * Shared instance built when the class loads, so the registry lookup happens at that point.
     */
    public static final PropertyStore INSTANCE = new PropertyStore();

    private String storageDir;
    public PropertyStore()
    {
        // Asks the registry with a fixed key and reads the directory path from the "strval" entry
        // of the returned map; a null map means the lookup gave nothing.
        final Map<String, Object> map = HandlerRegistry.INSTANCE.create("-whar storage, whar?", (Map<String, Object>) null);
        if (map != null)
        {
            // If the map lacks "strval", storageDir becomes null, and File(null, name) then
            // resolves the name against the working directory.
            storageDir = (String) map.get("strval");
        }
        else
        {
            storageDir = "/tmp";
            LOG.warn("Didn't get the storage folder, using default {}", storageDir);
        }
    }

    public final void saveProperties(final String propertiesId, final Map<String, Object> properties)
    {
        if (propertiesId == null)
        {
            return;
        }
        
        try
        {
            // For id "abc" the file is storageDir/abc-props.
            final File file = new File(storageDir, propertiesId + "-props");
            if (properties == null)
            {
                // A null map means removal; the result of delete is not checked, so a file that is
                // already missing causes no error.
                file.delete();
            }
            else
            {
                final FileOutputStream fileOutputStream = new FileOutputStream(file);
                final ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
                try
                {
                    // The map and every value in it must be Serializable; otherwise writeObject
                    // throws NotSerializableException, an IOException that is caught below.
                    objectOutputStream.writeObject(properties);
                }
                finally
                {
                    objectOutputStream.close();
                }
            }
        }
        catch (IOException e)
        {
            // The two placeholders are passed as an array with the exception last, which SLF4J
            // logs with its stack trace.
            LOG.error("Failed to write properties {} for {}", new Object[]{properties, propertiesId}, e);
        }
    }

    public final Map<String, Object> loadProperties(final String propertiesId)
    {
        if (propertiesId == null)
        {
            return null;
        }

        try
        {
            final File file = new File(storageDir, propertiesId + "-props");
            // A missing file throws FileNotFoundException, which is handled below as having no
            // properties: it returns null and logs nothing.
            final FileInputStream fileInputStream = new FileInputStream(file);
            final ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            try
            {

                //noinspection unchecked
                return (Map<String, Object>) objectInputStream.readObject();
            }
            finally
            {
                objectInputStream.close();
            }
        }
        catch (FileNotFoundException ignored)
        {
        }
        catch (IOException e)
        {
            LOG.error("Failed to read properties {}", propertiesId, e);
        }
        catch (ClassNotFoundException e)
        {
            LOG.error("Failed to read properties {}", propertiesId, e);
        }
        // Null here means either that nothing was stored or that the read failed; callers cannot
        // tell which.
        return null;
    }
}
