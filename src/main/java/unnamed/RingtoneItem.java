package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * One of the app's own tones. Its uri names the file RingtoneDownloader fetches on first use.
 */
public final class RingtoneItem {
	public static final List<RingtoneItem> CALL_RINGTONES = Arrays.asList(
			new RingtoneItem("Elderix", "elderix_ring.ogg"),
			new RingtoneItem("Old phone", "old_phone.ogg"));
	public static final List<RingtoneItem> NOTIFICATION_RINGTONES = Arrays.asList(
			new RingtoneItem("Chime", "chime.ogg"),
			new RingtoneItem("Pop", "pop.ogg"));

	public final String title;
	public final String uri;

	RingtoneItem(String title, String fileName) {
		this.title = title;
		this.uri = Ringtones.APP_TONE_SCHEME + ":" + fileName;
	}
}
