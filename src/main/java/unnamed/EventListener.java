package unnamed;

/**
 * Receiver of events.
 */
public interface EventListener {
  /**
   * Called for an event.
   * @param event   the event
   */
  void onEvent(final Event event);
}
