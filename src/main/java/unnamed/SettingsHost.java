package unnamed;

/**
 * Contains generic settings.
 *
 */
public interface SettingsHost {

	/**
	 * Returns settings for this object.
	 */
	public CallState getSettings();
	
	/**
	 * Sets first option state.
	 * @param state
	 */
	public void setFirstOption(final boolean state);

	/**
	 * Sets second option state.
	 * @param state
	 */
	public void setSecondOption(final boolean state);
	
}
