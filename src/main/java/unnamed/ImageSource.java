/*
 * Where a photo came from; Gallery makes ImageLoader look up the file path in the media store.
 */
package unnamed;

public enum ImageSource {
	Camera,
	Gallery
}
