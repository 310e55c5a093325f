package unnamed;

/**
 * Handler for one type, namespace and element key.
 */
public interface IqHandler {
	
	/* Handles an incoming get or set IQ stanza
	 * @param stanza the &lt;iq&gt; stanza you must handle
	 * @return the body of response IQ
	 */
	String handle(XmlElement stanza) throws HandlerException;
}
