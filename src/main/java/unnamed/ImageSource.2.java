package unnamed;

/**
 * Where a picked image comes from.
 */
public enum ImageSource {
	Camera,
	Gallery,
}
