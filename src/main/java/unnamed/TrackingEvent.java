/*
 * Action event written as an XML appEvent with category ACT, the escaped page key and tracking
 * code, and its timestamp. When the map is non-empty, a params block follows with one name and
 * value pair per entry. A null map becomes an empty one, so no params block is written.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class TrackingEvent extends AppEvent {
	private final Map<String, String> params;
	private final String pageKey;
	private final String trackingCode;

	public TrackingEvent(final String pageKey, final String trackingCode, final Map<String, String> params) {
		this.params = params == null ? new HashMap<String, String>() : params;
		this.pageKey = pageKey;
		this.trackingCode = trackingCode;
	}

	@Override
	public final String toXml() {
		final StringBuilder result = new StringBuilder();
		result.append(String.format("<appEvent><category>ACT</category><pageKey>%s</pageKey><trackingCode>%s</trackingCode><timeStamp>%d</timeStamp>",
		    new Object[] { XmlEscaper.escape(pageKey), XmlEscaper.escape(trackingCode), timestamp }));
		if ((params != null) && (!params.isEmpty())) {
			result.append("<params>");
			for (final String key : params.keySet()) {
				result.append("<param>");
				result.append("<name>");
				// A null key or value appends the text null, since StringBuilder appends a null
				// String that way.
				result.append(key == null ? null : XmlEscaper.escape(key));
				result.append("</name>");
				result.append("<value>");
				result.append(params.get(key) == null ? null : XmlEscaper.escape(params.get(key)));
				result.append("</value>");
				result.append("</param>");
			}
			result.append("</params>");
		}
		result.append("</appEvent>");
		return result.toString();
	}
}
