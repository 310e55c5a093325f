/*
 * Handles voicemail in three ways: it sends requests as packets on a background thread, handles
 * server stanzas through registered handlers, and downloads audio over HTTP into app storage.
 * setListener and deleteMessage fill one shared listener slot. The next vm-list stanza or send
 * failure delivers to that listener on the UI thread and clears it, so a newer listener displaces
 * an older one. pendingDownloads deduplicates downloads by message id. An id is added on the
 * calling thread and removed on the UI thread when its result is reported.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import com.elderix.intandroid.ElderixApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoicemailManager extends AbstractXmppModule {
    static final Logger LOG = LoggerFactory.getLogger(VoicemailManager.class);
    /**
     * Ids with a download in flight, so a repeated request for the same message does not start a
     * second transfer.
     */
    final Set<String> pendingDownloads = new HashSet<String>();
    VoicemailListener listener;
    /**
     * Created on the first downloadMessage call and reused afterwards.
     */
    private File voicemailDir = null;

    public VoicemailManager(XmppConnection holder) {
        super(holder);
    }

    @Override
    public final void registerHandlers() {
        super.registerHandlers();

        holder.registerHandler("vm-notification", new StanzaListener() {
            @Override
            public void handle(XmlElement stanza) {
                // The sync request goes to the background and the history refresh to the UI thread
                // independently, so they may finish in either order.
                UiThreads.instance.executeInBackground(new Runnable() {
                    public void run() {
                        try {
                            holder.sendPacket("<vm-sync/>", (byte) 2);
                        } catch (IOException exc) {
                            LOG.error("failed to request voicemail list", exc);
                        }
                    }
                });

                UiThreads.instance.postToUi(new Runnable() {
                    public void run() {
                        CallHistory.INSTANCE.notifyVoicemailsChanged();
                    }
                });
            }
        });

        holder.registerHandler("vm-unread-count", new StanzaListener() {
            @Override
            public void handle(XmlElement stanza) {
                // Integer.valueOf throws NumberFormatException unless the text is a plain integer;
                // "3" gives 3.
                final int count = Integer.valueOf(stanza.text);
                final String acc = ChatMessage2.formatTktnAddress(getSession().config);
                UiThreads.instance.postToUi(new Runnable() {
                    public void run() {
                        CallHistory.INSTANCE.setUnreadCount(count, acc);
                    }
                });
            }
        });

        holder.registerHandler("vm-list", new StanzaListener() {
            @Override
            public void handle(XmlElement stanza) {
                // A null stanza is reported to the waiting listener as a failure.
                if (stanza == null) {
                    notifyFailure();
                    return;
                }

                final List<VoicemailItem> items = new ArrayList<VoicemailItem>();

                for (XmlElement xml : stanza.children) {
                    VoicemailItem vm = new VoicemailItem();
                    // A missing or non-numeric timestamp makes Long.valueOf throw, abandoning the
                    // whole list.
                    vm.timestamp = Long.valueOf(xml.attributes.get("timestamp"));
                    vm.from = xml.attributes.get("from");
                    String len = xml.attributes.get("length");
                    // A missing length becomes -1, marking an unknown duration rather than zero
                    // seconds.
                    if (len == null) {
                        len = "-1";
                    }
                    vm.duration = Integer.valueOf(len);
                    vm.id = xml.attributes.get("id");
                    vm.unread = StringUtils.areEqual(xml.attributes.get("unread"), "true");
                    vm.resourceUrl = xml.attributes.get("resource-url");
                    if (StringUtils.isEmpty(vm.resourceUrl)) {

                    }
                    vm.callerName = xml.attributes.get("remote-name");
                    vm.synced = true;
                    items.add(vm);
                }

                // newest first
                Collections.sort(items, new Comparator<VoicemailItem>() {
                    @Override
                    public int compare(VoicemailItem lhs, VoicemailItem rhs) {
                        // Descending order: lhs 200 and rhs 100 give rhs - lhs = -100, so the
                        // result is -1 and lhs sorts first.
                        if (lhs.timestamp == rhs.timestamp) return 0;
                        return rhs.timestamp - lhs.timestamp < 0 ? -1 : 1;
                    }
                });

                // Read and cleared on the UI thread, so each listener gets the list at most once;
                // with no listener set the parsed list is dropped.
                UiThreads.instance.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onListLoaded(items);
                            listener = null;
                        }
                    }
                }, true);
            }
        });
    }

    /**
     * Later results go to nobody; a request already sent is not withdrawn.
     */
    public final void clearListener() {
        listener = null;
    }

    public final void setListener(VoicemailListener listener) {
        this.listener = listener;
        UiThreads.instance.executeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    holder.sendPacket("<vm-get-list/>", (byte) 2);
                } catch (IOException exc) {
                    LOG.error("failed to request voicemail list", exc);
                    notifyFailure();
                }
            }
        });
    }

    /**
     * Sets no listener, so a send failure reaches whichever listener setListener or deleteMessage
     * left waiting.
     */
    public final void markRead(final String id) {
        UiThreads.instance.executeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    holder.sendPacket(String.format("<vm-mark-read id=\"%s\"/>", id), (byte) 2);
                } catch (IOException exc) {
                    LOG.error("failed to request voicemail list", exc);
                    notifyFailure();
                }

            }
        });
    }

    public final void deleteMessage(final String id, final VoicemailListener listener) {
        // Shares the single listener slot with setListener; this listener is notified by the next
        // vm-list stanza or by a send failure.
        this.listener = listener;
        UiThreads.instance.executeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    holder.sendPacket(String.format("<vm-delete id=\"%s\"/>", id), (byte) 2);
                } catch (IOException exc) {
                    LOG.error("failed to request voicemail list", exc);
                    notifyFailure();
                }
            }
        });
    }

    public final void downloadMessage(final VoicemailItem item, final PlayerHolder callback) {
        if (voicemailDir == null) {
            // Before API 17 the directory is dataDir itself; on those versions downloadFile writes
            // through openFileOutput rather than to this path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                voicemailDir = new File(holder.config.dataDir);
            } else {
                voicemailDir = new File(holder.config.dataDir, "/voicemail/");
            }
            voicemailDir.mkdirs();
        }

        // File names are spvm2- plus the id, e.g. id 42 gives spvm2-42; an id carrying path
        // segments could resolve elsewhere, which the next check catches.
        final File file = new File(voicemailDir, fileNameFor(item.id));
        // A path escaping voicemailDir is reported as a failure on the UI thread without touching
        // pendingDownloads.
        if (!isWithinDirectory(voicemailDir, file)) {
            LOG.warn("Voicemail file {} is outside of {}", file, voicemailDir);
            UiThreads.instance.runOnUi(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(item.id, null, "Failed to download message");
                }
            }, true);
        } else if (file.exists()) {
            // An existing file is treated as complete and returned without a network request.
            notifyDownloaded(item.id, file, callback);
        } else if (pendingDownloads.contains(item.id)) {
            // already being downloaded
        } else {
            // Marked before the background task runs, so another request for this id is ignored
            // until the result is reported; that second caller's callback is never invoked.
            pendingDownloads.add(item.id);
            UiThreads.instance.executeInBackground(new Runnable() {
                @Override
                public void run() {
                    // downloadFile returns 0 on success, the HTTP status on a non-200 reply, or -1
                    // on I/O failure; a 404 reply gives "error 404".
                    final int error = downloadFile(item.resourceUrl, item.id, file);
                    if (error == 0) {
                        notifyDownloaded(item.id, file, callback);
                    } else {
                        final String errorStr = String.format("Failed to download message,  error %d", error);
                        UiThreads.instance.runOnUi(new Runnable() {
                            @Override
                            public void run() {
                                // Removed before the callback runs, so the callback may retry the
                                // same id.
                                pendingDownloads.remove(item.id);
                                callback.onResult(item.id, null, errorStr);
                            }
                        }, true);
                    }
                }
            });
        }
    }

    private void notifyDownloaded(final String id, final File file, final PlayerHolder callback) {
        UiThreads.instance.runOnUi(new Runnable() {
            @Override
            public void run() {
                pendingDownloads.remove(id);
                callback.onResult(id, file, null);
            }
        }, true);
    }

    final void notifyFailure() {
        UiThreads.instance.runOnUi(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailure();
                    listener = null;
                }
            }
        }, true);
    }

    private static String fileNameFor(String id) {
        return "spvm2-" + id;
    }

    private static boolean isWithinDirectory(File dir, File file) {
        try {
            // Canonical paths resolve ".." and symbolic links; the trailing separator stops a
            // sibling such as /data/voicemail2 from passing as inside /data/voicemail.
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException exc) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }


    static int downloadFile(String resourceUrl, String id, File file) {
        int err = -1;

        try {
            URL url = new URL(resourceUrl);

            HttpURLConnection conn;
            conn = (HttpURLConnection) url.openConnection();

            conn.setConnectTimeout(60000);
            conn.setReadTimeout(65000);
            conn.setDoInput(true);
            conn.setDoOutput(false);
            conn.setUseCaches(false);
            // Redirects are not followed, so a 302 comes back as error 302 instead of a download.
            conn.setInstanceFollowRedirects(false);
            conn.setAllowUserInteraction(false);
            conn.setRequestMethod("GET");

            AppSettings settings = AppSettings.instance;

            conn.setRequestProperty("platform", "Android");
            conn.setRequestProperty("tktn-id", "a-" + DeviceIds.deviceKey);
            conn.setRequestProperty("tktn-version", settings.getAppVersionName());
            conn.setRequestProperty("Accept-Encoding", "gzip");

            int status = conn.getResponseCode();
            // Every status other than 200, including other 2xx codes, is returned unchanged as the
            // error value.
            err = status;

            if (status == HttpURLConnection.HTTP_OK) {
                InputStream fis = conn.getInputStream();
                FileOutputStream fos;
                // Below API 17 the bytes go to the app-private file of the same name, not to the
                // file argument.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Context ctx = ElderixApplication.getAppContext();
                    fos = ctx.openFileOutput(fileNameFor(id), Context.MODE_PRIVATE);
                } else {
                    fos = new FileOutputStream(file);
                }
                byte[] buf = new byte[4096];
                int r;
                while ((r = fis.read(buf)) != -1) {
                    fos.write(buf, 0, r);
                }
                fos.flush();
                fos.close();
                fis.close();
                err = 0;
            }

        } catch (IOException exc) {
            // Deleting the partial file keeps the exists check in downloadMessage from later
            // treating it as complete.
            file.delete();
            err = -1;
        }

        return err;
    }

}
