package unnamed;

/**
 * A selector loop that serves the channels registered with it.
 */
public interface ChannelSelector {
	void register(SelectableHandler handler);
}
