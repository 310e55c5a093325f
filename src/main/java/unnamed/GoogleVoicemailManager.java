package unnamed;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Voicemail requests over the XMPP connection: list, download to local files, mark read, delete,
 * and unread-count pushes.
 */
public class GoogleVoicemailManager extends AbstractXmppModule {
	static final Logger LOG = LoggerFactory.getLogger(GoogleVoicemailManager.class);
	
	/**
	 * Message ids with a download in flight; a second loadMessage for the same id returns silently
	 * until the first finishes or fails.
	 */
	final Set<String> pendingIds = new HashSet<String>();
	private File voicemailDir = null; 
	int unreadCount;
	
	public GoogleVoicemailManager(XmppConnection connection) {
		super(connection);
		// The unread-count push handler is registered only for accounts whose provider name is
		// exactly "Google".
		if (connection.getConfig().vendor.equals("Google"))
			connection.registerHandler("vm-unread", new StanzaListener() {
				
				@Override
				public void handle(final XmlElement iq) {
					// Integer.valueOf never returns null; a missing or non-numeric text throws
					// instead, so the zero fallback below is never reached.
					final Integer intCount = Integer.valueOf(iq.text);
					unreadCount = intCount != null ? intCount : 0;
					// One less than the "new-cutoff" attribute; a cutoff of 1000 is sent on as
					// 999. A missing attribute throws.
					final Long cutoffLast = Long.valueOf(iq.attributes.get("new-cutoff")) - 1; 
					
					final String notificationData = MessageDispatcher.instance.createBunchWith(
							"vmu", intCount,
							"vmco", cutoffLast,
							"vmac", ChatMessage2.getRawAddress(getConnection().config));
					UiThreads.instance.runOnUi(new Runnable() {
				
						public void run() {
							MessageDispatcher.instance.notifyAsync(GoogleVoicemailManager.this, "+vm-newunread", notificationData);
						}
					}, true);
				}
			});
	}
	
	static void notifyListFailed(final VoicemailListener listener) {
		UiThreads.instance.runOnUi(new Runnable() {
			public void run() {
				listener.onFailure();
			}
		}, true);
	}
	
	/**
	 * Sends the list request off the calling thread; the listener gets exactly one of onEntries or
	 * onFailure, always on the UI thread.
	 */
	public final void loadList(final VoicemailListener listener) {
		UiThreads.instance.executeInBackground(new Runnable() {
			
			public void run() {
				try {
					getConnection().sender.sendIq("set", null, "<vm-get-list></vm-get-list>",
							new StanzaListener() {	
								@Override
								public void handle(XmlElement iq) {
									// This call dereferences iq, so a null iq throws here and the
									// null check below is never reached.
									iq.toString();
									if (iq == null) {
										notifyListFailed(listener);
										return;
									}
									// The count attribute only presizes the list; the entries come
									// from the child nodes, whatever their number.
									final int size = Integer.valueOf(iq.attributes.get("count"));
									final List<VoicemailEntry> entries = new ArrayList<VoicemailEntry>(size);
									for (XmlElement node : iq.children)  {
										VoicemailEntry entry = new VoicemailEntry();
										entry.timestamp = Long.valueOf(node.attributes.get("timestamp"));
										entry.from = node.attributes.get("from");
										entry.duration = Integer.valueOf(node.attributes.get("duration"));
										entry.messageId = node.attributes.get("msgid");
										entry.unread = StringUtils.areEqual(node.attributes.get("unread"), "yes");
										// The downloadable flag is read but not stored, so
										// entry.downloadable stays false.
										StringUtils.areEqual(node.attributes.get("downloadable"), "yes");
										entry.remoteName = node.attributes.get("remote-name");
										entries.add(entry);
									}
									
									UiThreads.instance.runOnUi(new Runnable() {
										public void run() {
											listener.onEntries(entries);
										}
									}, true);
								}
							}, new StanzaListener() {
								
								@Override
								public void handle(XmlElement iq) {
									notifyListFailed(listener);
								}
							});
				} catch (IOException e) {
					LOG.error("failed to request voicemail list", e);
					notifyListFailed(listener);
				}
			}
		});
	}
	
	/**
	 * Serves a cached file if present, else downloads it once per id. The holder is called on the
	 * UI thread with a file, or with null and an error text.
	 */
	public final void loadMessage(final String messageId, final PlayerHolder holder) {
		final File file = getVoicemailFile(messageId);
		// Null means the id would resolve outside the voicemail directory or its path could not be
		// resolved.
		if (file == null) {
			UiThreads.instance.runOnUi(new Runnable() {
				@Override
				public void run() {
					holder.onResult(messageId, null, "Failed to store message file");
				}
			}, true);
			return;
		}
		if (file.exists()) {
			notifyLoaded(messageId, file, holder);
			return;
		}
		
		// A duplicate request gets no callback of its own; only the first caller's holder is
		// notified.
		if (pendingIds.contains(messageId)) {
			return;
		}
		
		// Added on the calling thread but removed in UI-thread callbacks, so callers are expected
		// to be on the UI thread.
		pendingIds.add(messageId);
		final String xml = String.format("<vm-load-message message-id='%s'/>", messageId);
		UiThreads.instance.executeInBackground(new Runnable() {
			
			@Override
			public void run() {
				try {
					getConnection().sender.sendIq("get", null, xml,
							new StanzaListener() {
								@Override
								public void handle(XmlElement iq) {
									// The reply text is the Base64-encoded audio, written as-is to
									// the cache file.
									byte[] data = Base64.decode(iq.text, Base64.DEFAULT);
									try {
										OutputStream fileOut = new FileOutputStream(file);
										fileOut.write(data);
										fileOut.close();
									} catch (IOException e) {
										LOG.error("failed to write message {} ", messageId, e);
										UiThreads.instance.runOnUi(new Runnable() {
											@Override
											public void run() {
												// Clearing the pending id lets a later call retry
												// the download.
												pendingIds.remove(messageId);
												holder.onResult(messageId, null, "Failed to store message file");
											}
										}, true);
										return;
									}
									
									notifyLoaded(messageId, file, holder);
								}
							}, new StanzaListener() {
								@Override
								public void handle(XmlElement iq) {
									UiThreads.instance.runOnUi(new Runnable() {
										@Override
										public void run() {
											pendingIds.remove(messageId);
											holder.onResult(messageId, null, "Failed to download voicemail message.");
										}
									}, true);
								}
							});
				} catch (IOException e) {
					LOG.error("failed to start loading message {} ", messageId, e);
					UiThreads.instance.runOnUi(new Runnable() {
						@Override
						public void run() {
							pendingIds.remove(messageId);
							holder.onResult(messageId, null, "Failed to start downloading voicemail message.");
						}
					}, true);
				}
			}
		});
	}
	
	/**
	 * Fire and forget: no callback, and failures are only logged.
	 */
	public final void markRead(final String messageId) {
		UiThreads.instance.executeInBackground(new Runnable() {
			
			@Override
			public void run() {
				String xml = String.format("<vm-mark-read message-id='%s'/>", messageId);
				try {
					getConnection().sender.sendIq("set", null, xml, null, null);
				} catch (IOException e) {
					LOG.error("failed to post mark message read", e);
				}
			}
		});
	}

	public final int getUnreadCount() {
		return unreadCount;
	}
	
	/**
	 * Asks the server to recount; the answer arrives through the "vm-unread" handler.
	 */
	public final void checkNow(final long cutoff) {
		UiThreads.instance.executeInBackground(new Runnable() {
			
			public void run() {
				try {
					getConnection().sender.sendIq("set", null, String.format("<vm-check-now cutoff='%d'/>", cutoff), null, null);
				} catch (IOException e) {
					LOG.error("failed to request voicemail unread count", e);
				}
			}
		});
	}
	
	/**
	 * The cached file is removed before the server confirms; if the request fails the local copy
	 * is already gone. The reply is parsed as a fresh list.
	 */
	public final void deleteMessage(final String messageId, final VoicemailListener listener) {
		File file = getVoicemailFile(messageId);
		if (file != null && file.exists())
			file.delete();
		
		UiThreads.instance.executeInBackground(new Runnable() {
			
			public void run() {
				try {
					getConnection().sender.sendIq("set", null, String.format("<vm-delete-message message-id='%s'/>", messageId),
							new StanzaListener() {	
								@Override
								public void handle(XmlElement iq) {
									iq.toString();
									if (iq == null) {
										notifyListFailed(listener);
										return;
									}
									final int size = Integer.valueOf(iq.attributes.get("count"));
									final List<VoicemailEntry> entries = new ArrayList<VoicemailEntry>(size);
									for (XmlElement node : iq.children)  {
										VoicemailEntry entry = new VoicemailEntry();
										entry.timestamp = Long.valueOf(node.attributes.get("timestamp"));
										entry.from = node.attributes.get("from");
										entry.duration = Integer.valueOf(node.attributes.get("duration"));
										entry.messageId = node.attributes.get("msgid");
										entry.unread = StringUtils.areEqual(node.attributes.get("unread"), "yes");
										StringUtils.areEqual(node.attributes.get("downloadable"), "yes");
										entry.remoteName = node.attributes.get("remote-name");
										
										entries.add(entry);
									}
									
									UiThreads.instance.runOnUi(new Runnable() {
										public void run() {
											listener.onEntries(entries);
										}
									}, true);
								}
							}, new StanzaListener() {
								
								@Override
								public void handle(XmlElement iq) {
									notifyListFailed(listener);
								}
							});
				} catch (IOException e) {
					LOG.error("failed to request voicemail list", e);
					notifyListFailed(listener);
				}
			}
		});
	}
	
	/**
	 * Creates the directory lazily on first use. Ids are prefixed with "m", and any id whose
	 * canonical path leaves the directory, such as one with "../", yields null.
	 */
	private File getVoicemailFile(String messageId) {
		if (voicemailDir == null) {
			String dir = analytics.config.dataDir;
			voicemailDir = new File(dir, "/voicemail");
			voicemailDir.mkdirs();
		}
		
		File file = new File(voicemailDir, "m" + messageId);
		try {
			// The trailing separator keeps a sibling like "voicemail2" from passing the prefix
			// check.
			String base = voicemailDir.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(base))
				return null;
		} catch (IOException e) {
			LOG.error("failed to resolve message file {} ", messageId, e);
			return null;
		}
		return file;
	}
	
	/**
	 * Clears the pending id and hands the file to the holder on the UI thread.
	 */
	private void notifyLoaded(final String messageId, final File file, final PlayerHolder holder) {
		UiThreads.instance.runOnUi(new Runnable() {
			@Override
			public void run() {
				pendingIds.remove(messageId);
				holder.onResult(messageId, file, null);
			}
		}, true);
	}
}
