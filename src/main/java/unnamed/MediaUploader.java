/*
 * Uploads one attachment in two steps and reports each stage through UploadState. startUpload asks
 * the signature service for an upload ticket, passing an UploadCallback that marks failures.
 * performUpload then sends the data with an HTTP PUT to the ticket's URL, sets the attachment's
 * media URL on success and keeps a copy of a video at its local cache path. Every state change is
 * stored at once and announced with a ptstch event on the UI thread.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MediaUploader extends BaseEntity<MediaUploader> {
    static final Logger log = LoggerFactory.getLogger(MediaUploader.class.getSimpleName());
    private static final String USER_AGENT = "Chatapp-android " + AppSettings.instance.getAppVersionName();

    /**
     * Null until startUpload sets Signature.
     */
    private UploadState state;
    /**
     * Only set on failure, to a short message for display.
     */
    private String statusText = null;
    private final MessageAttachment attachment;
    /**
     * account and path must be set before startUpload, which reads the username and sends path
     * with the ticket request.
     */
    public Account2 account;
    public String path;

    public MediaUploader(MessageAttachment attachment) {
        this.attachment = attachment;
    }

    public final UploadState getState() {
        return this.state;
    }

    public final String getStatusText() {
        return this.statusText;
    }

    public final MediaType getMediaType() {
        return this.attachment.getKind();
    }

    /**
     * The field changes at once on the calling thread while the event fires later on the UI
     * thread, so a listener sees whatever state is current when it runs.
     */
    private void setState(UploadState uploadState) {
        this.state = uploadState;
        UiThreads.postToUi(new Runnable() {
            public final void run() {
                try {
                    fireEvent("ptstch", (Object) null);
                    return;
                } catch (IOException e) {
                    // a failed stage change notification is ignored
                }
            }
        });
    }

    public final void startUpload()
    {
        // Signature marks the wait for the upload ticket; the digest and size go with the request,
        // the size as text.
        setState(UploadState.Signature);
        UploadCallback callback = new UploadCallback(this);
        SignatureService.instance.getDataHandler().requestUploadTicket(this.attachment.getDigest(), "" + this.attachment.getSize(),
                this.attachment.getMimeType(), this.account.getUsername(), this.path, new Object(), callback);
    }

    /**
     * These static helpers let UploadCallback reach the private status text and state setter;
     * setStatusText returns the text it stored.
     */
    public static String setStatusText(MediaUploader uploader, String text) {
        uploader.statusText = text;
        return text;
    }

    public static void setState(MediaUploader uploader, UploadState state) {
        uploader.setState(state);
    }

    /**
     * Moves the state from AWS to Done or Error, setting statusText on failure.
     */
    public static void performUpload(MediaUploader _this, UploadTicket ticket) {
        boolean uploadSuccess = false;
        _this.setState(UploadState.AWS);
        try {
            final String uploadUrl = ticket.url;
            HttpURLConnection conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(40000);
            conn.setAllowUserInteraction(false);
            conn.setDoOutput(true);
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("User-Agent", USER_AGENT);
            conn.setRequestProperty("Content-Type", _this.attachment.getMimeType());
            conn.setRequestProperty("Authorization", "AWS YOUR_AWS_ACCESS_KEY_ID:" + ticket.signature);
            conn.setRequestProperty("Content-Md5", _this.attachment.getDigest());
            conn.setRequestProperty("Content-Length", "" + _this.attachment.getSize());
            conn.setRequestProperty("Date", ticket.date);

            // Ticket headers are applied after the fixed ones, and setRequestProperty overwrites,
            // so a ticket header with the same name replaces the fixed value.
            if (ticket.headers != null) {
                for (java.util.Map.Entry<String, String> header : ticket.headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }

            java.io.OutputStream stream = conn.getOutputStream();
            // Images are sent from their in-memory bytes; other kinds write themselves to the
            // stream.
            if (_this.attachment.getKind() == MediaType.IMAGE) {
                stream.write(_this.attachment.getBytes());
            } else {
                _this.attachment.writeTo(stream);
            }
            stream.close();

            int code = conn.getResponseCode();
            // Codes above 299 fail the upload; on success the public media URL is built from the
            // ticket id.
            if (code > 299) {
                uploadSuccess = false;
                _this.statusText = "Upload send error.";
            } else {
                uploadSuccess = true;
                String url = "http://media.example/" + ticket.id;
                _this.attachment.setUrl(url);
            }
        } catch (IOException e) {
            uploadSuccess = false;
            log.error("failed to upload:" + e.toString());
            _this.statusText = "Upload error.";
        }
        if (!uploadSuccess) {
            _this.setState(UploadState.Error);
            return;
        }
        // A sent video is also saved to the app-storage path resolvePath gives for its new URL,
        // where MediaCache looks for it; a failed copy is only logged and the upload still ends
        // Done.
        if (_this.attachment.getKind() == MediaType.VIDEO) {
            try {
                _this.attachment.saveTo(MediaCache.resolvePath(_this.attachment.getUrl(), true));
            } catch (IOException ioException) {
                log.error("failed to copy file to local cache {}", ioException.toString());
            }
        }

        _this.setState(UploadState.Done);
    }
}
