/*
 * Gives a section label for an item; ProgressListAdapter compares the labels of neighbouring
 * items.
 */
package unnamed;

public interface SectionLabeler<T> {
	String labelFor(T item);
}
