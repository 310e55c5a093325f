package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.base.activity.ElderixFragmentActivity;
import com.elderix.intandroid.service.XmppService;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The chat with one contact or group: the conversation's messages, a compose box and an attach
 * button for pictures, videos and the current location. Messages go out through the account's
 * message store and come back into the list through the MessagingHandler events the history
 * follows. Pictures and videos are uploaded first and sent as their media URL.
 */
public class MessageFragment extends BaseListFragment implements EventListener2, MessageDeleteListener {

    static final Logger LOG = LoggerFactory.getLogger(MessageFragment.class.getSimpleName());

    /**
     * Set by the recents list just before it opens a conversation: the account key it belongs to
     * and its time. Read once by the next chat created.
     */
    public static String conversationKey;
    public static long conversationTime;

    private ContactBunch contact;
    private String remoteName;
    private String accountKey;
    private long startTime;
    private MessageHistory history;
    private ChatAdapter adapter;
    private EditText textField;
    private ImageButton sendButton;
    private View attachmentRow;
    private ImageView attachmentPreview;
    /** The picture or video picked for the next message. */
    private final SessionBinder attachment = new SessionBinder();
    private ImageLoader imageScaler;
    private boolean finishPending = false;

    /**
     * Follows the open conversation: each new message is shown and, while the chat is in front,
     * counts as read.
     */
    private final BunchListener<MessageHistory> historyListener = new BunchListener<MessageHistory>() {
        @Override
        public void onEvent(String name, ConnectionEvent source) {
            UiThreads.runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (isResumed()) {
                        markRead();
                    }
                }
            }, true);
        }
    };

    /**
     * With send true the text goes out as soon as the chat opens; otherwise it only fills the
     * compose box.
     */
    public static MessageFragment newInstance(ContactBunch contact, String remoteName, String text, boolean send) {
        final MessageFragment fragment = new MessageFragment();
        final Bundle args = new Bundle(4);
        if (contact instanceof GroupContact) {
            args.putString("ContactGID", ((GroupContact) contact).getGroupId());
        } else {
            args.putString("ContactID", contact.getIdString());
        }
        args.putString("RemoteName", remoteName);
        args.putString("Text", text);
        args.putBoolean("SendMessage", send);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        imageScaler = new ImageLoader(activity);
        super.onAttach(activity);
    }

    /** Menu item of group chats: the group's details, where it is renamed, grown, shrunk and left. */
    private static final int MENU_GROUP_DETAILS = 31;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        final Bundle args = getArguments();
        final String gid = args.getString("ContactGID");
        contact = gid != null ? ContactManager.INSTANCE.getGroup(gid)
                : ContactManager.INSTANCE.findContactById(args.getString("ContactID"));
        remoteName = args.getString("RemoteName");
        accountKey = conversationKey;
        startTime = conversationTime;
        conversationKey = null;
        conversationTime = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.chat, container, false);
        textField = (EditText) view.findViewById(R.id.msgText);
        sendButton = (ImageButton) view.findViewById(R.id.btnSend);
        attachmentRow = view.findViewById(R.id.chat_attachment_row);
        attachmentPreview = (ImageView) view.findViewById(R.id.chat_attachment_preview);
        textField.setTypeface(AppFont.regular.getTypeface(inflater.getContext()));

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        view.findViewById(R.id.chat_attach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseAttachment();
            }
        });
        view.findViewById(R.id.chat_attachment_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachment.bindSession(null, MessageFragment.this);
            }
        });

        final String text = getArguments().getString("Text");
        if (text != null) {
            textField.setText(text);
        }
        // Camera results reach the activity, which passes them on as "camera-response".
        MessageDispatcher.instance.register(this, "camera-response", null);
        MessageDispatcher.instance.register(this, "physkbd-out", null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final XmppService service = ElderixApplication.getXmppService();
        if (contact == null || service == null) {
            LOG.warn("got no contact or no service for the chat");
            finishPending = true;
            return;
        }
        MessageHistoryCache.INSTANCE.acquire(contact, service, new ResultHandler<MessageHistory>() {
            @Override
            public void accept(final MessageHistory loaded) {
                UiThreads.runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        showHistory(loaded);
                    }
                }, true);
            }
        });
        if (getArguments().getBoolean("SendMessage", false)) {
            getArguments().putBoolean("SendMessage", false);
            send();
        }
    }

    final void showHistory(MessageHistory loaded) {
        // The fragment may be gone by the time the history is read from disk.
        if (getActivity() == null || history != null) {
            return;
        }
        history = loaded;
        history.addListener("new-message", historyListener);
        adapter = new ChatAdapter(getActivity(), history.getMessages(), null, null);
        adapter.setActivity(getActivity());
        adapter.setDeleteListener(this);
        setListAdapter(adapter);
        final ListView list = getListView();
        // Opened from the recents, the chat starts at the conversation's last message; otherwise
        // at the newest one.
        int position = adapter.getCount() - 1;
        if (startTime > 0) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItemAt(i).getLatestTime() <= startTime) {
                    position = i;
                }
            }
        }
        list.setSelection(position);
        if (isResumed()) {
            markRead();
        }
    }

    /**
     * Unread messages of this chat are cleared here and on the server.
     */
    final void markRead() {
        if (history != null) {
            history.flushSmsQueue();
            CallHistory.INSTANCE.markContactRead(contact, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (finishPending) {
            ((ElderixFragmentActivity) getActivity()).initViews();
            return;
        }
        markRead();
    }

    @Override
    public void onDestroy() {
        MessageDispatcher.instance.unregister(this, "camera-response");
        MessageDispatcher.instance.unregister(this, "physkbd-out");
        if (history != null) {
            history.removeListener("new-message", historyListener);
            history = null;
            MessageHistoryCache.INSTANCE.release(contact);
        }
        if (adapter != null) {
            adapter.dispose();
            setListAdapter(null);
            adapter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (contact instanceof GroupContact) {
            menu.add(Menu.NONE, MENU_GROUP_DETAILS, Menu.NONE, "Group details");
        }
    }

    /**
     * The details open in the main tabs' detail pane; a chat in an activity of its own closes so
     * that they show.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final ElderixTabsMain main = ElderixTabsMain.getInstance();
        if (item.getItemId() != MENU_GROUP_DETAILS || main == null) {
            return super.onOptionsItemSelected(item);
        }
        main.showGroup((GroupContact) contact);
        if (getActivity() != main) {
            ((ElderixFragmentActivity) getActivity()).initViews();
        }
        return true;
    }

    @Override
    protected final String getActionBarTitle() {
        return contact != null ? contact.getDisplayName() : "";
    }

    @Override
    public final void onUniverseReady() {
        // The histories and contacts are rebuilt, so this chat closes when it comes back.
        setListAdapter(null);
        finishPending = true;
    }

    @Override
    public final void onOnline() {
    }

    @Override
    public final void onNotify(KeyValueMap bunch, String name) {
        if (name.equals("camera-response")) {
            final Map map = bunch.map;
            onActivityResult((Integer) map.get("rq"), (Integer) map.get("res"), (Intent) map.get("data"));
        } else if (textField != null) {
            // A hardware keyboard slid out: typing goes to the compose box.
            textField.requestFocus();
        }
    }

    /**
     * The message is already deleted on the server; it leaves the conversation here.
     */
    @Override
    public final boolean onMessageDelete(ChatMessage m) {
        if (history != null) {
            history.removeMessage(m.getMessageId());
        }
        return true;
    }

    /**
     * Shows the picked picture or video above the compose box, or hides the row when there is
     * none.
     */
    public final void onSessionChanged() {
        final MessageAttachment picked = attachment.session;
        if (picked == null) {
            attachmentRow.setVisibility(View.GONE);
            attachmentPreview.setImageBitmap(null);
        } else {
            attachmentPreview.setImageBitmap(picked.getKind() == MediaType.VIDEO ? picked.getThumbnail() : picked.getImage());
            attachmentRow.setVisibility(View.VISIBLE);
        }
    }

    private void chooseAttachment() {
        final Activity activity = getActivity();
        final boolean camera = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        final CharSequence[] items = camera
                ? new CharSequence[] { "Pick picture", "Pick video", "Send location", "Take a picture", "Record video" }
                : new CharSequence[] { "Pick picture", "Pick video", "Send location" };
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                switch (index) {
                    case 0: {
                        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        startActivityForResult(intent, 2009);
                        break;
                    }
                    case 1: {
                        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("video/*");
                        startActivityForResult(intent, 2011);
                        break;
                    }
                    case 2:
                        sendLocation();
                        break;
                    case 3: {
                        // The photo is written to ImageLoader.tmpUri and read back from there.
                        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, ImageLoader.tmpUri);
                        activity.startActivityForResult(intent, 2010);
                        break;
                    }
                    case 4:
                        activity.startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), 2012);
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 2009 and 2010 bring a picture from the gallery or the camera, 2011 and 2012 a video.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || getActivity() == null) {
            return;
        }
        MessageAttachment picked = null;
        if (requestCode == 2009 || requestCode == 2010) {
            final Uri uri = requestCode == 2010 ? ImageLoader.tmpUri : (data != null ? data.getData() : null);
            final Bitmap image = uri == null ? null
                    : imageScaler.loadBitmap(uri, requestCode == 2010 ? ImageSource.Camera : ImageSource.Gallery);
            if (image != null) {
                picked = new MessageAttachment(image);
            }
        } else if ((requestCode == 2011 || requestCode == 2012) && data != null && data.getData() != null) {
            picked = new MessageAttachment(data.getData(), getActivity(), true);
        } else {
            return;
        }
        if (picked == null) {
            Toast.makeText(getActivity(), "Failed to load attachment", Toast.LENGTH_SHORT).show();
            return;
        }
        attachment.bindSession(picked, this);
    }

    /**
     * The session the conversation belongs to; the own service's by default, else (a legacy
     * install) the online Google one.
     */
    private AccountSession session() {
        final XmppService service = ElderixApplication.getXmppService();
        if (service == null) {
            return null;
        }
        final AccountSession session = accountKey != null ? service.findWorld(accountKey) : null;
        final AccountSession sip = session != null ? session : service.getSipWorld();
        return sip != null ? sip : service.getOnlineGoogleWorld();
    }

    private GroupManager store(AccountSession session) {
        return session != null && session.host != null ? session.host.getService(GroupManager.class) : null;
    }

    /**
     * Sends the compose box, with the picked attachment when there is one; the box empties once
     * the message is on its way.
     */
    final void send() {
        final String text = textField.getText().toString().trim();
        final MessageAttachment media = attachment.session;
        if (text.length() == 0 && media == null) {
            return;
        }
        final AccountSession session = session();
        if (store(session) == null) {
            Toast.makeText(getActivity(), "Not connected. Please try later.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (media == null) {
            if (sendText(text, null)) {
                textField.setText("");
            }
            return;
        }
        // The media goes up first; its URL then travels in the message text.
        final MediaUploader uploader = new MediaUploader(media);
        uploader.account = session.login;
        uploader.path = contact.getIdString();
        uploader.addListener("ptstch", new BunchListener<MediaUploader>() {
            @Override
            public void onEvent(String name, ConnectionEvent source) {
                if (uploader.getState() == UploadState.Done) {
                    uploader.removeListener("ptstch", this);
                    sendButton.setEnabled(true);
                    sendText((text + " " + media.getUrl()).trim(), media);
                } else if (uploader.getState() == UploadState.Error) {
                    uploader.removeListener("ptstch", this);
                    sendButton.setEnabled(true);
                    ElderixApplication.showToast(uploader.getStatusText(), Toast.LENGTH_SHORT);
                }
            }
        });
        sendButton.setEnabled(false);
        textField.setText("");
        attachment.bindSession(null, this);
        uploader.startUpload();
    }

    /**
     * Groups get the message by group id; a contact on the active chat point, by number when the
     * point has one.
     */
    final boolean sendText(String text, Attachment media) {
        final GroupManager store = store(session());
        try {
            if (store == null) {
                throw new IOException("no message store");
            }
            if (contact instanceof GroupContact) {
                store.sendToGroup(((GroupContact) contact).getGroupId(), text, media, remoteName);
            } else {
                final ContactPoint point = contact.getActiveContactPointFor(ContactAction.Chat);
                if (point == null) {
                    Toast.makeText(getActivity(), "No number to send to", Toast.LENGTH_SHORT).show();
                    return false;
                }
                if (point.getPhoneNumber() != null) {
                    // a text to a number ends with the SMS signature of the texting settings
                    final String signature = AppSettings.instance.getSmsSignature();
                    store.sendOutgoing(point.getPhoneNumber(), StringUtils.isEmpty(signature) ? text : text + "\n" + signature,
                            media, remoteName);
                } else {
                    store.sendMessageWithCallback(point.getNormalizedValue(), text, media);
                }
            }
            return true;
        } catch (IOException e) {
            LOG.error("Failed to send message", e);
            ElderixApplication.showToast("Failed to send message. Please try later.", Toast.LENGTH_SHORT);
            return false;
        }
    }

    /**
     * Sends a short link to the current location on a map.
     */
    private void sendLocation() {
        LocationProvider.INSTANCE.requestLocation(new LocationListener2() {
            @Override
            public void onLocation(Location location) {
                final AccountSession session = session();
                final String user = session != null ? session.login.getUsername() : null;
                final String map = String.format(Locale.US, "http://maps.google.com/maps?q=%f,%f",
                        location.getLatitude(), location.getLongitude());
                UrlShortener.INSTANCE.shorten(location, map, user, new ResultHandler<String>() {
                    @Override
                    public void accept(String link) {
                        if (link == null) {
                            ElderixApplication.showToast("Failed to send location", Toast.LENGTH_SHORT);
                        } else {
                            sendText(link.trim(), null);
                        }
                    }
                });
            }

            @Override
            public void onError(String message) {
                ElderixApplication.showToast(message, Toast.LENGTH_SHORT);
            }
        });
    }
}
