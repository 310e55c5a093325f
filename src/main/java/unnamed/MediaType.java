package unnamed;

/**
 * The Enum MediaType.
 */
public enum MediaType {
	/**
	 * The order of the constants defines their ordinals.
	 */
	IMAGE, VIDEO;
}
