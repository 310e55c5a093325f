/*
 * Upload stages in order: awaiting the ticket, sending data, finished, failed.
 */
package unnamed;

public enum UploadState {
    Signature, AWS, Done, Error
}
