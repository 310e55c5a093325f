package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory for creating InviteOption objects.
 */
public class InviteOptionFactory {
	/**
	 * Builds invite options from names or types.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(InviteOptionFactory.class);

	public static final InviteOptionFactory INSTANCE = new InviteOptionFactory();

	/**
	 * Creates a new InviteOption object from string name
	 * 
	 * @param name
	 *            the name
	 * @return the invite option
	 */
	public static InviteOption fromName(final String name) {
		// Null or unknown names give null instead of throwing.
		if (name != null)
			try {
				InviteType t = InviteType.valueOf(name);
				return new InviteOption(t);
			} catch (IllegalArgumentException e) {
				LOG.info("Unknown invite type: {}", name, e);
			}
		return null;
	}

	/**
	 * Creates a new InviteOption object from InviteType
	 * 
	 * @param type
	 *            the type
	 * @return the invite option
	 */
	public static InviteOption create(final InviteType type) {
		return new InviteOption(type);
	}
}
