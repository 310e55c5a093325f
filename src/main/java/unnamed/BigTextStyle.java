package unnamed;

/**
 * Expanded notification showing the whole text.
 */
public final class BigTextStyle extends BaseAttribute {
	CharSequence text;

	public final BigTextStyle bigText(CharSequence text) {
		this.text = NotificationBuilder.limitLength(text);
		return this;
	}
}
