/*
 * A list row for a group action, holding its title, action and id; it reports view type 1.
 */
package unnamed;

final class ActionItem implements ListItem2 {

	protected GroupAction action;
	protected String title;
	protected int id;

	public ActionItem(String title,GroupAction action, int id) {
		this.action = action;
		this.title = title;
		this.id = id;
	}

	@Override
	public final int getItemViewType() {
		return 1;
	}
}
