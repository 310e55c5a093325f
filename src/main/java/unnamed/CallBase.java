/*
 * Common state of a call session owned by a module of type B: its settings, a session id, the
 * initiator, an active flag and timestamps in milliseconds. Subclasses give the call type and
 * handle remote candidates through processEvent.
 */
package unnamed;

public abstract class CallBase<B extends AbstractXmppModule>
{
  public final SessionFormat settings;
  public final B owner;
  public String sessionId;
  public String initiator;
  public boolean active;
  public long lastActivity;
  public final long createdAt;
  
  /**
   * A null sessionId is replaced by StringUtils.randomString(10). createdAt and lastActivity start at the
   * same millisecond value.
   */
  protected CallBase(B owner, SessionFormat settings, String sessionId) {
    this.owner = owner;
    this.settings = settings;
    
    if (sessionId != null) {
      this.sessionId = sessionId;
    }else {
      this.sessionId = StringUtils.randomString(10);
    }
    // Both timestamps come from one clock read, so a new call starts with no time since its last
    // activity.
    createdAt = (lastActivity = System.currentTimeMillis());
  }

    public abstract void processEvent(RemoteCandidate candidate);

  public abstract String getType();

  public final String getInitiator() {
    return initiator;
  }
}
