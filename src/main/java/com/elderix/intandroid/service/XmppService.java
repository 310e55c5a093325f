/*
 * Keeps one live connection-backed session (AccountSession) for each stored Google or SipElderix
 * account, all sharing one Multiplexor, and offers lookups, call control and lifecycle handling
 * over them. Starting runs from onStartCommand through ensureStarted to startBigBang on the UI
 * thread, optionally waits for account validation, then createWorlds calls startWorld per account.
 * startWorld builds a CallHistoryRecord, opens a stream, wraps it in a ClientWorld or ServerWorld,
 * registers this service as listener and appends the session to worlds. resetAndRun tears
 * everything down across UI and background threads before reloading or clearing contacts and
 * history. Failures, presence changes and status text leave the service as broadcasts.
 */
package com.elderix.intandroid.service;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import com.elderix.intandroid.Loading;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.ui.launcher.SplashActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AccountSession;
import unnamed.ActivityState;
import unnamed.ActivityThemer;
import unnamed.MessageUtils;
import unnamed.AccountManager2;
import unnamed.Account2;
import unnamed.AccountType;
import unnamed.AppEvent;
import unnamed.AppSettings;
import unnamed.BaseConnection;
import unnamed.BaseWorld;
import unnamed.Bootstrap;
import unnamed.CallContext;
import unnamed.CallHistory;
import unnamed.CallHistoryRecord;
import unnamed.JingleSession;
import unnamed.CallSessionHandler;
import unnamed.CallWakeLockManager;
import unnamed.Call;
import unnamed.CancellableTask;
import unnamed.ChatMessage2;
import unnamed.ClientWorld;
import unnamed.ConnectionHolder;
import unnamed.ContactManager;
import unnamed.ContactsModule;
import unnamed.MessageDispatcher;
import unnamed.FacebookManager;
import unnamed.FailureListener;
import unnamed.FailureNotifier;
import unnamed.ForegroundNotifier;
import unnamed.ManagedConnection;
import unnamed.MessagingHandler;
import unnamed.Multiplexor;
import unnamed.TimerScheduler;
import unnamed.NotificationBuilder;
import unnamed.PhoneNumber2;
import unnamed.PremiumState;
import unnamed.PresenceFeature;
import unnamed.PresenceListener;
import unnamed.PresenceMode;
import unnamed.RegistrationModule;
import unnamed.ServerConfig;
import unnamed.ServerWorld;
import unnamed.ServiceBinder;
import unnamed.ServiceBridge;
import unnamed.ServiceRefCounter;
import unnamed.SignatureService;
import unnamed.StatusListener;
import unnamed.StringUtils;
import unnamed.TagModule;
import unnamed.TaskScheduler;
import unnamed.UiThreads;
import unnamed.UserSettings;
import unnamed.BigTextStyle;
import unnamed.XmlElement;
import unnamed.XmppConnection;
import unnamed.ConnectionService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service that maintains a connection to the Xmpp server and exposes
 * a lightweight API to operate on the connection.
 */
public class XmppService extends Service implements FailureListener, PresenceListener, StatusListener {

	static final Logger logger = LoggerFactory.getLogger(XmppService.class);
	// Binder given to clients
	private final IBinder binder = new ServiceBinder(this);
	/**
	 * Set in onCreate and used in onDestroy to cancel the persistent notification.
	 */
	private NotificationManager notificationManager;
	// The xmpp streams maintained by this service.
	final List<AccountSession> worlds = new CopyOnWriteArrayList<AccountSession>();
	/**
	 * An unmodifiable view of the connection list.
	 */
	private final List<AccountSession> worldsView = Collections.unmodifiableList(worlds);
	/**
	 * A timed task to switch the service into the background when the
	 * user is idle.
	 */
	private CancellableTask idleTask;
	/**
	 * Whether the premium expirations have already been applied to a
	 * login that is not offline.
	 */
	private boolean loginPending = false;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only reports changes while the
	 * service is alive.
	 */
	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				final boolean noConnectivity =
						intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				logger.info("Connectivity updated. {}",
						noConnectivity ? "Don't have any connectivity" : "Have some connectivity");
				// Notify our multiplexor on a connectivity change.
				UiThreads.instance.executeInBackground(new Runnable() {
					public void run() {
						universe.setConnectivity(!noConnectivity);
					}
				});
				// Notify the remote config to expedite any pending operations.
				if (!noConnectivity) {
					// Only after connectivity returns, and only after a 4000 ms delay, are pending
					// remote config operations expedited.
					UiThreads.instance.postToUiDelayed(new Runnable() {
						public void run() {
							ServerConfig.INSTANCE.expeditePendingOperations();
						}
					}, 4000);
				}
			}
		}
	};
	/**
	 * The shared timer.
	 */
	public final TaskScheduler timer = new TimerScheduler("xmpp-timer");
	/**
	 * The universe which the current process inhabits. A universe maintains
	 * a live connection to all supported planes of existence (XMPP scopes).
	 */
	final Multiplexor universe = new Multiplexor(timer, this);
	/**
	 * Added as a CallSessionHandler listener on every session by registerHandlers.
	 */
	public final CallWakeLockManager serviceHelper;
	private final MessagingHandler helper;

	public XmppService() {
		// Bootstrap runs before any helper or module is created or attached.
		Bootstrap.init();
		serviceHelper = new CallWakeLockManager(this);
		helper = new MessagingHandler(this);
		// Hook the feature modules up to this service.
		ContactsModule.INSTANCE.attach(this);
		TagModule.instance.attach(this);
		SignatureService.instance.attach(this);
		// Whether the registration module is attached is decided once, at construction; a later
		// change to this setting has no effect until the service is recreated.
		if (AppSettings.instance.isNewTktnAccount()) {
			RegistrationModule.INSTANCE.attach(this);
		}
		ServiceBridge.INSTANCE.attach(this);
	}

	/**
	 * Checks to see if the universe is active.
	 */
	public final boolean isUniverseActive() {
		return universe.configureKeepAlive();
	}

	public final String getUniverseName() {
		return universe.closeConnection();
	}

	public final String getUniverseStatus(Context context) {
		return universe.getNetworkTypeName(context);
	}

	/**
	 * Indicates whether the universe is, in fact, open.
	 */
	public final boolean isUniverseOpen() {
		return universe.useFallback();
	}

	/**
	 * Fires up the universe unless there are worlds already.
	 */
	final synchronized void startBigBang() {

		// Runs on every call, even when sessions already exist and nothing else happens.
		CallHistory.INSTANCE.initialize();

		// Together with synchronized, this keeps repeated calls from ensureStarted or resetAndRun
		// from building a second set of sessions.
		if (!worlds.isEmpty()) {
			logger.warn("universe is already inhabitant.");
		} else {
			logger.info("Starting big bang");
			// The keep-alive interval is applied before any stream is opened in createWorlds.
			universe.setKeepAlive(AppSettings.instance.getKeepAliveSeconds());
			loginPending = false;
			List<Account2> accounts = new ArrayList<Account2>(AccountManager2.INSTANCE.getAccounts());
			boolean tktnAccount = false;
			for (Account2 acc : accounts) {
				if (acc.getType() == AccountType.SipElderix
						&& acc.hasContact()) {
					tktnAccount = true;
					break;
				}				
			}
			// When a SipElderix account has a contact, worlds are created only after Facebook
			// validation finishes. Both callbacks call createWorlds, so worlds start even when
			// validation fails.
			if (tktnAccount) {
				// The activity handed to validation is the main tabs screen if it exists,
				// otherwise the current splash screen; both may be null.
				Activity act = ElderixTabsMain.getInstance();
				if(act == null) {
					act = SplashActivity.getCurrent();
				}
				logger.info("fbdebug: calling validate fb account");
				FacebookManager.INSTANCE.validateAccount(act, new Runnable() {
					@Override
					public void run() {
						createWorlds();
					}
				}, new Runnable() {
					@Override
					public void run() {
						createWorlds();
					}
				});
			} else {
				createWorlds();
			}
		}
	}

	/**
	 * Walks a copy of the stored accounts in order and starts a session for each. Google accounts
	 * after the first one started are skipped unless premium; accounts with an empty key, or that
	 * startWorld rejects, are removed from the store. Example: three Google accounts on a
	 * non-premium user start only the first, and the other two stay stored but unconnected; with
	 * premium all three start.
	 */
	final synchronized void createWorlds() {
		boolean tktnAccount = false;
		// Reset so the premium expirations are applied again to the first non-offline Google
		// account of this creation pass.
		loginPending = false;
		List<Account2> accounts = new ArrayList<Account2>(AccountManager2.INSTANCE.getAccounts());
		boolean go = false;
		boolean modified = false;
		for (Account2 a : accounts) {
			if (a.getType() == AccountType.SipElderix) {
				tktnAccount = true;
			}
			// This check comes before the empty-key check, so a skipped Google account is never
			// removed here, even with an empty key.
			if (a.getType() == AccountType.Google && go && !PremiumState.instance.isPremium()) {
				continue;
			}
			// A null key passes; only a non-null, zero-length key removes the account.
			if (a.getKey() != null && a.getKey().length() == 0) {
				AccountManager2.INSTANCE.removeAccount(a);
				modified = true;
				continue;
			}
			if (!startWorld(a)) {
				AccountManager2.INSTANCE.removeAccount(a);
				modified = true;
				continue;
			}
			if (a.getType() == AccountType.Google && !go) {
				AccountSession firstGoogleWorld = getGoogleWorlds().get(0);
				// go becomes true here, so the expirations are refreshed once per pass, after the
				// first Google session exists.
				PremiumState.instance.refreshExpirations();
				go = true;
			}
		}
		if (tktnAccount) {
			AppSettings.instance.setNewTktnSetting(true);
		}
		// The store is saved only when at least one account was removed.
		if (modified) {
			AccountManager2.INSTANCE.save();
		}
		logger.info("Universe created");
		
		// Re-reads the store after the removals, so the broadcast also fires when every account
		// was removed in this pass.
		if (AccountManager2.INSTANCE.getAccounts().size() == 0) {
			sendBroadcast(new Intent("com.elderix.service.EMPTY_UNIVERSE_CREATED"));
		}
	}

	public final void refreshUniverse() {
		// The universe is passed as the task parameter, and the reconnect runs on the AsyncTask
		// background thread rather than the caller's.
		new AsyncTask<ConnectionService, Void, Void>() {
			@Override
			protected Void doInBackground(ConnectionService... arg0) {
				arg0[0].expediteReconnect();
				return null;
			}
		}.execute(universe);
	}

	/**
	 * Returns true after starting a Google or SipElderix session and false for any other type,
	 * which createWorlds treats as a reason to delete the account.
	 */
	public final boolean startWorld(Account2 a) {
		{
			AccountType accountType = a.getType();
			CallHistoryRecord info = null;
			switch (accountType) {
			case Google: {
				info = CallHistoryRecord.forGoogle(a.getUsername(), a.getPassword());
				info.serverSms = a.isMuted();
				info.smsCutoff = a.getLastSeenTime();
				info.vmCutoff = a.getLastSeenStamp();
				info.initialRetry = a.getVolume();
				info.maxRetry = a.getTone();
				info.initial = a.isDirty();
				info.enabled = true;
				info.autoConnect = true;
				info.serverCallLog = AppSettings.isCallScreenSupported();
				// A stored download time above zero becomes the call-log cutoff; otherwise the
				// cutoff is 0, and androidUpgrade is flagged unless the history directory is
				// missing.
				if (AppSettings.instance.getLastGvEventDownload(a.getKey()) > 0) {
					info.callLogCutoff = AppSettings.instance
							.getLastGvEventDownload(a.getKey());
				} else {
					info.callLogCutoff = 0L;
					if (!CallHistory.INSTANCE.isHistoryDirMissing()) {
						info.androidUpgrade = true;
					}
				}
				// loginPending limits the premium expirations to the first Google account whose
				// presence is not Offline in each creation pass.
				if (!loginPending && a.getPresence() != PresenceMode.Offline) {
					PremiumState.instance.applyExpirations(info);
					loginPending = true;
				}
				String pw = a.getPendingPassword();
				String user = a.getPendingUser();
				// Only when both pending values exist are they moved into the record; the
				// account's username and key are then cleared.
				if (pw != null && user != null) {
					info.pendingUser = user;
					info.pendingPassword = pw;
					a.setUsername(null);
					a.setKey(null);
				}
				if (a.isForwarding()) {
					String token = a.getForwardingNumber();
					// Without a stored number, the first phone Google Voice can forward to is
					// used; with none, no forwarding element is sent.
					if (token == null) {
						String[] phones = a.getCredentials().getAvailableFwdPhones();
						token = phones != null && phones.length > 0 ? phones[0] : null;
					}
					info.gvAutoFwd = true;
					info.gvFrom = token;
					info.smsNotif = a.isForwardInNetwork();
					info.vmNotif = a.isForwardOutNetwork();					
				}
				logger.info("set initial login=" + info.initial
						+ " for " + a.getKey());
				setDefaults(info);
				// The session is appended to worlds before start runs, so lookups by connection,
				// such as the index search in onFailure, can find it from then on.
				ManagedConnection conn = universe.openStream(info);
				ClientWorld world = new ClientWorld(this);
				world.setConnection(conn);
				PresenceFeature prsc = world
						.getModule(PresenceFeature.class);
				prsc.setDesiredStatus(a.getPresence());
				prsc.setStatusText(a.getStatusMessage());
				this.registerHandlers(world);
				this.addWorld(a, world);
				// An OFFLINE broadcast is sent for every new session before it starts.
				this.onStatusChanged(prsc, PresenceMode.Offline);
				world.start(info);
				break;
			}
			case SipElderix: {
				// With a contact a Facebook record is built. If validation succeeded, the access
				// token is stored as the account email and no declined permissions are passed;
				// otherwise the declined required permissions go along. Without a contact the
				// email is cleared and a plain SIP record is used.
				if (a.hasContact()) {
					if (FacebookManager.INSTANCE.isAccountValidated()) {
						logger.info("fbdebug: fb account validated");
						a.setEmail(FacebookManager.getAccessToken());
						info = CallHistoryRecord.forFacebook(a.getUsername(), a.getPassword(), a.getEmail(), a.getFingerprint(), null);
					}
					else {
						logger.info("fbdebug: fb account not validated");
						info = CallHistoryRecord.forFacebook(a.getUsername(), a.getPassword(), a.getEmail(), a.getFingerprint(), FacebookManager.INSTANCE.getDeclinedRequiredPermissions());
					}
				} else {
					a.setEmail(null);
					info = CallHistoryRecord.forSipTktn(a.getUsername(), a.getPassword());
				}
				info.initial = a.isDirty();
				info.enabled = true;
				// The cutoff is read from settings under the address that ChatMessage2 formats
				// from this record.
				info.callLogCutoff = AppSettings.instance.getCallHistoryTime(ChatMessage2.formatTktnAddress(info));
				info.smsCutoff = a.getLastSeenTime();
				info.newFeatures = 3L;
				logger.info("set initial login=" + info.initial + " for " + a.getKey());
				setDefaults(info);
				ManagedConnection conn = universe.openStream(info);
				ServerWorld world = new ServerWorld(this);
				world.setConnection(conn);
				PresenceFeature prsc = world.getModule(PresenceFeature.class);
				prsc.setDesiredStatus(a.getPresence());
				prsc.setStatusText(a.getStatusMessage());
				this.registerHandlers(world);
				this.addWorld(a, world);
				this.onStatusChanged(prsc, PresenceMode.Offline);
				world.start(info);
				break;
			}
			// Any type other than Google or SipElderix is reported as a failure, so createWorlds
			// removes that account.
			default:
				return false;
			}
			return true;
		}
	}

	/**
	 * Applies the client defaults to the connection info.
	 */
	private static void setDefaults(CallHistoryRecord info) {
		// Called after the per-type fields are filled in, so these three values are the same for
		// every record whatever the account type.
		info.clientName = "Elderix";
		info.secure = true;
		info.dataDir = ElderixApplication.getFilesDirPath();
	}

	/**
	 * Registers call listeners on a new world.
	 */
	private void registerHandlers(BaseWorld world) {
		// Call events go to serviceHelper, while connection failures and presence changes come
		// back to this service through onFailure and onStatusChanged.
		world.getModule(CallSessionHandler.class).addListener(
				serviceHelper);
		world.getModule(FailureNotifier.class).setFailureListener(this);
		world.getModule(PresenceFeature.class).setListener(this);
	}

	/**
	 * Adds a world
	 */
	private void addWorld(final Account2 account, final BaseWorld world) {
		// Sessions are appended, so list order follows creation order; getWorld indices and the
		// world_index extra in onFailure depend on it.
		AccountSession accnSession = new AccountSession(account, world);
		worlds.add(accnSession);
		// The session is also handed to ContactManager.
		ContactManager.INSTANCE.addAccount(accnSession);
	}

	/**
	 * Tears the universe down and creates it anew.
	 */
	public final void startWorldsAsync() {
		// After the teardown worlds is empty, so the startBigBang run afterwards always builds a
		// new set of sessions.
		resetAndRun(new Runnable() {
			public void run() {
				startBigBang();
			}
		}, true);
	}

	/**
	 * Tears the universe down and then runs the passed task. Contacts and
	 * call history are cleared rather than reloaded.
	 */
	public final void runInUniverse(final Runnable run) {
		resetAndRun(run, false);
	}

	/**
	 * Hops threads three times: on the UI thread a sync notification is sent, on a background
	 * thread all sessions are released and the universe is stopped, and back on the UI thread
	 * contacts and history are reloaded or cleared before run executes. run therefore sees an
	 * empty session list and refreshed local state.
	 */
	private void resetAndRun(final Runnable run, final boolean reload) {
		UiThreads.runOnUi(new Runnable() {
			@Override
			public void run() {
				String bunchId = MessageDispatcher.instance.createBunch();
				MessageDispatcher.instance.notifySync(this, "lololoUnidiez!1", bunchId);
				UiThreads.instance.executeInBackground(new Runnable() {
					public void run() {
						// If there were any connection endpoints - release
						// them.
						for (AccountSession session : worlds) {
							ConnectionHolder host = session.host;
							// Sessions without a host are skipped.
							if (host != null && host instanceof ConnectionHolder) {
								((ConnectionHolder)host).release();
							}
						}
						// Streams are closed before the multiplexor itself is stopped.
						universe.closeStreams();
						universe.stop();
						// Destroy all worlds, once stopped: a start that finds none (ensureStarted) is not stopped here.
						worlds.clear();
						UiThreads.runOnUi(new Runnable() {
							public void run() {
								// reload rebuilds contacts and history from storage; otherwise
								// contacts are emptied and the history filter is reset.
								if (reload) {
									ContactManager.INSTANCE.reload();
									CallHistory.INSTANCE.reload();
								} else {
									ContactManager.INSTANCE.clear();
									CallHistory.INSTANCE.applyFilter(false, null);
								}
								if (run != null) {
									run.run();
								}
							}
						}, true);
					}
				});
			}
		}, false);
	}

	public final AccountSession getWorld(int index) {
		// Indices at or past the end give null; the index must not be negative.
		return (worlds.size() > index ? worlds.get(index) : null);
	}

	public final int getWorldCount() {
		return worlds.size();
	}

	/**
	 * Retrieves a list of all known worlds.
	 */
	public final List<AccountSession> getWorldList() {
		// Read-only but backed by worlds, so callers see later additions and removals.
		return worldsView;
	}
	
	/**
	 * Google worlds count as connectable only with a Google Voice number, SIP worlds always, and
	 * every other type is left out. The login must be non-null.
	 */
	public static List<AccountSession> filterConnectable(List<AccountSession> worlds) {
		List<AccountSession> w = new ArrayList<AccountSession>(worlds.size());
		for (AccountSession world : worlds)
			switch(world.login.getType()) {
			// A Google session counts only when its credentials carry a Google Voice phone.
			case Google:
				if (world.login.getCredentials().hasGvPhone())
					w.add(world); 
				break;
			case SipElderix:
				w.add(world); 
				break;
			}
		return w;
	}

	/**
	 * Unlike filterConnectable, this skips sessions with a null login and keeps every Google
	 * session whether or not it has a Google Voice phone.
	 */
	public final List<AccountSession> getWorldsWithAccounts() {
		List<AccountSession> w = new ArrayList<AccountSession>(worlds.size());
		for (AccountSession world : worlds)
			if (world.login != null)
				switch(world.login.getType()) {
				case Google:
				// The Google case falls through, so both types reach the same add.
				case SipElderix:
					w.add(world);
				}
		return w;
	}

	/**
	 * Keeps list order; createWorlds relies on this to take the first Google session.
	 */
	public final List<AccountSession> getGoogleWorlds() {
		List<AccountSession> w = new ArrayList<AccountSession>(worlds.size());
		for (AccountSession world : worlds)
			if (world.login != null)
				if(world.login.getType() == AccountType.Google)
					w.add(world);
		return w;
	}
	
	/**
	 * Computes whether or not there is more than one Google world.
	 */
	public final boolean hasMultipleGoogleWorlds() {
		boolean has = false;
		int cnt = 0;
		for (AccountSession world : worlds)
			if (world.login != null)
				if(world.login.getType() == AccountType.Google)
					if(++cnt > 1) return true;
		return has;
	}

	/**
	 * Retrieves a world for a given account.
	 * 
	 * @param account
	 * @return The discovered world.
	 */
	public final AccountSession getWorldFor(Account2 account) {
		// A null account is logged and gives null; otherwise the account key goes through
		// findWorld's address routing.
		AccountSession world = null;
		if (account == null) {
			logger.error("no world for null account");
		} else world = findWorld(account.getKey());
		return world;
	}

	public final AccountSession getFacebookWorld() {
		return findWorldByType(AccountType.Facebook);
	}

	public final AccountSession getOnlineGoogleWorld() {
		AccountSession world = null;;
		for (AccountSession acc : worlds) {
			Account2 a = acc.login;
			// Uses the account's stored presence, not the live connection state, and returns the
			// first match in list order.
			if ((a != null) && (a.getPresence()
					!= PresenceMode.Offline) && (a.getType()
							== AccountType.Google)) {
				world = acc;
				break;
			}
		}		
		return world;
	}

	public final AccountSession getSipWorld() {
		AccountSession world = null;;
		for (AccountSession acc : worlds) {
			Account2 a = acc.login;
			// Returns the first SipElderix session in list order, or null when there is none.
			if (a.getType() == AccountType.SipElderix ) {
				world = acc;
				break;
			}
		}
		return world;
	}

	public final AccountSession findWorld(String key) {
		AccountSession session = null;
		if (key != null) {
			// Facebook and SIP addresses are routed by type. Any other key is matched against
			// account keys first; for phone numbers it is also matched against the gvPhone
			// attribute of Google accounts with GV enabled and a GV number.
			if (ActivityThemer.isFacebookHost(key)) {
				session = findWorldByType(AccountType.Facebook);
			} else if (MessageUtils.isSipAddress(key)) {
				session = getSipWorld();
			} else {
				PhoneNumber2 nmr = null;
				// The number is parsed once, outside the loop, and is only used to compare against
				// Google accounts.
				if (MessageUtils.isPhoneAddress(key)) {
					String text = MessageUtils.extractNumber(key);
					nmr = new PhoneNumber2(text);
				}
				// For each session the key match is tried before the number match, and the first
				// session in list order that satisfies either wins. A null key gives null.
				for (AccountSession s : worlds) {
					Account2 account = s.login;
					if (account == null) {
						continue;
					} else if (StringUtils.areEqual(
							account.getKey(), key)) {
						session = s;
						break;
					} else if (nmr != null
							&& account.getType() == AccountType.Google
							&& account.getCredentials().enabled
							&& account.getCredentials().hasGvPhone()) {
						String attr = account.getCredentials().getStringSetting("gvPhone");
						PhoneNumber2 n = new PhoneNumber2(attr);
						if (nmr.equals(n)) {
							session = s;
							break;
						}
					}
				}
			}
		}
		return session;
	}

	public final AccountSession findWorldByProvider(BaseConnection provider) {
		AccountSession world = null;;
		for (AccountSession acc : worlds) {
			ConnectionHolder host = acc.host;
			// Sessions are compared by the identity of the connection each holder returns, not by
			// equals.
			if (host != null && host instanceof ConnectionHolder) {
				if (((ConnectionHolder)host).getConnection() == provider) {
					world = acc;
					break;
				}
			}
		}
		return world;
	}

	/**
	 * Identity match on the holder; a null holder gives null without scanning.
	 */
	public final AccountSession findWorldByEntity(ConnectionHolder e) {
		AccountSession world = null;		
		if (e != null) {
			for (AccountSession acc : worlds) {
				if (e == acc.host) {
					world = acc;
					break;
				}
			}
		}
		return world;
	}

	public final AccountSession findWorldByConnection(XmppConnection c) {
		AccountSession world = null;
		if (c != null) {
			for (AccountSession acc : worlds) {
				ConnectionHolder endp = acc.host;
				// Sessions without a host are skipped, and the match is by connection identity.
				if (endp == null) continue;
				XmppConnection conn = endp.getConnection();
				if (c == conn) {
					world = acc;
					break;
				}
			}
		}
		return world;
	}

	/**
	 * Returns the position of the given world in the list of worlds.
	 */
	public final int indexOfWorld(AccountSession world) {
		// Gives -1 when the session is not in the list.
		return worlds.indexOf(world);
	}

	/**
	 * Removes the previously retrieved world from the list of active
	 * worlds. The world object instance must be previously retrieved with
	 * either {@link #getWorldFor(Account2)} or {@link #getWorld(int)}
	 * methods. Once removed, the world instances must not be used again.
	 * After this call all world indices are stale.
	 */
	public final void removeWorld(AccountSession world) {
		removeWorldWithRestart(world, true);
	}

	public final void removeWorldWithRestart(AccountSession world,
			boolean restart) {
		// A default-world setting that points at this account is cleared so getCurrentWorld no
		// longer resolves to it.
		if (AppSettings.instance.getDefaultWorld() != null) {
			if(world.login != null && AppSettings.instance.getDefaultWorld().equals(world.login.getKey())) 
				AppSettings.instance.setDefaultWorld((String)null);
				}
		ConnectionHolder host = world.host;
		// instanceof is false for a null host, so sessions without one skip the release.
		if (host instanceof ConnectionHolder) {
			((ConnectionHolder)host).release();
		}
		// The session leaves the list and its account leaves the store, which is saved at once;
		// with restart the remaining sessions are torn down and rebuilt, which renumbers all
		// indices.
		worlds.remove(world);
		AccountManager2.INSTANCE.removeAccount(world.login);
		AccountManager2.INSTANCE.save();
		if (restart) {
			startWorldsAsync();
		}
	}

	/**
	 * Returns the first session of the given type; every session's login must be non-null here.
	 */
	public final AccountSession findWorldByType(AccountType type) {
		AccountSession w = null;
		for (AccountSession world : worlds) {
			if (world.login.getType() == type) {
				w = world;
				break;
			}
		}
		return w;
	}

	public final AccountSession getCurrentWorld() {
		// No stored default gives null; otherwise the stored key is resolved through findWorld.
		String key = AppSettings.instance.getDefaultWorld();
		return (key == null ? null : findWorld(key));
	}

	public static void placeholder() {
	}

	@Override
	public void onCreate() {
		notificationManager =
				(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		registerReceiver(connectivityReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		// ContactManager gets this service as its context.
		ContactManager.INSTANCE.setContext(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Foreground notification handling starts before the sessions are checked.
		ForegroundNotifier.INSTANCE.start(this);
		// Make sure the universe is up and running in the background.
		ensureStarted(null);
		// If we get killed, ask the system to restart the service
		return START_STICKY;
	}

	public final void refreshConnection() {
		ensureStarted(null);
	}

	/**
	 * Makes sure the universe is started unless the user is signed out,
	 * then runs the callback.
	 */
	public final void ensureStarted(final Runnable callback) {
		// When signed out, neither startBigBang nor the callback runs; the log entry carries a
		// throwable only to record the caller's stack.
		switch (AppSettings.instance.getSignInState()) {
			case SIGNED_OUT:
				logger.info("We should be signed out. Why did they call us?",
						new Throwable("stack trace"));
				break;
			default:
				UiThreads.runOnUi(new Runnable() {
					public void run() {
						// We should've been connected. Let' check 
						if (worlds.isEmpty()) {
							// The callback runs right after startBigBang returns and does not wait
							// for the validation callbacks, so sessions may not exist yet when it
							// runs.
							startBigBang();
						}
						if (callback != null) {
							callback.run();
						}		
					}
				}, false);
		}
	}
	
	@Override
	public void onDestroy() {
		// Cancel the persistent notification.
		notificationManager.cancel(R.string.xmpp_service_started);
		// Stop the connected receiver.
		try {
			// Any exception from unregistering is swallowed so destruction continues.
			unregisterReceiver(connectivityReceiver);
		} catch(Exception e) {
			// The receiver was not registered.
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public final JingleSession[] getCalls() {
		List<JingleSession> sessions = new ArrayList<JingleSession>();
		List<AccountSession> allWorlds;
		// The copy is retried until it succeeds, then the loop works on that copy.
		while (true) { // list may be changed between iterations, even if we do copy it
			try {
				allWorlds = new ArrayList<AccountSession>(worlds);
				break;
			} catch (Exception e) {
				continue;
			}
		}
		// Only each session's current call is collected; sessions without a host or call handler
		// add nothing, and no calls give an empty array.
		for (AccountSession accSession : allWorlds) {
			if (accSession != null && accSession.host != null) {
				CallSessionHandler session = accSession.host.getModule(CallSessionHandler.class);
				if (session != null) {
					JingleSession call = (JingleSession) session.getCurrentCall();
					if (call != null) {
						sessions.add(call);
					}
				}
			}
		}
		JingleSession[] calls = new JingleSession[sessions.size()];
		return sessions.toArray(calls);
	}

	/**
	 * Searches the current call of each session in list order for a matching sessionId and returns
	 * null when none matches.
	 */
	private JingleSession findCall(String id) {
		JingleSession call = null;
		for (AccountSession world : worlds) {
			CallSessionHandler h = world.host.getModule(CallSessionHandler.class);
			if (h == null) {
				continue;
			}
			JingleSession callSession = (JingleSession) h.getCurrentCall();
			if (callSession != null && StringUtils.areEqual(callSession.sessionId, id)) {
				call = callSession;
				break;
			}
		}
		return call;
	}

	public final void hangupCall(String id) {
		final JingleSession callSession = findCall(id);
		if (callSession == null) {
			// The call was probably already terminated, anyway
			logger.warn("Cannot find call {}", id);
			return;
		}
		UiThreads.instance.executeInBackground(new Runnable() {
			public void run() {
				callSession.owner.hangUp(callSession);

				// The difference in milliseconds is divided as a long before conversion, so it is
				// truncated to whole seconds; example: 2500 ms gives 2.0.
				float duration = (System.currentTimeMillis() - callSession.createdAt) / 1000;
				AppSettings.instance.addCallDuration(duration);
			}
		});
	}

	public static void endCall(final Call call) {
		UiThreads.instance.executeInBackground(new Runnable() {
			public void run() {
				call.owner.hangUp(call);

				// Unlike hangupCall, a duration that truncates to 0 is not recorded.
				float duration = (System.currentTimeMillis() - call.createdAt) / 1000;
				if (duration > 0)
					AppSettings.instance.addCallDuration(duration);
			}
		});
	}
	
	public final void answerCall(String id) {
		final JingleSession callSession = findCall(id);
		if (callSession == null) {
			// The call was probably already terminated, anyway
			logger.warn("Cannot find call {}", id);
			return;
		}
		UiThreads.instance.executeInBackground(new Runnable() {
			public void run() {
				// When answering succeeds and the remote user is a phone address, DTMF digit 1 is
				// sent right after.
				if (!callSession.owner.answerCall(callSession)) {
					XmppService.logger.warn("Unable to answer {}",
							callSession);
				} else if (MessageUtils.isPhoneAddress(callSession.getRemoteUser())) {
					callSession.sendDtmf(1);
				}
			}
		});
	}
	
	public final void declineCall(String id) {
		final JingleSession callSession = findCall(id);
		if (callSession == null) {
			// The call was probably already terminated, anyway
			logger.warn("Cannot find call {}", id);
			return;
		}
		UiThreads.instance.executeInBackground(new Runnable() {
			public void run() {
				// For phone addresses the call is answered and then sent DTMF digit 2; for any
				// other remote user it is hung up.
				if (MessageUtils.isPhoneAddress(callSession.getRemoteUser())) {
					callSession.owner.answerCall(callSession);
					callSession.sendDtmf(2);
				} else {
					callSession.owner.hangUp(callSession);
				}
			}
		});
	}

	public final void sendDtmf(String id, final int digit) {
		final JingleSession callSession = findCall(id);
		if (callSession == null) {
			// The call was probably already terminated, anyway
			logger.warn("Cannot find call {}", id);
			return;
		}
		UiThreads.instance.executeInBackground(new Runnable() {
			public void run() {
				// The digit is passed through unchanged on a background thread; unknown call ids
				// are only logged.
				callSession.sendDtmf(digit);
			}
		});
	}
	
	public final void notifyCallEvent(String id, int event) {
		JingleSession callSession = findCall(id);
		if (callSession != null) {
			// Nothing happens unless the call is found and has a controller; the event is handed
			// to CallContext as it is.
			if (callSession.getController() != null) {
				CallContext.endCall(event);
			}		
		}
	}
	
	/**
	 * If there are no active calls or screens, schedule a
	 * timed operation to switch the running process to the
	 * background mode.
	 */
	public final synchronized void scheduleIdleCheck() {
		// Any earlier pending task is cancelled first, so at most one idle task is scheduled at a
		// time.
		if (idleTask != null) {
			idleTask.cancel();
			idleTask = null;
		}
		// The task is scheduled only when nothing holds the service in use and no call is active.
		if (!ServiceRefCounter.INSTANCE.isInUse() && getCalls().length == 0) {
			idleTask = new CancellableTask() {
				@Override
				public void run() {
					// don't background mode universe
					if (AppSettings.instance.isNewTktnAccount() &&
							UserSettings.instance.isMainInactiveOrHold()) {

						// For the new SIP account setting with the main screen inactive or on
						// hold, the app signs out instead of going to background mode.
						ElderixApplication.signOut();
					}
					else {
						logger.info("Switching to background mode");
						universe.setState(ActivityState.BACKGROUND);
						System.gc();
					}
				}
			};
			// 1000*120 ms is a two-minute delay.
			timer.scheduleAfter(idleTask, 1000*120, false);
		}
	}

	/**
	 * Brings the universe back to the active state and cancels any
	 * pending switch to the background mode.
	 */
	public final synchronized void activateApp() {
		// Cancel the switch to background thread - no reason to start it.
		if (idleTask != null) {
			// Cancelling first keeps a pending idle task from pushing the app back to background
			// right after activation.
			idleTask.cancel();
			idleTask = null;
		}
		final ActivityState newState = ActivityState.ACTIVE;
		// The state change is only posted, on a background thread, when the universe is not
		// already active.
		if (universe.getState() != newState) {
			logger.info("Activating app (e.g. getting in foreground).");
			UiThreads.instance.executeInBackground(new Runnable() {
				public void run() {
					universe.setState(newState);
				}
			});
		}
	}

	@Override
	public final void onFailure(XmppConnection omg, String message, XmlElement error) {
		logger.warn("XMPP failure occurred {}", message);
		// Find out the account from the connection failure.
		int index = -1;
		int i = 0;
		// The position is counted in list order, so world_index matches getWorld for the same
		// list.
		for (AccountSession w : worlds) {
			ConnectionHolder host = w.host;
			if (host != null && host instanceof ConnectionHolder && ((ConnectionHolder)host).getConnection() == omg) {
				index = i;
				break;
			}
			i++;
		}
		// Failures from connections that belong to no session are logged and produce no broadcast.
		if(index < 0) {
			logger.error("XmppError occurred on unknown world, ignore it");
			return;
		}
		String code = null, errMsg = null;
		// With no error element, code and message stay null and their extras are left out.
		if(error != null) {
			code = error.attributes.get("code");
			errMsg = error.attributes.get("message");
		}
		Intent intent = new Intent("com.elderix.service.xmpp.FAILURE");
		intent.putExtra("world_index", index);
		intent.putExtra("FAILURE_REASON", message);
		if (code != null) intent.putExtra("FAILURE_CODE", code);
		if (errMsg != null) intent.putExtra("FAILURE_MESSAGE", errMsg);
		// A captcha child adds its token and url attributes as extras.
		XmlElement captcha = error != null ? error.getChild("captcha") : null;
		if (captcha != null) {
			intent.putExtra("CAPTCHA_TOKEN", captcha.attributes.get("token"));
			intent.putExtra("CAPTCHA_URL", captcha.attributes.get("url"));
		}
		//check FB err
		if (omg.config.fbTokenSecret != null) {
			logger.warn("XMPP failure for fb login");
			intent.putExtra("fb_login_fail", true);
			if (omg.config.fbTokenSecret != null ) {
				intent.putExtra("fb_login_fail_perm", omg.config.fbTokenSecret);
			}
			// When no activity is visible, a notification that opens Loading is shown; otherwise a
			// long toast shows the same text.
			if (!ElderixApplication.isActivityVisible()) {
				String notificationText = "Action required Facebook connection timed out, message/calls may be delayed.";			
				
				String style = "Action required Facebook connection timed out, message/calls may be delayed.";
				NotificationBuilder nBuilder = new NotificationBuilder(this);
				nBuilder.setContentTitle(getString(R.string.app_name)+" Notification");
				nBuilder.setContentText(notificationText);
				nBuilder.setStyle(new BigTextStyle().bigText(style));
				nBuilder.setSmallIcon(ForegroundNotifier.notificationIcon).setTicker(notificationText);

				Intent loadingIntent = new Intent(this, Loading.class);
				loadingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				nBuilder.setContentIntent(PendingIntent.getActivity(this, 0, loadingIntent, 0));
				nBuilder.setAutoCancel();
				NotificationManager mngr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mngr.notify( 5530977, nBuilder.build());			
				
			}
			else {
				ElderixApplication.showToast("Action required Facebook connection timed out, message/calls may be delayed.", Toast.LENGTH_LONG);
			}
		}
		// Sent through the application context once the failing session has been found, Facebook
		// or not.
		ElderixApplication.getAppContext().sendBroadcast(intent);
		return;		
	}

	@Override
	public final void onStatusChanged(PresenceFeature sender,
			PresenceMode newPresence) {
		String action;
		// Offline maps to the OFFLINE action; every other mode maps to ONLINE and records that the
		// app has been online.
		switch (newPresence) {
		case Offline:
			action = "com.elderix.service.xmpp.OFFLINE";
			break;
		default:
			action = "com.elderix.service.xmpp.ONLINE";
			AppSettings.instance.changeNotifier.hasBeenOnline = true;
			break;
		}
		Intent intent = new Intent(action);
		sendBroadcast(intent);
		// Reference comparison holds here because action was assigned this same interned string
		// literal above.
		if (action == "com.elderix.service.xmpp.ONLINE") {
			Account2 a = null;
			XmppConnection x = sender.getConnection();
			if (x != null && x.config != null) {
				// Once online, the config is no longer marked initial and its pending credentials
				// are dropped.
				x.config.initial = false;
				x.config.pendingUser = null;
				x.config.pendingPassword = null;
				List<Account2> accounts = AccountManager2.INSTANCE.getAccounts();
				String user = x.config.username;
				String autUser = ChatMessage2.formatTktnAddress(x.config);
				// The first stored account that matches wins: a Facebook account when the vendor
				// is Facebook, or an account whose key equals the username or the formatted
				// address.
				for (Account2 acc : accounts) {
					if (acc.getType() == AccountType.Facebook && x.config.vendor.equals("Facebook")) {
						a = acc;
					}
					else if (acc.getKey() != null && (
							(acc.getKey().equals(user)) ||
							(acc.getKey().equals(autUser))
							)) {
						a = acc;
					}
					if (a != null) {
						break;
					}
				}			
				if (a != null) {
					// Clearing the dirty flag means the next startWorld for this account sets
					// info.initial to false.
					a.setDirty(false);
				}
			}
		}
	}

	@Override
	public final void onStatus(String status) {
		// Passes the status text on unchanged as a broadcast extra.
		Intent i = new Intent("com.elderix.service.xmpp.MESSAGE_TO_USER");
		i.putExtra("com.elderix.service.xmpp.MESSAGE", status);
		sendBroadcast(i);
	}

	/**
	 * @return the tracker
	 */
	public final MessagingHandler getTracker() {
		return helper;
	}
	/**
	 * @return the universe
	 */
	public final Multiplexor getUniverse() {
		return universe;
	}

	public final void pushUpdates(ArrayList<AppEvent> events) {
		// An empty event list sends nothing.
		if (!events.isEmpty()) {
			universe.send(ActivityThemer.buildTrackingXml(events), (short) -3);						
		}
	}
}
