package unnamed;

import java.util.List;

/**
 * Receives list results; VoicemailManager calls it on the UI thread.
 */
public interface VoicemailListener {
	void onFailure();

	/** GoogleVoicemailManager's list. */
	void onEntries(List<VoicemailEntry> entries);

	/** VoicemailManager's list, newest first. */
	void onListLoaded(List<VoicemailItem> items);

}
