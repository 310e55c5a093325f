/*
 * Fetches a named ringtone into the app's private "ringes" directory and reports the outcome on
 * the UI thread. download does the work on a background thread: a file already present under that
 * name counts as success at once; otherwise it is requested over HTTP, fully read into memory and
 * written to that file. Success runs the callbacks' onSuccess, while any failure shows a toast
 * with the reason and then runs onFailure.
 */
package unnamed;

import android.content.Context;

import com.elderix.intandroid.ElderixApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RingtoneDownloader {
    
    static final Logger LOG = LoggerFactory.getLogger(RingtoneDownloader.class);
    final FileLocator downloadPaths;
    private final Context context;
    
    public RingtoneDownloader(final Context context, final FileLocator downloadPaths) {
        this.downloadPaths = downloadPaths;
        this.context = context;
    }
    
    /**
     * The directory is obtained on the calling thread; existence check, request and file write all
     * run in the background task.
     */
    public final void download(final String name, final Callbacks callbacks) {
        final FileLocator downloadPaths = this.downloadPaths;
        final File dir = this.context.getDir("ringes", 0);
        UiThreads.instance.executeInBackground(new Runnable() {
            @Override
            public final void run() {
                final File child = FileLocator.child(dir, name);
                // A cached file is reported as done without any network access.
                if (child.exists()) {
                    notifyDone(callbacks, child);
                    return;
                }
                final FileLocator downloadPaths = RingtoneDownloader.this.downloadPaths;
                final String string = "http://content.example/ringtones/" + name;
                RingtoneDownloader.LOG.info("Trying to download {} from {}", name, string);
                final DefaultHttpClient apacheHttpClient = new DefaultHttpClient();
                final HttpGet httpGet = new HttpGet(string);
                try {
                    final HttpResponse execute = apacheHttpClient.execute(httpGet);
                    final int statusCode = execute.getStatusLine().getStatusCode();
                    // Any status above 299 is a failure; 200 to 299 are all written to disk.
                    if (statusCode > 299) {
                        notifyFailed(callbacks, "Failed to download, server error " + statusCode);
                        return;
                    }
                    // The whole body is held in memory before the file is opened.
                    final byte[] byteArray = EntityUtils.toByteArray(execute.getEntity());
                    final FileOutputStream fileOutputStream = new FileOutputStream(child);
                    fileOutputStream.write(byteArray);
                    fileOutputStream.close();
                    notifyDone(callbacks, child);
                }
                catch (IOException ex) {
                    RingtoneDownloader.LOG.error("Failed to download " + name, ex);
                    notifyFailed(callbacks, "Failed to download, connection error occurred: " + ex.getMessage());
                }
                catch (Exception ex2) {
                    RingtoneDownloader.LOG.error("Failed to download " + name, ex2);
                    notifyFailed(callbacks, "Failed to download: " + ex2.getMessage());
                }
            }
        });
    }
    
    /**
     * The file argument is not passed on; callers only learn that the ringtone is available.
     */
    private static void notifyDone(final Callbacks callbacks, final File file) {
        UiThreads.runOnUi(new Runnable() {
            @Override
            public final void run() {
                callbacks.onSuccess.run();
            }
        }, true);
    }
    
    private static void notifyFailed(final Callbacks callbacks, final String s) {
        UiThreads.runOnUi(new Runnable() {
            @Override
            public final void run() {
                // The toast is shown before onFailure runs, both on the UI thread.
                ElderixApplication.showToast(s, 0);
                callbacks.onFailure.run();
            }
        }, true);
    }
}
