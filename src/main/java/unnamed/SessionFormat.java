/*
 * Defines what a signalling XML dialect must provide: start and end tags, finding the description,
 * parsing and writing candidates, and writing payload types. Two static accessors pick the format
 * lazily, and both return the Google format from their first call on.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

public abstract class SessionFormat {
	private static SessionFormat sessionFormat;
	private static SessionFormat alternateFormat;
	
	/**
	 * Synchronized so that concurrent first calls see one cached instance.
	 */
	public static synchronized SessionFormat getSessionFormat() {
		if (sessionFormat == null) {
			sessionFormat = GoogleSessionFormat.INSTANCE;
		}
		return sessionFormat;
	}
	
	public static synchronized SessionFormat getAlternateFormat() {
		if (alternateFormat == null) {
			alternateFormat = GoogleSessionFormat.INSTANCE;
		}
		return alternateFormat;
	}
	
	public abstract XmlElement getDescriptionElement(XmlElement element);
	
	public abstract void parseCandidates(XmlElement element, Collection<RemoteCandidate> out);
	
	public abstract void writeEnd(StringBuilder to);
	
	public abstract void writeStart(StringBuilder to, String type, CallBase<?> session);
	
	public abstract void writePayloadTypes(StringBuilder to, Collection<Codec> codecs);
	
	public abstract boolean writeCandidates(StringBuilder to, Collection<? extends Candidate> candidates, CallBase<?> session);

	/**
	 * A collection that passes each added candidate to session.processEvent instead of storing it,
	 * so parseCandidates can feed a session directly. It keeps nothing: size reports 0 and
	 * iterator returns null, so it serves only as a target for add.
	 */
	public static final class CandidateSink extends AbstractCollection<RemoteCandidate> {
		private CallBase<?> session;
		
		public CandidateSink(CallBase<?> session) {
			this.session = session;
		}
		
		public final boolean add(RemoteCandidate e) {
			session.processEvent(e);
			return true;
		}
		
		public final Iterator<RemoteCandidate> iterator() {
			return null;
		}
		
		public final int size() {
			return 0;
		}
	}
}
