package unnamed;

import java.util.List;

/**
 * Receives list results; VoicemailManager calls it on the UI thread.
 */
public interface VoicemailListener {
	void onFailure();

	void onEntries(List<VoicemailEntry> entries);

}
