package unnamed;

/**
 * What RingtoneDownloader runs on the UI thread when a download ends.
 */
public final class Callbacks {
	final Runnable onSuccess;
	final Runnable onFailure;

	public Callbacks(Runnable onSuccess, Runnable onFailure) {
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;
	}
}
