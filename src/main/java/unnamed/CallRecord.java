package unnamed;

/**
 * Record of a call
 */
public interface CallRecord {

  /**
   * Length of the call as stored by the record.
   */
  long getDuration();

  CallDirection getDirection();

  boolean isMissed();

  void setMissed(boolean missed);
}
