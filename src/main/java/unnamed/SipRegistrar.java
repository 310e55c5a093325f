/*
 * XMPP module that sends registration requests over HTTP and turns the server's XML reply into
 * success or failure callbacks. register builds a sip-reg-rq stanza from the caller's fields,
 * records the listener and a fresh UUID as the current request, and runs a RegistrationTask in the
 * background. That task calls handleResponse or reportError with the id; anything carrying an
 * older id is dropped. Results reach the listener on the UI thread through SuccessNotifier and
 * RegistrationErrorNotifier, which read the listener field when they run.
 */
package unnamed;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipRegistrar extends AbstractXmppModule implements StanzaListener {
	protected SipRegistrar(XmppConnection connection) {
		super(connection);
		// A new tag is drawn each time a registrar is constructed; because the tag is static, all
		// registrars share the latest one.
		generateRequestTag();
	}

	@Override
	public final void onStart() {
		super.onStart();
	}
	static final Logger LOG = LoggerFactory.getLogger(SipRegistrar.class);
	/**
	 * Holds an integer from 0 to 1000000, since Math.random in [0,1) times 1000000 is then
	 * rounded; it is sent as the rqtag header.
	 */
	static int requestTag = 0;
	public static void generateRequestTag() {
		requestTag = (int) Math.round(Math.random() * 1000000);
	}

	/**
	 * Package-visible so the notifier runnables can read it; each register call replaces it.
	 */
	RegistrationListener listener = null;
	/**
	 * Id of the newest request; replies and errors carrying any other id are treated as stale.
	 */
	private String requestId = null;


	public final void register(Activity activity, StringMap fields, RegistrationListener listener) {
		final XmlElement stanza = new XmlElement("sip-reg-rq", null, null);
		stanza.attributes.put("type", "register");
		final XmlElement info = new XmlElement("sip-reg-info", null, null);
		// The ve child is always 1 and comes first, followed by one text child per field in the
		// map's iteration order.
		info.addChild(XmlElement.textElement("ve", "1"));
		for (String key : fields.map.keySet())
			info.addChild(XmlElement.textElement(key, fields.map.get(key)));
		stanza.addChild(info);
		// The listener and id are set before the task starts, so even a fast reply finds them.
		this.listener = listener;
		this.requestId = UUID.randomUUID().toString();
		UiThreads.instance.executeInBackground(new RegistrationTask(this, this.requestId, stanza.toString(), activity));
	}

	void notifyError(final RegistrationResult result) {
		UiThreads.postToUi(new RegistrationErrorNotifier(this, result));
	}

	private void notifySuccess(final RegistrationResult result) {
		UiThreads.postToUi(new SuccessNotifier(this, result));
	}

	void reportError(String reqId, String error) {
		// A stale id is only logged; a matching id is reported to the listener as a failure
		// without an error code.
		if (!StringUtils.areEqual(reqId, requestId))
			LOG.error("got error {} for old request", error);
		else {
			LOG.error("got error {}", error);
			notifyError(RegistrationResult.createFailure(error, null));
		}
	}

	@Override
	public final void handle(XmlElement stanza) {
	}

	/**
	 * Dispatches on the type attribute and then on status. For example, type register with status
	 * bad-fields yields a failure carrying the server's sip-reg-error text, the code bad-fields,
	 * and a StringMap of the sip-reg-info children's name-to-text pairs under KEY_BAD_FIELDS.
	 */
	void handleResponse(XmlElement stanza, String reqId) {
		// responses to older requests are ignored
		if (!StringUtils.areEqual(reqId, requestId)) {
			return;
		}
		// With no listener the reply is dropped at this point, before any notifier is posted.
		if (listener == null) {
			return;
		}
		String type = stanza.attributes.get("type");
		if (StringUtils.areEqual(type, "register")) {
			String status = stanza.attributes.get("status");
			if (StringUtils.areEqual(status, "ok")) {
				notifySuccess(null);
			} else if (StringUtils.areEqual(status, "bad-fields")) {
				String error = stanza.childText("sip-reg-error");
				final XmlElement info = stanza.getChild("sip-reg-info");
				info.childText("ve");
				final StringMap fields = new StringMap();
				for (XmlElement child : info.children)
					fields.map.put(child.name, child.text);
				final RegistrationResult result = RegistrationResult.createFailure(error, status);
				result.put(RegistrationResult.KEY_BAD_FIELDS, fields);
				notifyError(result);
			} else if (StringUtils.areEqual(status, "email-exists")) {
				// Each of these statuses gives a failure with the server's error text, using the
				// status itself as the error code.
				notifyError(RegistrationResult.createFailure(stanza.childText("sip-reg-error"), status));
			} else if (StringUtils.areEqual(status, "amzn-exists")) {
				notifyError(RegistrationResult.createFailure(stanza.childText("sip-reg-error"), status));
			} else if (StringUtils.areEqual(status, "in-maintenance")) {
				notifyError(RegistrationResult.createFailure(stanza.childText("sip-reg-error"), status));
			} else if (StringUtils.areEqual(status, "invalid-geo-location")) {
				notifyError(RegistrationResult.createFailure(stanza.childText("sip-reg-error"), status));
			} else if (StringUtils.areEqual(status, "sip-reg-error")) {
				notifyError(RegistrationResult.createFailure(stanza.childText("sip-reg-error"), status));
			} else {
				String error = "Unknown error ocurred.";
				notifyError(RegistrationResult.createFailure(error, null));
			}
		} else if (StringUtils.areEqual(type, "valid")) {
			String status = stanza.attributes.get("status");
			if (StringUtils.areEqual(status, "ok")) {
				// A valid reply carries the tktnId attribute and the parsed phones; put skips
				// either one when it is null.
				final RegistrationResult result = new RegistrationResult();
				result.put(RegistrationResult.KEY_TICKET_ID, (Object) stanza.attributes.get("tktnId"));
				result.put(RegistrationResult.KEY_PHONES, parsePhones(stanza));
				notifySuccess(result);
			} else {
				notifyError(RegistrationResult.createFailure(stanza.childText("sip-reg-error"), status));
			}
		} else if (StringUtils.areEqual(type, "numbers")) {
			String status = stanza.attributes.get("status");
			if (StringUtils.areEqual(status, "ok")) {
				final RegistrationResult result = new RegistrationResult();
				result.put(RegistrationResult.KEY_PHONES, parsePhones(stanza));
				notifySuccess(result);
			} else {
				notifyError(RegistrationResult.createFailure(stanza.childText("sip-reg-error"), status));
			}
		} else if (StringUtils.areEqual(type, "gimme")) {
			String status = stanza.attributes.get("status");
			if (StringUtils.areEqual(status, "ok")) {
				notifySuccess(null);
			} else {
				// A failed gimme request still carries any phone list the server sent.
				final RegistrationResult result = RegistrationResult.createFailure(stanza.childText("sip-reg-error"), status);
				result.put(RegistrationResult.KEY_PHONES, parsePhones(stanza));
				notifyError(result);
			}
		} else if (StringUtils.areEqual(type, "location")) {
			String status = stanza.attributes.get("status");
			if (StringUtils.areEqual(status, "ok")) {
				notifySuccess(null);
			} else if (StringUtils.areEqual(status, "invalid-geo-location")) {
				notifyError(RegistrationResult.createFailure(stanza.childText("sip-reg-error"), status));
			} else {
				String error = "Unknown error ocurred.";
				notifyError(RegistrationResult.createFailure(error, null));
			}
		} else {
			// An unrecognised type logs the whole stanza and reports a generic failure.
			LOG.error("bad server response: {}", stanza.toString());
			notifyError(RegistrationResult.createFailure("Server failed to process request.", null));
		}
	}

	/**
	 * Returns null when there is no phones child; otherwise returns a list, possibly empty, built
	 * only from children named phone. An empty location attribute becomes null.
	 */
	private static List<PhoneEntry> parsePhones(final XmlElement stanza) {
		final XmlElement phones = stanza.getChild("phones");
		if (phones == null)
			return null;
		final List<PhoneEntry> result = new ArrayList<PhoneEntry>();
		for (final XmlElement phone : phones.children)
			if (StringUtils.areEqual("phone", phone.name)) {
				final PhoneEntry phoneEntry = new PhoneEntry();
				phoneEntry.number = phone.text;
				phoneEntry.location = StringUtils.isEmpty(phone.attributes.get("location")) ? null : phone.attributes.get("location");
				result.add(phoneEntry);
			}
		return result;
	}
}
