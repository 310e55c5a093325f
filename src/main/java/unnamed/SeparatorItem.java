/*
 * A marker list item for a separator line row, reporting view type 3.
 */
package unnamed;

final class SeparatorItem implements ListItem2 {

	@Override
	public final int getItemViewType() {
		return 3;
	}

}
