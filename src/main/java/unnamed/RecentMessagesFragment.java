/*
 * Specializes the recents list for chat conversations. It supplies a filter for hidden chat items,
 * the empty-state text and image, the titles and the options menu. The menu offers new message,
 * clear history and a third item labeled mark all read; the last two are enabled from CallHistory
 * state when the menu is prepared. Pull-to-refresh runs markAllRead, which syncs SMS or groups
 * depending on the account mode, and closes the spinner after two seconds. Pulling is allowed only
 * when connectable accounts exist, and that check is retried once the service binds.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.service.XmppService;
import com.elderix.intandroid.ui.messaging.NewMessageActivity;

import java.util.List;

public class RecentMessagesFragment extends RecentsFragment
{
    @Override
    protected final Filter<Conversation> createItemSource() {
        return new RecentMessageFilter();
    }

    @Override
    protected final void addMenuItems(Menu menu) {
        // Item id 69 opens NewMessageActivity in onOptionsItemSelected.
        menu.add(0, 69, 0, "New message").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Clear history: onOptionsItemSelected handles id 41, and onPrepareOptionsMenu enables it
        // only while chats exist.
        MenuItem clearItem = menu.add(0, 41, 0, "Clear Message History");
        clearItem.setIcon(R.drawable.actionbar_discard_sel);
        clearItem.setShowAsAction(MessageUtils.showAsActionFlags());

        // Id 43 is handled by calling CallHistory.refreshFiltered(2) and is enabled only while the
        // unread chat count is non-zero.
        MenuItem markReadItem = menu.add(0, 43, 0, "Mark all read");
        markReadItem.setIcon(R.drawable.actionbar_mark_read_sel);
        markReadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Theme menu items are handled first and stop any further handling.
        if (ActivityThemer.handleMenuItem(item, getActivity())) {
            return true;
        }

        XmppService service = ElderixApplication.getXmppService();

        switch (item.getItemId()) {
        // Id 42 syncs accounts through markAllRead and consumes the event.
        case 42:
            markAllRead();
            return true;
        case 43:
            // Does not consume the event: it breaks out to the superclass handler.
            CallHistory.INSTANCE.refreshFiltered(2);
            break;
        case 41:
            //"Clear Message History"
            if (service != null && (!service.isUniverseActive())) {
                String alertText = this.getResources().getString(R.string.no_network_alert_text);
                String what = "Can't clear history";
                // Fills the "{what}" placeholder of the shared no-network text.
                String message = alertText.replace("{what}", what);
                Activity activity = ElderixTabsMain.getInstance();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message)
                       .setTitle(R.string.no_network_alert_title)
                       .setCancelable(true);
                builder.setPositiveButton(R.string.ok, null);
                builder.create()
                       .show();
                return true;
            }
            else {
                AlertDialog.Builder dialogBuilder = DialogBuilders.createDialogBuilder(getActivity());
                dialogBuilder.setTitle("Delete Message History");
                dialogBuilder.setMessage("Are you sure you want to clear message history from the app?");
                dialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public final void onClick(DialogInterface dialog, int which) {
                        // Adapter notifications are deferred while chats are cleared. The SMS
                        // cache refresh started next runs on its own thread, so it may finish
                        // after notifications resume.
                        adapter.setDeferNotifications(true);
                        CallHistory.INSTANCE.clearChats();
                        RecentMessagesFragment.setUpAdapter();
                        adapter.setDeferNotifications(false);
                    }

                });

                dialogBuilder.setNegativeButton(android.R.string.no, null);

                dialogBuilder.show();
                return true;
            }
        // Both clear-history branches return above, so case 41 never continues into this case.
        case 69:
            startActivity(new Intent(getActivity(), NewMessageActivity.class));
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem deleteHistoryItem = menu.findItem(41);
        if (deleteHistoryItem != null) {
           deleteHistoryItem.setEnabled(CallHistory.INSTANCE.hasChats());
        }
        MenuItem markAsReadItem = menu.findItem(43);
        if (markAsReadItem != null) {
            markAsReadItem.setEnabled(CallHistory.INSTANCE.getUnreadChats() != 0);
        }
        ActivityThemer.updateMenuState(menu);
    }

    /**
     * Fire-and-forget: in new-account mode it refreshes the SMS sync cache on a new thread; a
     * missing service, session or manager just skips the refresh.
     */
    public static void setUpAdapter() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (AppSettings.instance.isNewTktnAccount()) {
                    final SmsSyncManager smsManager;
                    XmppService service = ElderixApplication.getXmppService();
                    if (service != null) {
                        AccountSession session = service.getSipWorld();
                        // session is null-checked here, as in markAllRead.
                        smsManager = session != null ? session.host.getService(SmsSyncManager.class) : null;
                    } else {
                        smsManager = null;
                    }
                    if (smsManager != null)
                        smsManager.refreshCache();
                }
            }
        }).start();
    }

    @Override
    public final String getTitle() {
        return "Recent Messages";
    }

    /**
     * New-account mode syncs SMS for the SIP session, if there is one. Otherwise each world with a
     * live connection whose config has the matching vendor and is enabled syncs its groups.
     * Assumes the service is bound.
     */
    private static void markAllRead() {
        if (AppSettings.instance.isNewTktnAccount()) {
            AccountSession session = ElderixApplication.getXmppService().getSipWorld();
            if (session != null) {
                SmsSyncManager smsSyncManager = session.host.getService(SmsSyncManager.class);
                smsSyncManager.sync(session.login.getKey());
            }
        } else {
            List<AccountSession> worlds = ElderixApplication.getXmppService().getWorldList();
            for (AccountSession ai : worlds) {
                if (ai.host.getConnection() != null) {
                    CallHistoryRecord lr = ai.host.getConnection().getConfig();
                    if ("Google".equals(lr.vendor) && lr.enabled)
                        ai.host.getService(GroupManager.class)
                              .sync(ai.login.getKey());
                }
            }
        }
    }

    @Override
    protected final void disablePullToRefresh() {
        XmppService service = ElderixApplication.getXmppService();
        // The listener is one-shot: on the bound event it unregisters itself and calls this method
        // again, now with a service.
        if (service == null) {
            // retry once the service is bound
            MessageDispatcher.instance.register(new EventListener2() {
                @Override
                public final void onNotify(KeyValueMap keyValueMap, String eventName) {
                    MessageDispatcher.instance.unregister(this, "com.elderix.intandroid.ElderixApplication.UNIVERSE_BOUND");
                    disablePullToRefresh();
                }
            }, "com.elderix.intandroid.ElderixApplication.UNIVERSE_BOUND", null);
        } else {
            InviteAction action = InviteAction.SMS;
            // With no connectable world, pulling is disabled; otherwise the list pulls from the
            // top and its loading layout uses SMS wording.
            if (XmppService.filterConnectable(service.getWorldsWithAccounts()).isEmpty()) {
                pullToRefreshList.setMode(Mode.DISABLED);
            } else {
                pullToRefreshList.setMode(Mode.PULL_FROM_START);
                ILoadingLayout holder = pullToRefreshList.getLoadingLayoutProxy();
                holder.setTextTypeface(AppFont.light.getTypeface(pullToRefreshList.getContext()));
                holder.setPullLabel("Check SMS");
                holder.setRefreshingLabel("Checking SMS...");
                holder.setReleaseLabel("Release to Check SMS");
            }
        }
    }

    @Override
    protected final void onPullRefresh() {
        markAllRead();
        // The spinner closes after a fixed 2000 ms, whether or not the sync has finished.
        UiThreads.instance.postToUiDelayed(new Runnable() {
            public final void run() {
                pullToRefreshList.onRefreshComplete();
            }
        }, 2000);
    }

    @Override
    protected final String getEmptyText() {
        return "No recent messages";
    }

    @Override
    protected final int getEmptyImageResId() {
        return R.drawable.no_messages_gong;
    }

    @Override
    protected final String getTitle2() {
        return "Recent Messages";
    }
}
