/*
 * Represents an image or a video attached to a message. Image bytes are decoded lazily into a
 * cached Bitmap. A video is kept as a local file path with JPEG thumbnail bytes, or only as
 * thumbnail bytes when the file is not on the device. The four constructors cover a Bitmap, a
 * content Uri copied into a temp file, an existing file, and raw received bytes. The MD5 digest is
 * computed lazily as Base64 unless the Uri copy already set it; writeTo streams the file out and
 * saveTo moves it, after which the new path is used. Bitmaps are transient and rebuilt from the
 * byte arrays.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageAttachment extends Attachment implements Serializable {


    private static final Logger LOG = LoggerFactory.getLogger(MessageAttachment.class.getSimpleName());

    /**
     * Every internal-storage Uri copy writes to this one path, so a later copy replaces the file
     * of an earlier one.
     */
    private static String TEMP_VIDEO_PATH = ElderixApplication.getFilesDirPath()+"/tmp/tempVideoXfer.mp4";

    private byte[] imageBytes;
    private transient Bitmap img;
    /**
     * A placeholder shared by all instances, returned when image or thumbnail bytes are missing or
     * when decoding runs out of memory.
     */
    private transient static Bitmap MISSING_IMAGE = BitmapFactory.decodeResource(ElderixApplication.getAppContext().getResources(), R.drawable.missing_picture);
    private transient Bitmap thumbnail;
    private byte[] thumbnailBytes;

    private String url = null;
    private String localFile = null;
    private int size;
    /**
     * Reported by isStoredLocally. It is false for a video known only by its thumbnail and for a
     * failed or skipped Uri copy.
     */
    private boolean available = true;

    /**
     * Base64 MD5 with line breaks removed, cached once computed.
     */
    private String digest = null;
    private MediaType kind;
    private String contentType = null;


    public MessageAttachment(Bitmap image) {
        img = image;
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // Compresses at quality 80, and size becomes the compressed length rather than the
        // bitmap's memory size.
        image.compress(Bitmap.CompressFormat.JPEG, 80, bs);
        imageBytes = bs.toByteArray();
        size = imageBytes.length;
        kind = MediaType.IMAGE;
    }
    public MessageAttachment(Uri vid, Context c, boolean internalStorage) {
        // Without internal storage nothing is copied, and the video is only marked unavailable.
        if (internalStorage) {
            img = null;
            InputStream stream = null;
            try {
                stream = c.getContentResolver().openInputStream(vid);
                contentType = c.getContentResolver().getType(vid);
                localFile = TEMP_VIDEO_PATH;
                File outFile = null;
                DataOutput out = null;
                FileOutputStream fs = null;
                MessageDigest digesttmp = null;
                // A local count that shadows the field; it reaches this.size only if the output
                // stream was opened.
                int size = 0;
                boolean copyFailed = false;
                try {
                    outFile = new File(localFile);
                    outFile.getParentFile().mkdirs();
                    digesttmp = MessageDigest.getInstance("MD5");
                    fs = new FileOutputStream(outFile);
                    out = new DataOutputStream(fs);
                    byte[] buf = new byte[8192];
                    int bytesRead;
                    // Copies in 8 KB chunks, feeding each chunk to the MD5 digest as it is
                    // written.
                    while ((bytesRead = stream.read(buf, 0, buf.length)) != -1) {
                        out.write(buf, 0, bytesRead);
                        size += bytesRead;
                        digesttmp.update(buf, 0,bytesRead);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    copyFailed = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    copyFailed = true;
                } catch (NoSuchAlgorithmException e) {
                    ;
                }
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fs != null) {
                    try {
                        this.size = size;
                        fs.close();
                        // A digest is kept only for a complete copy, so a partial file never gets
                        // one here.
                        if (digesttmp != null && !copyFailed) this.digest = Base64.encodeToString(digesttmp.digest(),
                                Base64.DEFAULT).replace("\n", "");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                imageBytes = null;
                kind = MediaType.VIDEO;
                // The thumbnail comes from the temp file. When none can be made, thumbnailBytes
                // stays null and getThumbnail shows the placeholder.
                thumbnail = ThumbnailUtils.createVideoThumbnail(localFile, MediaStore.Video.Thumbnails.MINI_KIND);
                if (thumbnail != null) {
                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, bs);
                    thumbnailBytes = bs.toByteArray();
                }
                this.available = !copyFailed;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            this.available = false;
        }
        kind = MediaType.VIDEO;
    }

    /**
     * Uses a file already on the device. Thumbnail bytes passed in are kept as they are; otherwise
     * a JPEG thumbnail is generated from the file.
     */
    public MessageAttachment(String path, int size, byte[] thumbnail) {
        localFile = path;
        this.size = size;
        kind = MediaType.VIDEO;
        this.available = true;
        if (thumbnail == null) {
            this.thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            if (this.thumbnail != null) {
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                this.thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, bs);
                thumbnailBytes = bs.toByteArray();
            }
        } else {
            thumbnailBytes = thumbnail;
        }
    }

    public MessageAttachment(byte[] pic, MediaType type) {
        // IMAGE bytes are the picture itself. For any other type the bytes are taken as a video
        // thumbnail and the video file is treated as not stored locally. Either way, size is the
        // byte count.
        if (type == MediaType.IMAGE) {
            imageBytes = pic;
            img = null;
            size = pic.length;
            kind = MediaType.IMAGE;
        } else {
            thumbnailBytes = pic;
            img = null;
            size = pic.length;
            kind = MediaType.VIDEO;
            this.available = false;
        }
    }

    public final void setThumbnail(Bitmap bm) {
            this.thumbnail = bm;
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            // Recompressing keeps thumbnailBytes, which is what serialization and getLocalBytes
            // see, in step with the new bitmap.
            this.thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, bs);
            thumbnailBytes = bs.toByteArray();
    }
    public final Bitmap getImage() {
        // Decodes once and caches the result. decodeByteArray returns null for bytes it can't
        // decode, and decoding is then tried again on the next call. Running out of memory gives
        // the placeholder without caching anything.
        if (imageBytes == null) return MISSING_IMAGE;
        try {
            if (img == null) {
                img = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            }
        } catch (OutOfMemoryError ex) {
            return MISSING_IMAGE;
        }
        return img;
    }

    public final Bitmap getThumbnail() {
        // Uses the same lazy decode and fallback as getImage, applied to the thumbnail bytes.
        if (thumbnailBytes == null) return MISSING_IMAGE;
        try {
            if (thumbnail == null) {
                thumbnail = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
            }
        } catch (OutOfMemoryError ex) {
            return MISSING_IMAGE;
        }
        return thumbnail;
    }

    @Override
    public final byte[] getBytes() {
        // Null for videos, whose content lives in localFile.
        return imageBytes;
    }

    public final String getDigest() {
        // Videos hash the local file in 8 KB chunks, and images hash imageBytes. If no digest
        // results, for instance with no local file or a read error, null is returned and the work
        // is retried on the next call.
        if (digest == null) {
            MessageDigest md5 = null;
            byte[] digestbytes = null;
            try {
                md5 = MessageDigest.getInstance("MD5");
                if (kind == MediaType.VIDEO) {
                    if (localFile != null) {
                        File file = new File(localFile);
                        try {
                            BufferedInputStream bis = new BufferedInputStream(
                                    new FileInputStream(file));
                            byte[] buffer = new byte[8192];
                            int len = 0;
                            while ((len = bis.read(buffer, 0,
                                    buffer.length)) > 0) {
                                md5.update(buffer, 0, len);
                            }
                            digestbytes = md5.digest();
                            bis.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    digestbytes = md5.digest(imageBytes);
                }
                if (digestbytes != null)
                    digest = Base64.encodeToString(digestbytes, Base64.DEFAULT).replace("\n", "");
            } catch (NoSuchAlgorithmException e) {
                ;
            }
        }
        return digest;
    }
    public final String getMimeType() {
        // Images always report image/jpeg. Videos use the content resolver's type when the Uri
        // constructor found one, and video/mp4 otherwise.
        if (kind == MediaType.IMAGE) return "image/jpeg";
        return contentType != null ? contentType : "video/mp4";
    }

    public final MediaType getKind() {
        return kind;
    }

    public final void setUrl(String url) {
        this.url = url;
    }
    @Override
    public final String getUrl() {
        return url;
    }

    public final MediaType getMediaType() {
        return kind;
    }

    /**
     * Null for attachments built from bytes or from a Bitmap.
     */
    @Override
    public final String getFileName() { return localFile;}

    /**
     * Copies the local file into out without closing out; the caller owns that stream. A file
     * that can't be read or a stream that fails throws, so the upload fails.
     */
    public final void writeTo(OutputStream out) throws IOException {
        // With no local file the call only logs and returns, so nothing is written and no
        // exception reaches the caller.
        if (localFile == null) {
            LOG.error("localFile name is not set: returning error");
            return;
        }

        if (localFile == null) return;

        File file = new File(localFile);
        byte buf[] = new byte[8192];

        try {
            BufferedInputStream bis = new BufferedInputStream(
                    new FileInputStream(file));
            int len = 0;
            // read returns -1 at end of file, which ends the loop.
            while ((len = bis.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            bis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public final int getSize() {
        return size;
    }

    @Override
    public final byte[] getLocalBytes() {
        return thumbnailBytes;
    }
    @Override
    public final boolean isStoredLocally() {
        return available;
    }

    // Moves the local file to the destination path
    public final void saveTo(String destination) throws IOException {
        // A missing source path or destination is logged, and the method returns with nothing
        // moved.
        if (localFile == null) {
            LOG.error("localFile name is not set: returning error");
            return;
        }
        if (destination == null) {
            LOG.error("destination path name is not set: returning error");
            return;
        }
        File out = new File(destination);
        // Creates any missing parent directories so that opening the destination does not fail for
        // that reason.
        out.getParentFile().mkdirs();
        BufferedOutputStream fs = new BufferedOutputStream(
                new FileOutputStream(out));

        File tempFile = new File(localFile);

        InputStream stream = new BufferedInputStream(
                new FileInputStream(tempFile));
        byte buf[] = new byte[8192];

        int count = stream.read(buf);
        while (count > 0) {
            fs.write(buf, 0, count);
            count = stream.read(buf);
        }
        stream.close();
        // The source is deleted only after the whole copy. localFile then points at the
        // destination, so writeTo and getFileName use the new path, and the cached digest still
        // matches because the content is unchanged.
        tempFile.delete();
        fs.close();
        localFile = destination;
    }

}
