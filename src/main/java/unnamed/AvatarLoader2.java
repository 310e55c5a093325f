/*
 * Extends the avatar loader for an XMPP connection. It applies pushed vCard stanzas to the user
 * settings on the UI thread and asks the server for a vCard update from a background thread. It
 * also resolves group avatars: an avatar file already at the group's path is returned at once.
 * Otherwise the avatar is fetched through MediaCache on an AsyncTask and written to that path
 * before the callback fires.
 */
package unnamed;

import android.os.AsyncTask;

import com.elderix.intandroid.ElderixApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvatarLoader2 extends AvatarLoader {
    static final Logger LOG = LoggerFactory.getLogger(AvatarLoader2.class);

    public AvatarLoader2(XmppConnection holder) {
        super(holder);
    }

    @Override
    public final void registerHandlers() {
        super.registerHandlers();

        // The settings update and the analytics event run on the UI thread, not on the thread that
        // delivers the stanza. The country code is read after update(stanza), so the tracked value
        // is the one present after this stanza has been applied.
        holder.registerHandler("sip-vCard", new StanzaListener() {
            @Override
            public void handle(final XmlElement stanza) {
                UiThreads.instance.postToUi(new Runnable() {
                    @Override
                    public void run() {
                        UserSettings.instance.update(stanza);
                        ElderixApplication.getAppContext();
                        AnalyticsTracker.instance.trackSipRegistration("country-" + UserSettings.instance.getCountryCode());
                    }
                });
            }
        });
    }

    @Override
    protected final String selfAvatarPath() {
        // The file lives in the avatar directory and is named from a fixed prefix plus the raw
        // address of the configured account, so each account gets its own file.
        File f = new File(getAvatarDirectory(), "self:tktn-sip:" + ChatMessage2.getRawAddress(holder.getConfig()));
        return f.getAbsolutePath();
    }

    /**
     * Sends the update request only while credits are valid; otherwise it does nothing.
     */
    public final void refreshIfEnabled() {
        if (UserSettings.instance.isCreditsValid()) {
            requestVCardUpdate();
        }
    }

    public final void requestVCardUpdate() {
        UiThreads.instance.executeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The send does I/O, so it runs off the UI thread. A failure is only logged
                    // and is not retried.
                    holder.sendPacket("<update-vcard/>", (byte) 2);
                } catch (IOException exc) {
                    LOG.error("failed to request voicemail list", exc);
                }
            }
        });
    }

    /**
     * Returns false only after calling onFailure synchronously. True means the file already
     * existed and onSuccess was called, or a download was started. It is also true when the
     * executor rejected the task, and then neither callback fires.
     */
    public final boolean loadAvatar(final GroupContact group, final AvatarCallback callback) {
        if (holder == null || holder.getBoundJid() == null || !(group instanceof GroupContact)) {
            callback.onFailure();
            return false;
        }

        group.getIdString();
        final String groupAvatar = group.getAvatarPath();

        if (groupAvatar == null) {
            callback.onFailure();
            return false;
        }

        // An existing file at the avatar path skips the download entirely.
        File file = new File(groupAvatar);
        if (file.exists()) {
            callback.onSuccess(groupAvatar);
            return true;
        }

        AsyncTask<GroupContact, Integer, Void> task = new AsyncTask<GroupContact, Integer, Void>() {

            @Override
            protected Void doInBackground(GroupContact... params) {
                downloadAvatar(params[0], callback, group.getGroupAvatar());
                return null;
            }

        };
        // execute throws RejectedExecutionException when the task executor refuses the task. That
        // case is only logged, so the caller's callback is never invoked.
        try {
            task.execute(group);
        } catch (RejectedExecutionException exc) {
            LOG.warn("avatar loading rejected", exc);
        }
        return true;
    }

    protected static void downloadAvatar(final GroupContact group, final AvatarCallback callback, String groupAvatar) {
        // With an empty remote reference the method returns without calling either callback.
        if (StringUtils.isEmpty(groupAvatar)) {
            LOG.info("no avatar for group {}", group);
            return;
        }
        group.getGroupId();
        // The avatar reference is wrapped as a group chat message so that MediaCache can fetch it
        // as an attachment. The completion runnable then reads the attachment bytes from that
        // message.
        final GroupChatMessage m = new GroupChatMessage(group.getGroupId(), groupAvatar, group.getGroupId());
        MediaCache mediaCache = new MediaCache(m, false);

        mediaCache.fetch(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = group.getAvatarPath();
                    if (path != null) {
                        File file = new File(path);
                        // Parent directories are created first, because opening the stream fails
                        // when the directory is missing. Any IOException while writing is reported
                        // as onFailure.
                        file.getParentFile().mkdirs();
                        FileOutputStream out = new FileOutputStream(file);
                        out.write(m.getAttachment().getBytes());
                        out.close();
                        callback.onSuccess(path);
                    } else {
                        callback.onFailure();
                    }
                } catch (IOException exc) {
                    callback.onFailure();
                }
            }
        });

    }


}
