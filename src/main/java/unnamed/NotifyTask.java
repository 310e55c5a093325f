/*
 * UI-thread job posted by MessageHistory.removeMessage that passes the removed thread's last text
 * to the call history. It also passes the next most recent message, which is null when none
 * follows.
 */
package unnamed;

final class NotifyTask implements Runnable {
  private MessageHistory owner;
  private MessageThread entry;
  private Message2 nextMessage;

  NotifyTask(MessageHistory history, MessageThread e, Message2 message) {
    this.owner = history;
    this.entry = e;
    this.nextMessage = message;
  }

  @Override
  public final void run() {
    CallHistory.INSTANCE.updateLatestCall(owner.contact, entry.getLastMessage().getText(), nextMessage);
  }
}
