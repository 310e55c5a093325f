package unnamed;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.service.XmppService;
import com.elderix.intandroid.ui.voicemail.VMMediaControllerNew;

import java.util.ArrayList;
import java.util.List;

/**
 * Voicemail list and player, shown by VoicemailActivity: lists the SIP account's voicemails from
 * VoicemailManager, plays one when tapped (downloading it first and marking it read) and deletes
 * one from the long-press menu.
 */
public class Flags extends Fragment implements VoicemailListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, AdapterView.OnItemClickListener {
	/** Background of the row being played. */
	public static final int highlightColor = 0x3333b5e5;

	Context context;
	boolean preparing;
	MediaPlayer player;
	VoicemailItem currentItem;
	private final List<VoicemailItem> items = new ArrayList<VoicemailItem>();
	private final PlayerHolder holder = new PlayerHolder(this);
	private VoicemailListAdapter adapter;
	private ListView list;
	private VMMediaControllerNew controller;
	private ProgressDialog progress;

	public static Flags newInstance() {
		return new Flags();
	}

	/** The tab showing call history, where large layouts keep voicemail. */
	public static int voicemailTab() {
		return 1;
	}

	public static MediaPlayer getPlayer(Flags flags) {
		return flags.player;
	}

	public static VoicemailItem getCurrentItem(Flags flags) {
		return flags.currentItem;
	}

	/** When the voicemail was left, told the way the history tells times. */
	public static String getDescription(Flags flags, VoicemailItem item) {
		return DialogBuilders.formatRelativeTime(flags.context.getResources(), item.timestamp);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		list = new ListView(context);
		root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		controller = new VMMediaControllerNew(context);
		controller.setPlayer(holder);
		root.addView(controller);
		adapter = new VoicemailListAdapter(this, items);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		registerForContextMenu(list);
		return root;
	}

	/** The list is asked for each time the screen shows; the reply comes to onListLoaded. */
	@Override
	public void onResume() {
		super.onResume();
		final VoicemailManager manager = manager();
		if (manager != null)
			manager.setListener(this);
	}

	@Override
	public void onPause() {
		final VoicemailManager manager = manager();
		if (manager != null)
			manager.clearListener();
		if (player.isPlaying()) {
			player.pause();
			controller.paused = true;
			controller.hide();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		player.release();
		super.onDestroy();
	}

	@Override
	public void onListLoaded(List<VoicemailItem> loaded) {
		items.clear();
		items.addAll(loaded);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onFailure() {
		ElderixApplication.showToast("Failed to load voicemail", 0);
	}

	/** Google voicemail lists are not shown here; this screen reads the SIP account's. */
	@Override
	public void onEntries(List<VoicemailEntry> entries) {
	}

	/** Plays the tapped voicemail once it is downloaded, and marks it read. */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final VoicemailManager manager = manager();
		if (manager == null)
			return;
		currentItem = items.get(position);
		if (currentItem.unread) {
			currentItem.unread = false;
			manager.markRead(currentItem.id);
		}
		adapter.notifyDataSetChanged();
		manager.downloadMessage(currentItem, holder);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add("Delete");
	}

	/** Deletes the long-pressed voicemail; the server answers with the new list. */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final VoicemailManager manager = manager();
		if (manager != null)
			manager.deleteMessage(items.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position).id, this);
		return true;
	}

	/** Shows message until the player is prepared; onDone runs when it goes. */
	final void runWithMessage(String message, final Runnable onDone) {
		progress = ProgressDialog.show(context, null, message);
		progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				onDone.run();
			}
		});
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		progress.dismiss();
		mp.start();
		controller.show();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		controller.hide();
	}

	/** While the proximity sensor locks the screen the list takes no touches. */
	public final void setLocked(boolean locked) {
		list.setEnabled(!locked);
	}

	/** The screen locks on the proximity sensor while a voicemail plays or is being prepared. */
	public final boolean shouldLockScreen() {
		return preparing || player.isPlaying();
	}

	/** The SIP account's voicemail module, or null while there is none. */
	private static VoicemailManager manager() {
		final XmppService service = ElderixApplication.getXmppService();
		final AccountSession session = service == null ? null : service.getSipWorld();
		return session == null ? null : session.host.findChild(VoicemailManager.class);
	}
}
