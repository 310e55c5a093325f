/*
 * Turns a media link in a message's text into the message's attachment. register keeps locally
 * created attachments in a shared map keyed by URL. fetch, on an AsyncTask, takes the first media
 * URL from the text and either removes a matching map entry or downloads from the storage host: it
 * saves videos to files or shows a placeholder, reads images into memory and, with the SMS
 * attachments setting on, copies to public folders the media scanner is told about. resolvePath
 * maps a media URL to its local file name, and the two write methods copy a stream to disk and
 * count its bytes.
 */
package unnamed;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MediaCache {
    static final Logger log = LoggerFactory.getLogger(MediaCache.class.getSimpleName());
    static final String USER_AGENT = "Chatapp-android " + AppSettings.instance.getAppVersionName();
    /**
     * Attachments keyed by media URL, filled by register and drained by fetch; wrapped
     * synchronized because fetch reads and removes entries on a background thread.
     */
    static final Map<String, Attachment> entries = Collections.synchronizedMap(new HashMap());
    /**
     * Images always go to the public pictures folder; each directory ends in a slash so
     * resolvePath can append the file name directly.
     */
    private static final String IMAGE_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Chatapp/Chatapp Images/";
    private static final String VIDEO_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/Chatapp/Chatapp Videos/";
    private static final String TEMP_VIDEO_DIR = ElderixApplication.getFilesDirPath() + "/videos/";
    /**
     * When true, a video on network type 0 is downloaded even with the wifi-only setting on.
     */
    boolean autoDownload = false;
    /**
     * The message whose text is scanned and whose attachment fetch replaces.
     */
    final Message2 message;

    public MediaCache(Message2 message, boolean autoDownload) {
        this.message = message;
        this.autoDownload = autoDownload;
    }

    public static void register(Message2 message) {
        if ((message == null) || (message.getAttachment() == null) || (message.getAttachment().getUrl() == null) || (!Attachment.isLocalMediaUrl(message.getText())))
            return;
        // A later registration under the same URL replaces the earlier entry.
        entries.put(message.getAttachment().getUrl(), message.getAttachment());
    }

    // videos go to the app's own storage when useAppStorage is set, else to the public movies folder
    public static String resolvePath(String url, boolean useAppStorage) {
        // Group 1 is everything up to the last slash and group 2 the final segment: for a path of
        // a/b/clip.mp4 after the host, group 2 is clip.mp4, and with useAppStorage the result is
        // TEMP_VIDEO_DIR plus VIDclip.mp4.
        Pattern pattern = Pattern.compile("http://media.example/(\\S+/)([^/]+)");
        Matcher matcher = pattern.matcher(url);
        String path;
        if (matcher.find() && matcher.group(2) != null) {
            // .mp4 anywhere in the URL marks a video; anything else is filed as an image, and
            // images ignore useAppStorage.
            if (url.contains(".mp4")) {
                String name = "VID" + matcher.group(2);
                path = useAppStorage ? TEMP_VIDEO_DIR + name : VIDEO_DIR + name;
            } else {
                String name = "IMG" + matcher.group(2);
                path = IMAGE_DIR + name;
            }
        } else {
            // A URL from another host, or one with no slash between host and file name, yields
            // null, which callers check before making files.
            path = null;
        }
        return path;
    }

    /**
     * The message text is the AsyncTask's only parameter; onDone is posted only when an attachment
     * was produced, so after a failed download or on a text without a media URL it never runs.
     */
    public final void fetch(final Runnable onDone) {
        new AsyncTask() {
            protected final Object doInBackground(Object[] params) {
                return expandUrl((String[])params);
            }

            protected final void onPostExecute(Object result) {
                MessageAttachment attachment = (MessageAttachment)result;
                if (attachment != null) {
                    // onPostExecute runs on the UI thread, so the message is updated there before
                    // onDone is posted.
                    MediaCache.this.message.setAttachment(attachment);
                    UiThreads.postToUi(onDone);
                }
            }

            private MessageAttachment expandUrl(String... texts) {
                MessageAttachment result = null;
                boolean download = false;
                String text = texts[0];
                // Only the first media URL in the text is used, and \S+ ends it at the first
                // whitespace.
                Pattern pattern = Pattern.compile("http://media.example/\\S+");
                Matcher matcher = pattern.matcher(text);
                if (matcher.find()) {
                    String urlToExpand = text.substring(matcher.start(), matcher.end());
                    // Downloads use the storage host, while urlToExpand keeps the original form
                    // because it is both the cache key and the URL stored on the attachment.
                    String storageUrl = urlToExpand.replace("http://media.example/", "http://media-store.example/");

                    if (MediaCache.entries.get(urlToExpand) != null) {
                        // attached locally: hand out the cached attachment
                        result = (MessageAttachment)MediaCache.entries.get(urlToExpand);
                        result.setUrl(urlToExpand);
                        // Removing the entry makes the cached attachment single use; a later fetch
                        // of the same URL downloads it.
                        MediaCache.entries.remove(urlToExpand);
                    } else if (storageUrl != null) {
                        // download stays false only for a video on network type 0 with the
                        // wifi-only setting on and autoDownload off; images and every other case
                        // set it.
                        if (storageUrl.contains("mp4")) {
                            XmppService service = ElderixApplication.getXmppService();
                            // With no XMPP service the network type cannot be read, and the video
                            // is downloaded.
                            if (service != null) {
                                switch (service.getUniverse().getNetworkType()) {
                                    case 0:
                                        // mobile network: the wifi-only setting holds videos back unless downloading automatically
                                        if (AppSettings.instance.isSmsDownloadWifi()) {
                                            if (!MediaCache.this.autoDownload) {
                                                break;
                                            }
                                        }
                                        download = true;
                                        break;
                                    case 1:
                                    case 9:
                                        download = true;
                                        break;
                                    default:
                                        download = true;
                                        break;
                                }
                            } else {
                                download = true;
                            }
                        } else {
                            download = true;
                        }

                        // The request is made even when download is false, because the placeholder
                        // is only built after a success code.
                        try {
                            HttpURLConnection connObj = (HttpURLConnection) new URL(storageUrl).openConnection();
                            connObj.setConnectTimeout(30000);
                            connObj.setReadTimeout(60000);
                            connObj.setAllowUserInteraction(false);
                            connObj.setDoInput(true);
                            connObj.setRequestMethod("GET");
                            connObj.setRequestProperty("User-Agent", MediaCache.USER_AGENT);
                            int code = connObj.getResponseCode();

                            // Any code up to 299 counts as success; a higher code leaves result
                            // null, so the message keeps its attachment and onDone is not posted.
                            if (code <= 299) {
                                InputStream input = connObj.getInputStream();
                                MessageAttachment attachment;
                                if (storageUrl.contains("mp4")) {
                                    if (download) {
                                        String mainPath = MediaCache.resolvePath(urlToExpand, true);
                                        // With the SMS attachments setting off the video goes only
                                        // to app storage; with it on, it is written to app storage
                                        // and the public movies folder in one pass.
                                        if ((mainPath != null) && (!AppSettings.instance.isSmsAttachments())) {
                                            File mainFile = new File(mainPath);
                                            mainFile.getParentFile().mkdirs();
                                            int dataSize = MediaCache.write(input, mainFile);
                                            attachment = new MessageAttachment(mainPath, dataSize, null);
                                        } else if ((mainPath != null) && (AppSettings.instance.isSmsAttachments())) {
                                            File mainFile = new File(mainPath);
                                            mainFile.getParentFile().mkdirs();
                                            String publicPath = MediaCache.resolvePath(urlToExpand, false);
                                            int dataSize;
                                            if (publicPath != null) {
                                                File publicFile = new File(publicPath);
                                                publicFile.getParentFile().mkdirs();
                                                // Both files get the same bytes from a single read
                                                // of the stream, which cannot be read twice.
                                                dataSize = MediaCache.write(input, mainFile, publicFile);
                                                MediaCache.this.scanFile(publicFile);
                                            } else {
                                                dataSize = MediaCache.write(input, mainFile);
                                            }
                                            attachment = new MessageAttachment(mainPath, dataSize, null);
                                        } else {
                                            // mainPath is null when the URL does not match
                                            // resolvePath's pattern; result then ends up null and
                                            // nothing changes on the message.
                                            attachment = null;
                                        }
                                    } else {
                                        // not downloaded now: show a placeholder picture
                                        attachment = new MessageAttachment(Uri.parse(urlToExpand), ElderixApplication.getAppContext(), false);
                                        // The thumbnail is the bundled unknown-picture drawable.
                                        attachment.setThumbnail(((BitmapDrawable) ElderixApplication.getAppContext().getResources().getDrawable(R.drawable.picture_unknown)).getBitmap());
                                    }
                                } else {
                                    // The image is read fully into memory in 2 KB chunks; a read
                                    // of -1 at end of stream ends the loop.
                                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                                    byte[] buffer = new byte[2048];
                                    int count = input.read(buffer);
                                    while (count > 0) {
                                        byteStream.write(buffer, 0, count);
                                        count = input.read(buffer);
                                    }
                                    input.close();
                                    // The in-memory bytes become the attachment; a copy on disk is
                                    // made only with the SMS attachments setting on.
                                    attachment = new MessageAttachment(byteStream.toByteArray(), MediaType.IMAGE);
                                    if (AppSettings.instance.isSmsAttachments()) {
                                        // For an image useAppStorage has no effect, so this path
                                        // lies in the public pictures folder, which is why the
                                        // file is then scanned.
                                        String imagePath = MediaCache.resolvePath(urlToExpand, true);
                                        if (imagePath != null) {
                                            File imageFile = new File(imagePath);
                                            imageFile.getParentFile().mkdirs();
                                            FileOutputStream output = new FileOutputStream(imageFile);
                                            output.write(byteStream.toByteArray());
                                            output.close();
                                            MediaCache.this.scanFile(imageFile);
                                        }
                                    }
                                }
                                if (attachment != null) {
                                    // Every attachment produced carries the original media URL,
                                    // not the storage URL.
                                    attachment.setUrl(urlToExpand);
                                }
                                result = attachment;
                            }
                        } catch (IOException e) {
                            // Any I/O failure is only logged; result was not yet assigned, so null
                            // is returned.
                            log.error("Failed to expand url " + storageUrl + ":" + e.toString());
                        }
                    }
                }
                return result;
            }
        }
                .execute(new String[]{this.message.getText()});
    }

    /**
     * Copies the stream to both files in 8 KB chunks and returns the byte count, closing the
     * stream and both files at the end. Reads of 8192, 100 and then -1 give 8192 + 100 + 0 = 8292,
     * as Math.max keeps the final -1 out of the total.
     */
    static int write(java.io.InputStream inputStream, File outputFile, File copyFile) throws IOException {
        byte[] b = new byte[8192];
        int i = 0;
        int count = 0;

        BufferedOutputStream first = new BufferedOutputStream(new FileOutputStream(outputFile));
        BufferedOutputStream second = new BufferedOutputStream(new FileOutputStream(copyFile));

        i = inputStream.read(b);
        count = Math.max(i, 0);
        while (i > 0) {
            first.write(b, 0, i);
            second.write(b, 0, i);
            i = inputStream.read(b);
            count = count + Math.max(i, 0);
        }
        inputStream.close();
        first.close();
        second.close();

        return count;
    }

    /**
     * Single-file form of the write above, with the same chunking, counting and closing.
     */
    static int write(java.io.InputStream inputStream, File outputFile) throws IOException {
        byte[] b = new byte[8192];
        int i = 0;
        int count = 0;

        BufferedOutputStream first = new BufferedOutputStream(new FileOutputStream(outputFile));

        i = inputStream.read(b);
        count = Math.max(i, 0);
        while (i > 0) {
            first.write(b, 0, i);
            i = inputStream.read(b);
            count = count + Math.max(i, 0);
        }
        inputStream.close();
        first.close();

        return count;
    }

    // lets the media scanner pick up the new file
    private void scanFile(File tempFile) {
        Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        localIntent.setData(Uri.fromFile(new File(tempFile.getAbsolutePath())));
        // The broadcast is skipped when no application context is available.
        if (ElderixApplication.getAppContext() != null)
            ElderixApplication.getAppContext().sendBroadcast(localIntent);
    }
}
