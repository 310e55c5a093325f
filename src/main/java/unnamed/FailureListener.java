/*
 * Callback that FailureNotifier calls with the connection, failure name and reason.
 */
package unnamed;

public interface FailureListener {

    void onFailure(XmppConnection connection, String name, XmlElement reason);
}
