/*
 * Shows a group chat's details: its avatar, its editable name and a list of members followed by
 * "Add people" and "Leave group chat" actions. The group is looked up in onCreate from the id that
 * newInstance puts into the arguments, and a null group makes most lifecycle methods return early.
 * onResume subscribes to name and membership changes and onPause unsubscribes, and each event
 * rebuilds the name field or the list on the UI thread. Picking or taking a photo flows through
 * onActivityResult, which saves the image, uploads it and tells the server the new avatar URL.
 * Rename, remove-member and leave requests run on background threads or callbacks that report back
 * with toasts.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.base.activity.ElderixFragmentActivity;
import com.elderix.intandroid.service.XmppService;
import com.elderix.intandroid.ui.contactlist.AvatarImage;
import com.elderix.intandroid.ui.login.LoadingOverlay;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupDetailsFragment extends BaseListFragment implements EventListener2, LeaveGroupListener {

	/**
	 * Shared by this class and the callbacks and tasks that report failures for it.
	 */
	static final Logger log7 = LoggerFactory.getLogger(GroupDetailsFragment.class.getSimpleName());

	static {
		String profileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() +"/Elderix/Profile/";
	}
	
	/**
	 * Host activity captured in onAttach; initViews is called on it whenever the group is missing
	 * or must be reloaded.
	 */
	ElderixFragmentActivity activity;

	/**
	 * Null when no arguments were given or the id did not resolve to a group; most lifecycle
	 * methods then skip their work.
	 */
	GroupContact contact;
	View contentView;
	AvatarImage avatarView;
	private TextView nameView;

	private EditText dummyBox = null;

	private ImageLoader imageScaler;

	/**
	 * Source of the most recent accepted image: the gallery URI for request 2009, or
	 * ImageLoader.tmpUri for camera request 2010.
	 */
	private Uri pendingImageUri;

	/**
	 * Scaled-down image from the last accepted pick; it is what onActivityResult writes to the
	 * avatar file.
	 */
	private Bitmap pendingBitmap;
	
	/**
	 * Passes only the group id, under the key "ContactGID" that onCreate reads, so the fragment
	 * can look up the group again after being recreated.
	 */
	public static GroupDetailsFragment newInstance(GroupContact contact) {
		GroupDetailsFragment frag = new GroupDetailsFragment();
		Bundle args = new Bundle(1);
		args.putString("ContactGID", contact.getGroupId());
		frag.setArguments(args);
		return frag;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without a group there is nothing to show, so the host is asked to rebuild its views.
		if (contact == null) {
			log7.warn("got no contact for details");
			activity.initViews();
			return;
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		// The cast requires the host activity to be a ElderixFragmentActivity, otherwise
		// attaching throws ClassCastException.
		this.activity = (ElderixFragmentActivity) activity;
		// The scaler needs a context, so it is created here, where the host activity is first
		// known.
		imageScaler = new ImageLoader(getActivity());
		super.onAttach(activity);
	}
	
	/**
	 * Unpacks a request code, result code and intent from the event map and replays them through
	 * onActivityResult. This is the path for results delivered through the "camera-response"
	 * registration made in onCreateView.
	 */
	@Override
	public final void onNotify(KeyValueMap args, String name) {
		Map map = args.map;
		Integer rq = (Integer) map.get("rq");
		Integer res = (Integer) map.get("res");
		Intent data = (Intent) map.get("data");
		onActivityResult(rq, res, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Logger log = log7;

		contentView = inflater.inflate(R.layout.group_details_frame, container, false);
		// Returns the bare layout with no listeners, so onDestroy's unregister has nothing of this
		// fragment's to remove.
		if (contact == null) {
			return contentView;
		}

        MessageDispatcher.instance.register(this, "camera-response", null);

		dummyBox = (EditText) contentView.findViewById(R.id.dummyBox);

		AppSettings mSettings = AppSettings.instance;
		// The dummy edit box is kept only on tablets.
		if (null!= dummyBox && !AppSettings.isTablet()) {
			dummyBox.setVisibility(View.GONE);
		}

		avatarView = (AvatarImage) contentView.findViewById(R.id.contact_picture);
		avatarView.setContact(contact);
		avatarView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				PackageManager pkgMgr = activity.getPackageManager();
				// Request code 2009 marks a gallery pick and 2010 a camera shot; onActivityResult
				// branches on these two values.
				if (!pkgMgr.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
					// If camera isn't available, default to picking image
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, 2009);
				}

				else {
					// If camera is available, prompt for method to get image

					AlertDialog.Builder alertDialogBuilder = DialogBuilders.createDialogBuilder(activity);
					alertDialogBuilder.setTitle(null);

					alertDialogBuilder.setItems(new CharSequence[] { "Pick existing", "Take a picture" }, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int index) {

							// Index 0 and 1 follow the order of the two labels above.
							if (index == 0) {
								Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
								intent.setType("image/*");
								startActivityForResult(intent, 2009);
							} else if (index == 1) {
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								// The camera writes its full image to the shared temporary URI,
								// which onActivityResult reads back for request 2010.
								intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageLoader.tmpUri);
								startActivityForResult(intent, 2010);
							}
							dialog.dismiss();
						}
					});

					// Show the Alert Dialog box
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}
		});

		bindNameField(contentView);

		View listView = contentView.findViewById(android.R.id.list);

		setMenuVisibility(true);

		ViewGroup actionButtons = (ViewGroup) contentView.findViewById(R.id.action_buttons_container);
		AppSettings.isCallRecordingSupported();
		// The action buttons container is hidden on every device.
		actionButtons.setVisibility(View.GONE);
		 
		return contentView;
	}

	/**
	 * Drops the current list and marks the fragment so the next onResume asks the host to rebuild
	 * its views instead of subscribing.
	 */
	@Override
	public final void onUniverseReady() {
		setListAdapter(null);
		reloadPending = true;
	}

	@Override
	public final void onOnline() {
	}
	

	/**
	 * Rebuilds the list from scratch: a header, then each member followed by a separator, then the
	 * add action, a plain item and the leave action. With 2 members that gives 1 + 2×2 + 3 = 8
	 * items. The adapter is detached first so it never shows the list while it is being refilled.
	 */
	final void refreshParticipants() {
		setListAdapter(null);
		items.clear();
		List<NumberInfo> infos = new ArrayList();
		
		// Always true here, because items was just cleared, so every rebuild starts with exactly
		// one header.
		if (items.isEmpty()) {
			items.add(new HeaderItem2());
		}
		Iterator it = contact.getMembers().iterator();
		while(it.hasNext()) {
			NumberInfo participant = (NumberInfo) it.next();
			items.add(new ParticipantItem(participant));
			items.add(new SeparatorItem());
		}
		// The action colors come from resources: blue for adding and red for leaving.
		items.add(new ActionItem("Add people", GroupAction.addPeople, getResources().getColor(R.color.elderix_blue)));
		items.add(new ListItem());
		items.add(new ActionItem("Leave group chat", GroupAction.leaveGroup, getResources().getColor(R.color.holo_red6)));
		setListAdapter(new ParticipantAdapter(this, items));
	}

	// items for the list
	private final List<Object> items = new ArrayList();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			String contactGID = args.getString("ContactGID");
			// The lookup may return null, which the null checks in later lifecycle methods rely
			// on.
			contact = ContactManager.INSTANCE.getGroup(contactGID);
			if (contact != null) {
				// Called once per creation, before onStart first builds the member list.
				contact.collectContactPoints();
			}	
		}
		setHasOptionsMenu(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (contact == null) {
			return;
		}
		// Runs on every start, so the member list reflects membership changes made while the
		// fragment was stopped.
		refreshParticipants();
	}

	private boolean reloadPending = false;
	
	@Override
	public void onResume() {
		super.onResume();
		// Once onUniverseReady has set the flag, no listeners are registered here.
		if (reloadPending) {
			activity.initViews();
		}
		else if (contact != null) {
			// The overlay is shown and cleared under the same account check, in onResume and
			// onPause.
			if (!AppSettings.instance.isNewTktnAccount())
				LoadingOverlay.showOverlay();
			// Both events share one listener, which tells them apart by name; onPause removes both
			// subscriptions.
			contact.addListener("name-changed",this.contactChangeListener);
			contact.addListener("group-changed", this.contactChangeListener);
			contact.registerListener(this.groupChangeListener);
		}
	}

	/**
	 * Events may arrive off the main thread, so all view work is posted to the UI thread. Any
	 * exception is logged, so one failed rebind does not escape the posted runnable. A name change
	 * rebinds only the name field, a group change rebuilds the whole list, and an avatar change
	 * rebinds the avatar.
	 */
	final private BunchListener<ContactBunch> contactChangeListener = new BunchListener<ContactBunch>() {
		@Override
		public void onEvent(final String eventName, final ConnectionEvent event) {
			UiThreads.instance.runOnUi(new Runnable() {
				public void run() {
					try {
						if (eventName.equals("name-changed") && contentView!= null) {
							bindNameField(contentView);
						}
						else if (eventName.equals("group-changed")) {
							refreshParticipants();
						}
						else if (eventName.equals("group-avatar-changed")) {
							avatarView.setContact(contact);
						}
					} catch (Exception e) {
						log7.error("recent item on {}", eventName, e);
					}
				}
			}, true);
		}
	};
	
	/**
	 * Any event, whatever its name, rebinds the name field when the view exists and rebuilds the
	 * list, both on the UI thread.
	 */
	private final BunchListener<DidCache> groupChangeListener = new BunchListener<DidCache>() {
		@Override
		public void onEvent(String eventName, ConnectionEvent event) {
			final Logger log = log7;
			UiThreads.instance.runOnUi(new Runnable() {
				@Override
				public void run() {
					if (contentView != null)
						bindNameField(contentView);
					refreshParticipants();
				}
			}, true);
		}
	};

	@Override
	protected final String getActionBarTitle() {
		// Assumes contact is non-null.
		return contact.getDisplayName();
	}

	@Override
	public void onPause() {
		if (!AppSettings.instance.isNewTktnAccount())
			LoadingOverlay.clearOverlay();
		super.onPause();
		if (contact == null) {
			return;
		}
		contact.removeListener("name-changed", this.contactChangeListener);
		contact.removeListener("group-changed", this.contactChangeListener);
		// The group listener is removed through DidCache, not through the contact it was
		// registered on in onResume.
		DidCache.INSTANCE.removeListener(this.groupChangeListener);
	}

	@Override public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		final Logger log = log7;
		if (null != contentView) {
			// Clearing the contact on the avatar view disconnects it from this group before the
			// fragment goes away.
			AvatarImage avatarView = (AvatarImage) contentView.findViewById(R.id.contact_picture);
			avatarView.setContact((ContactBunch) null);
		}
		// stop camera listener
        MessageDispatcher.instance.unregister(this, "camera-response");
		super.onDestroy();
	}

	/**
	 * Safe to call many times: it looks the name view up again, resets the text and typeface, and
	 * replaces the click listener. Tapping the name opens the rename dialog with this fragment as
	 * its target.
	 */
	private void bindNameField(View contentView) {
		Context context = contentView.getContext();

		nameView = (TextView) contentView.findViewById(R.id.nameValue);
		nameView.setText(contact.getDisplayName());

		nameView.setTypeface(AppFont.semibold.getTypeface(context));

		nameView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				RenameGroupDialog dialog = new RenameGroupDialog(GroupDetailsFragment.this);
				dialog.setTargetFragment(GroupDetailsFragment.this, 0);
				dialog.show(getFragmentManager(), "rename");
			}
		});
	}

	final void addPeopleToGroup() {
		log7.info("add people to group {}",contact.getGroupId());
		
		ElderixTabsMain main = ElderixTabsMain.getInstance();
		// No-op when the main tabs activity has no live instance.
		if (main != null) {
			main.showGroupAdd(contact);
		}	
	}	
	
	final void exitGroup() {
		log7.info("should exit group {}",contact.getGroupId());
		XmppService service = ElderixApplication.getXmppService();
	    // With the service running but the universe inactive, a no-network alert is shown, its
	    // "{what}" placeholder filled with the action name. Execution does not return here, so the
	    // leave dialog below is still shown.
	    if (service != null && !service.isUniverseActive()) {
	        String text = getResources().getString(R.string.no_network_alert_text).replace("{what}", "Can't exit group");

	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ElderixTabsMain.getInstance());
	        alertDialogBuilder.setMessage(text).setTitle(R.string.no_network_alert_title).setCancelable(true);
	        alertDialogBuilder.setPositiveButton(R.string.ok, null);
	        AlertDialog alertDialog = alertDialogBuilder.create();
	        alertDialog.show();

	    }
	    
	    FragmentManager fm = getFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();

		// Any earlier leave dialog under the same tag is removed, so at most one is ever attached.
		Fragment prev = fm.findFragmentByTag("l_tag");
		if (prev != null) {
			fragmentTransaction.remove(prev);
		}
		// Putting the transaction on the back stack lets Back dismiss the dialog and undo the
		// removal.
		fragmentTransaction.addToBackStack(null);
		
		// Create and show the dialog.
		LeaveGroupDialog newFragment = new LeaveGroupDialog(this);
		newFragment.setTargetFragment(this, 0);
		newFragment.show(fragmentTransaction, "l_tag");
	}

	static void openContact(ContactBunch bunch) {
		ElderixTabsMain main = ElderixTabsMain.getInstance();
		if (main != null) {
			main.showContact(bunch);
		}
	}

	void callContact(ContactBunch bunch) {
		log7.info("Should make call to {}", bunch);
		ContactActions action = new ContactActions(activity, bunch);
		// Skipping the picker starts the call without asking the user to choose a number.
		action.setSkipPicker(true);
		action.startCall(null);
	}

	void textContact(ContactBunch bunch) {
		new ContactActions(activity, bunch).openChat();
	}

	/**
	 * The single participant is wrapped in a list because the callback removes members as a
	 * collection. The contact is resolved now so the callback can use its display name in the info
	 * message. Nothing happens when the service or its GroupManager is unavailable.
	 */
	void deleteParticipant(NumberInfo participant, String groupId) {
		List participants = new ArrayList();
		participants.add(participant);
		ContactBunch bunch = participant.resolve();
		XmppService service = ElderixApplication.getXmppService();
		if (service != null) {
			GroupManager groupManager = service.getSipWorld().host.getComponent(GroupManager.class);
			if (groupManager != null) {
				groupManager.removeMember(groupId, participant, new RemoveParticipantCallback(this, participants, groupManager, groupId, bunch));
			}
		}
	}

	void renameGroup(String newName) {
		// Runs on a new thread so the service lookup and rename request stay off the UI thread.
		new Thread(new RenameGroupTask(this, newName)).start();
	}
	
	@Override
	public final void onLeaveConfirmed() {
		
		// Runs on a new thread and does anything only for new-style accounts with an available
		// SmsSyncManager.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				if (AppSettings.instance.isNewTktnAccount()) {	
					SmsSyncManager groupManager = null;
					XmppService xmppService = ElderixApplication.getXmppService();
					if (xmppService != null) {
						groupManager = xmppService.getSipWorld().host.getComponent(SmsSyncManager.class);
					}
					// to leave a group
					if (groupManager != null) {
						groupManager.leaveGroup(contact.getGroupId(),new AsyncCallback() {
						@Override
						protected void handle(Object jsonBody) {
							// A null response means the server refused or failed; any non-null
							// body counts as success.
							if ((String)jsonBody != null) {
								//local delete conversation and messages
								MessageHistoryCache.INSTANCE.acquire(contact, ElderixApplication.getXmppService(), new ResultHandler(){
									@Override
									public void accept(Object result) {
										MessageHistory history = (MessageHistory)result;
										if (history != null) {
											history.clearAll(false);
										}
									}
								});
								// The loop walks backwards so removing a conversation does not
								// shift the indices still to be visited. The group's conversations
								// are matched by comparing their group id with the contact's id
								// string.
								for (int i = CallHistory.INSTANCE.conversations.size() - 1; i >= 0; i--) {
									Conversation c = CallHistory.INSTANCE.conversations.get(i);
									if (c.isGroup() && StringUtils.areEqual(((ChatMessage3) c).getGroupId(), contact.getIdString())) {
										CallHistory.INSTANCE.removeItem(c);
									}
								}
								 
								ElderixFragmentActivity ac = (ElderixFragmentActivity) getActivity();
								ac.initViews();
							}
							else {
								Toast.makeText(getActivity(), "Failed to leave group on server", Toast.LENGTH_SHORT).show();
							}
						}
					});
					
					}
				}
			}
		}).start();
	}
	
	/**
	 * Only RESULT_OK results for requests 2009 and 2010 go past the first branch; the rest return
	 * at once. A pick whose image cannot be scaled shows a toast and returns before anything is
	 * written or uploaded.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (resultCode == Activity.RESULT_OK) {
			// The gallery result carries the chosen image as the intent's data, so a null intent
			// is ignored.
			if (requestCode == 2009 && data != null) {
				final Uri imageUri = data.getData();
				pendingImageUri = imageUri;

				// Attempt to scale down the image.
				pendingBitmap = imageScaler.loadBitmap(imageUri, ImageSource.Gallery);
				if (pendingBitmap == null) {
					log7.error("Failed to scale down the image");
					Toast.makeText(activity, "Failed to load image", Toast.LENGTH_SHORT).show();
					return;
				}
				avatarView.setImageBitmap(pendingBitmap);
			} else if (requestCode == 2010) {
				// The camera returns no URI; the image is read from the temporary URI the capture
				// intent was given.
				pendingImageUri = ImageLoader.tmpUri;

				// Attempt to scale down the image.
				pendingBitmap = imageScaler.loadBitmap(pendingImageUri, ImageSource.Camera);
				if (pendingBitmap == null) {
					log7.error("Failed to scale down the image");
					Toast.makeText(activity, "Failed to load image", Toast.LENGTH_SHORT).show();
					return;
				}

				avatarView.setImageBitmap(pendingBitmap);
			}
			
			else {
				return;
			}
			File avatarFile = new File(contact.getAvatarPath());
			// Missing parent folders are created so the output stream can open the file.
			avatarFile.getParentFile().mkdirs();
			FileOutputStream out;
			try {
				out = new FileOutputStream(avatarFile);
				// Saved as JPEG at full quality, so later resizing happens only on the already
				// scaled bitmap.
				pendingBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} catch (FileNotFoundException e) {
				Toast.makeText(activity, "Failed to load image", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			
			XmppService xmppService = ElderixApplication.getXmppService();
			if (xmppService == null) {
				log7.error("service is not running; returning");
				return;
			}
			AccountSession account = xmppService.getSipWorld();

			// send to sever
			String path = contact.getAvatarPath();
			final String groupId = contact.getGroupId();
			if (path == null) {
				log7.error("avatar path is null; returning");
				return;
			}

			log7.info("avatar local path is {}", path);
			boolean success = false;
			
			final File src = new File(path);
			String dest = null;
			String dirPath = src.getParent();
			if (dirPath != null) {
				// The saved file is renamed next to itself, named after the group: with avatar
				// path "/a/b/x.jpg" and group id "g7", dest is "/a/b/g7.jpg". The upload runs only
				// if this rename succeeds.
				dest = dirPath +"/"+groupId +".jpg";
				success = src.renameTo(new File(dest));	
			}
			
			if (success) {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				final String finalPath = dest;

				// The renamed file is decoded again into an ARGB_8888 bitmap to build the upload
				// attachment.
				Bitmap bitmap = BitmapFactory.decodeFile(finalPath, options);
				final MessageAttachment attachment = new MessageAttachment(bitmap);
				final ConnectionHolder host = account.host;
				MediaUploader uploader = new MediaUploader(attachment);
				// The upload path is the group id with a "group-" prefix.
				uploader.path = "group-" + groupId;	
				uploader.account = account.login;
				uploader.addListener("ptstch", new BunchListener<MediaUploader>() {
					@Override
					public void onEvent(String eventName, ConnectionEvent event) {
						MediaUploader mu = (MediaUploader) event;
						// Only the Done and Error states are handled; other upload states fall
						// through without action.
						switch (mu.getState()) {
						case Done:
							if (mu.getStatusText() != null) {
								Toast face = Toast.makeText(getActivity(), mu.getStatusText(), Toast.LENGTH_LONG);
								face.setGravity(Gravity.TOP, -30, 50);
								face.show();
							}
							if (attachment != null) {
								log7.info("The remote path for the avatar is {}", attachment.getUrl());
								final SmsSyncManager smsManager = host.getComponent(SmsSyncManager.class);
								// After a successful upload the server is told the new avatar URL.
								// Only when it answers is the local group updated and an info
								// message created.
								smsManager.updateAvatar(groupId, attachment.getUrl(), new AsyncCallback() {
									@Override
									protected void handle(Object jsonBody) {
										String data = (String)jsonBody;
										if (data != null) {
											GroupContact gContact = ContactManager.INSTANCE.getGroup(groupId);
											if (gContact != null) {
												//update local group
												gContact.setGroupAvatar(attachment.getUrl());
											}
											try {
												smsManager.createAvatarUpdate(groupId, "You changed group avatar", contact.getDisplayName(), System.currentTimeMillis(), UUID.randomUUID().toString(), attachment.getUrl());
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
										else {
											log7.error("Failed to send update avatar message to server");
											Toast face = Toast.makeText(getActivity(), "Failed to send update avatar message to server.", Toast.LENGTH_SHORT);
											face.setGravity(Gravity.TOP, -30, 50);
											face.show();
										}
									}
								});
							}
							else {
								Toast face = Toast.makeText(getActivity(), "Failed to send avatar picture.", Toast.LENGTH_SHORT);
								face.setGravity(Gravity.TOP, -30, 50);
								face.show();
							}
						    break;
						case Error:
							Toast face = Toast.makeText(getActivity(), "Failed to send avatar picture: "+ mu.getStatusText(), Toast.LENGTH_SHORT);
							face.setGravity(Gravity.TOP, -30, 50);
							face.show();
							break;
						}
					}
				});
				uploader.startUpload();
			}
		}
	}
}
