/*
 * Location message with no state of its own; createLocation returns null, and Message2.create
 * builds it empty.
 */
package unnamed;

import java.io.Serializable;

@SuppressWarnings("unused")
public final class LocationMessage extends ChatMessage2 implements Serializable {
	protected LocationMessage() {
		super();
	}

	public static Message2 createLocation() {
		return null;
	}

}
