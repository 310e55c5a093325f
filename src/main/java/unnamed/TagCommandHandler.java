/*
 * Answers two stanza names on its connection. tag-set writes or removes a named string in the
 * private "tagstore" preferences. tag-get reads the string back and replies with an escaped
 * tag-result element that echoes the request id and a found flag.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.elderix.intandroid.ElderixApplication;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagCommandHandler extends AbstractXmppModule implements StanzaListener
{
	final static Logger LOG = LoggerFactory.getLogger(TagCommandHandler.class);

	protected TagCommandHandler(XmppConnection connection)
	{
		super(connection);
	}

	@Override
	public final void registerHandlers()
	{
		super.registerHandlers();

		connection.registerHandler("tag-set", this);
		connection.registerHandler("tag-get", this);
	}

	@Override
	public final void handle(XmlElement xel)
	{
		final String stanzaName = xel.name;

		if (StringUtils.areEqual(stanzaName, "tag-set"))
		{
			final String name = xel.attributes.get("name");
			final String value = xel.text;

			if (name != null)
			{
				SharedPreferences sp = ElderixApplication.getAppContext().getSharedPreferences("tagstore", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = sp.edit();
				// Missing or empty text deletes the key instead of storing an empty string.
				if (value != null && value.length() > 0)
					ed.putString(name, value);
				else
					ed.remove(name);
				ed.apply();
			}
		}
		else if (StringUtils.areEqual(stanzaName, "tag-get"))
		{
			final String name = xel.attributes.get("name");
			final String requestId = xel.attributes.get("rqid");

			// Requests without both name and rqid get no reply.
			if (name == null || requestId == null)
				return;

			SharedPreferences sp = ElderixApplication.getAppContext().getSharedPreferences("tagstore", Context.MODE_PRIVATE);
			final String storedValue = sp.getString(name, null);

			final StringBuffer response = new StringBuffer(256);
			final boolean valueFound = (storedValue != null);
			// For name a, rqid 7 and nothing stored, the reply is <tag-result name="a" rqid="7"
			// found='false'></tag-result>.
			response.append(String.format("<tag-result name=\"%s\" rqid=\"%s\" found='%s'>",
				XmlEscaper.escape(name),
				XmlEscaper.escape(requestId),
				valueFound ? "true" : "false"));
			if (valueFound)
				response.append(XmlEscaper.escape(storedValue));
			response.append("</tag-result>");

			// The reply is sent off the calling thread, and a failed send is dropped without
			// retry.
			UiThreads.instance.executeInBackground(new Runnable(){
				@Override
				public void run() {
					try {
						connection.sendPacket(response.toString(), (byte) 2);
					}
					catch (Exception e){
						// the response is dropped if it can't be written
					}
			}});
		}
	}
}
