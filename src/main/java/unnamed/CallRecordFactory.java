/*
 * Builds string maps that describe a call for reporting: both session ids are hashed, and
 * direction, end reason and media type are sent as enum ordinals. The two public entry points
 * differ only in whether the call counts as missed, which decides whether duration is included and
 * which fallback reason code is used.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallRecordFactory {
	private CallRecordFactory() {}
	private static final Logger LOG = LoggerFactory.getLogger(CallRecordFactory.class);

	public static Map<String, String> buildCallParams(CallRecord cd, String srcSid, String destSid, int duration, TrackingChannel channelType) {
		return buildParams(cd, srcSid, destSid, duration, null, true, null, channelType);
	}
	
	public static Map<String, String> buildCallParamsWithPage(CallRecord cd, String srcSid, String destSid, int duration, CallEndReason reason, String page, 
			TrackingChannel channelType) {
		return buildParams(cd, srcSid, destSid, duration, reason, false, page, channelType);
	}
	
	private static Map<String, String> buildParams(CallRecord cd, String srcSid, String destSid, int duration, CallEndReason reason, boolean missed, String page, 
			TrackingChannel channelType) {
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("lsid", ActivityThemer.md5Hex(srcSid));
		params.put("rsid", ActivityThemer.md5Hex(destSid));
		params.put("direction", String.valueOf(cd.getDirection().ordinal()));
		
		if(!missed) {
			params.put("duration", String.valueOf(duration));
		}
		
		// buildCallParams passes a null page, so only buildCallParamsWithPage can add "page", and
		// only for outgoing calls.
		if(cd.getDirection() == CallDirection.Outgoing && !StringUtils.isEmpty(page)) {
			params.put("page", page);
		}
		
		// A given reason sends its ordinal, so the third constant gives "2". With no reason, a
		// missed call gets "-2" and a completed call gets "-1".
		if(reason != null) {
			params.put("reason", String.valueOf(reason.ordinal()));
		}
		else {
			if(missed) {
				params.put("reason", String.valueOf(-2));
			}
			else {
				params.put("reason", String.valueOf(-1));
			}
		}

		if (cd!=null && cd instanceof Conversation) {
			ContactBunch contact = ((Conversation) cd).getContact();
			if(contact != null){
				params.put("isFav", String.valueOf(contact.isFavorite()));
				// isCB is "true" whenever the contact has any display name, even an empty one.
				params.put("isCB", contact.getDisplayName() != null ? "true" : "false");
			}
		}

		params.put("media", String.valueOf(channelType.ordinal()));
			
		return params;
	}
}
