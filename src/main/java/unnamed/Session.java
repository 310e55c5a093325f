package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;

/**
 * The app's signed-in session: the connection runs only while the user is signed in, and a resumed
 * main screen or a freshly loaded server config wakes the service's connection.
 */
public final class Session {
	public static final Session instance = new Session();

	private Session() {
	}

	/**
	 * Whether the service may connect: the user is still signed in.
	 */
	public static boolean isRunning(XmppService service) {
		return service != null && AppSettings.instance.getSignInState() == SessionState.SIGNED_IN;
	}

	/**
	 * The main screen came back: the service starts its worlds again if it has none.
	 */
	public void resume() {
		XmppService service = ElderixApplication.getXmppService();
		if (service != null) {
			service.refreshConnection();
		}
	}

	/**
	 * A new server config may name other servers, so a waiting reconnect runs at once.
	 */
	public void onConfigLoaded() {
		XmppService service = ElderixApplication.getXmppService();
		if (service != null) {
			service.refreshUniverse();
		}
	}

	public boolean isNetworkConnected(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
