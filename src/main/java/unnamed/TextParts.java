/*
 * Holds an ordered, package-visible list of text fragments; it has no behavior of its own.
 */
package unnamed;

import java.util.ArrayList;

public final class TextParts extends BaseAttribute {
	ArrayList<CharSequence> parts = new ArrayList<CharSequence>();
}
