/*
 * Call lifecycle events, each paired with the string name it carries on the wire.
 */
package unnamed;

public enum CallEvent
{
  Created("jingle:created"), 
  InboundRinging("jingle:in:ringing"), 
  InboundAnswering("jingle:in:answering"), 
  InboundDiscoveringNetwork("jingle:in:network"),
  OutboundDiscoveringNetwork("jingle:out:network"),
  OutboundRinging("jingle:out:ringing"),
  OutboundSentRequest("jingle:out:sent"),
  Established("jingle:connected"),
  Terminated("jingle:terminated");
  
  public final String wireName;
  
  private CallEvent(String value)
  {
    this.wireName = value;
  }

  /**
   * Scans all constants in order and returns null when no wire name matches, so callers must
   * handle unknown names.
   */
  public static CallEvent fromWireName(String wireName) {
    for (CallEvent event : values()) {
      if (StringUtils.areEqual(wireName, event.wireName)) {
          return event;
      }
    }
    return null;
  }
}
