package unnamed;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Name;
import org.xbill.DNS.SRVRecord;

/**
 * An SRV record of the main connection; this constructor makes the one used when the lookup
 * fails.
 */
public class SrvRecord extends SRVRecord {
	/**
	 * Port of a fallback host: the XMPP client port, where the servers listen besides 80.
	 */
	static final int FALLBACK_PORT = 5222;

	public SrvRecord(Name name, Name target) {
		super(name, DClass.IN, 60L, 0, 0, FALLBACK_PORT, target);
	}
}
