/*
 * A list entry that reports which row layout type renders it.
 */
package unnamed;

public interface ListItem2 {
	public int getItemViewType();
}
