/*
 * Page view event, written as an XML appEvent with category PAGE, the escaped page key and its
 * creation timestamp.
 */
package unnamed;

public final class PageEvent extends AppEvent {
	private final String pageKey;

	public PageEvent(final String pageKey) {
		this.pageKey = pageKey;
	}

	@Override
	public final String toXml() {
		return String.format("<appEvent><category>PAGE</category><pageKey>%s</pageKey><timeStamp>%d</timeStamp></appEvent>",
		    new Object[] { XmlEscaper.escape(pageKey), timestamp });
	}
}
