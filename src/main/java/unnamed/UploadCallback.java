/*
 * Reports a failed ticket request by giving the uploader a status text and the Error state, using
 * MediaUploader's static helpers.
 */
package unnamed;

public final class UploadCallback {
    public final MediaUploader uploader;

    public UploadCallback(MediaUploader uploader) {
        this.uploader = uploader;
    }

    public final void onError() {
        MediaUploader.setStatusText(this.uploader, "Upload initialize error");
        MediaUploader.setState(this.uploader, UploadState.Error);
    }
}
