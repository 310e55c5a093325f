package unnamed;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the media service for upload tickets and for the names behind numbers. Both requests are
 * IQ gets in the media namespace; replies arrive on the connection's thread.
 */
public class AttachmentResolver extends AbstractXmppModule {
	static final Logger LOG = LoggerFactory.getLogger(AttachmentResolver.class);

	static final String NAMESPACE = "http://www.elderix.com/app/media";

	public AttachmentResolver(XmppConnection connection) {
		super(connection);
	}

	/**
	 * Requests a ticket for uploading one attachment. A granted ticket starts the PUT on a
	 * background thread; an error reply, a timeout or a failed send reports to the callback instead.
	 * The tag is not sent.
	 */
	public final void requestUploadTicket(String md5, String size, String mime, String userId, String path, Object tag,
			final UploadCallback callback) {
		final XmlElement request = new XmlElement("upload-ticket", null, null);
		request.attributes.put("xmlns", NAMESPACE);
		request.attributes.put("md5", md5);
		request.attributes.put("size", size);
		request.attributes.put("mime", mime);
		request.attributes.put("user", userId);
		if (path != null) {
			request.attributes.put("path", path);
		}
		try {
			connection.sender.sendIq("get", null, request.toString(), new StanzaListener() {
				@Override
				public final void handle(XmlElement reply) {
					if (reply == null) {
						callback.onError();
						return;
					}
					final UploadTicket ticket = new UploadTicket();
					ticket.id = reply.attributes.get("id");
					ticket.url = reply.attributes.get("url");
					ticket.signature = reply.attributes.get("signature");
					ticket.date = reply.attributes.get("date");
					// Each <header name="...">value</header> child is one extra header for the PUT.
					final Map<String, String> headers = new LinkedHashMap<String, String>();
					for (XmlElement header : reply.getChildren("header")) {
						headers.put(header.attributes.get("name"), header.text);
					}
					ticket.headers = headers;
					if (ticket.id == null || ticket.url == null) {
						LOG.warn("upload ticket without id or url: {}", reply);
						callback.onError();
						return;
					}
					UiThreads.instance.executeInBackground(new Runnable() {
						@Override
						public final void run() {
							MediaUploader.performUpload(callback.uploader, ticket);
						}
					});
				}
			}, new StanzaListener() {
				@Override
				public final void handle(XmlElement error) {
					callback.onError();
				}
			});
		} catch (IOException e) {
			callback.onError();
		}
	}

	/**
	 * Looks up the name the service knows for a number; the handler gets null when there is none
	 * or the request fails.
	 */
	public final void lookup(String number, final ResultHandler<String> handler) {
		final XmlElement request = new XmlElement("name-lookup", null, null);
		request.attributes.put("xmlns", NAMESPACE);
		request.attributes.put("number", number);
		try {
			connection.sender.sendIq("get", null, request.toString(), new StanzaListener() {
				@Override
				public final void handle(XmlElement reply) {
					handler.accept(reply == null ? null : reply.attributes.get("name"));
				}
			}, new StanzaListener() {
				@Override
				public final void handle(XmlElement error) {
					handler.accept(null);
				}
			});
		} catch (IOException e) {
			handler.accept(null);
		}
	}
}
