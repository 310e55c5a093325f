/*
 * Transcoding levels for a call, where No means the call is not transcoded.
 */
package unnamed;

public enum AudioQuality {

    No,
    Standard,
    HighQuality

}
