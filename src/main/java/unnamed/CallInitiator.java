/*
 * Extends the XMPP call account so that outgoing calls carry a call guid and a remote name, and so
 * that ringing and error replies update the session and log it. startCall creates a guid on the
 * new session, and writeInitiate adds guid and remote-name attributes to the initiate element.
 * Session-info and ringing replies overwrite the guid, remote name or call rate with values from
 * the server. Both ringing and error post the session to CallHistory on the UI thread before
 * handing on to the base class.
 */
package unnamed;

import com.elderix.intandroid.service.XmppService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallInitiator extends XmppAccount {
    private final static Logger LOG = LoggerFactory.getLogger(CallInitiator.class);

    public CallInitiator(XmppConnection connection, XmppService service) {
        super(connection, service);
    }
    @Override
    public final Call startCall(String id, String remoteName, ResultHandler<Call> callResultHandler) {
        JingleSession session = (JingleSession)super.startCall(id, remoteName, callResultHandler);

        if (session == null) return null;
        session.generateCallGuid();

        return session;
    }

    @Override
    protected final void writeInitiate(Call call, StringBuilder b) {
        JingleSession session = (JingleSession)call;
        String guid = session.getCallGuid();
        // pos marks where writeStart begins, so pos2 finds the '>' that closes its opening tag,
        // and inserting there places the attributes inside that tag. Both attributes are inserted
        // at pos2, so remote-name ends up before guid, e.g. <x remote-name="A" guid="G">.
        int pos = b.length();
        session.settings.writeStart(b, "initiate", session);
        int pos2 = b.indexOf(">", pos+1);
        if (guid != null) {
            b.insert(pos2, " guid=\"" + guid+"\"");
        }
        String name = session.getRemoteName();
        if (!StringUtils.isEmpty(name)) {
            b.insert(pos2, " remote-name=\"" + XmlEscaper.escape(name)+"\"");
        }
        session.writeCodecs(b);
        session.settings.writeEnd(b);
   }

    @Override
    public final void onSessionInfo(Call call, XmlElement response) {
        super.onSessionInfo(call, response);
        JingleSession session = (JingleSession)call;
        String guid = response.attributes.get("guid");
        if (guid != null) {
            session.setCallGuid(guid);
        }
        String name = response.attributes.get("remote-name");
        if (name != null) {
            session.remoteName = name;
        }
    }

    @Override
    public final boolean handleRinging(Call call, XmlElement response) {
        final JingleSession session = (JingleSession)call;
        if (response != null) {
            // The ringing reply carries the guid as element text, not as an attribute.
            String guid = response.text;
            session.getCallGuid();

            if (guid != null) {
                session.setCallGuid(guid);
            }
            session.setCallRate(response.attributes.get("call-rate"));
        }
        UiThreads.postToUi(new Runnable() {
            @Override
            public void run() {
                final CallHistory callHistory = CallHistory.INSTANCE;
                callHistory.addSipSession(session);

            }
        });

        return super.handleRinging(session, response);
    }

    @Override
    public final boolean handleError(Call call, XmlElement errorResponse) {
        final JingleSession session = (JingleSession)call;
        UiThreads.postToUi(new Runnable() {
            @Override
            public void run() {
                final CallHistory callHistory = CallHistory.INSTANCE;
                callHistory.addSipSession(session);

            }
        });
        return super.handleError(session, errorResponse);
    }

}
