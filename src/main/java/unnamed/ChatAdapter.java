/*
 * Binds each message thread in the filtered list to a chat bubble row, reusing recycled rows
 * through a ChatItemHolder kept in the view tag. Each bind lays the row out as a centered info
 * line, a left-hand bubble or a right-hand bubble. It then decides whether the time header and the
 * delivery error show, and hands the thread to the holder to draw its text. selectedPosition
 * records which row is expanded with its delete button: a long click sets it and asks the list to
 * rebind, and a delete click resets it to -1. setActivity must come before rows are first
 * inflated, and setDeleteListener before any delete click.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elderix.intandroid.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatAdapter extends ProgressListAdapter<MessageThread> {

    private static final Logger log = LoggerFactory.getLogger(ChatAdapter.class);

    /**
     * Copied into each holder only when its row is first inflated, so recycled rows keep the
     * activity they were built with.
     */
    private Activity activity = null;
    /**
     * Position of the row that shows its delete button, or -1 for none. Written by
     * MessageLongClickListener and MessageDeleteClickListener.
     */
    int selectedPosition = -1;
    /**
     * Called by MessageDeleteClickListener after a deletion, so it must be set before any delete
     * button can be pressed.
     */
    MessageDeleteListener deleteListener;
    private final LayoutInflater inflater;

    public ChatAdapter(Context context, FilteredArrayCollection<MessageThread> objects,
                       ComparatorSearch<MessageThread> cs, String[] keys) {
        super(context, objects, cs, null, keys, false);

        // A factory can be set only once per inflater, so a clone is taken rather than changing
        // the context's shared inflater.
        inflater = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).cloneInContext(context);
        inflater.setFactory(new AvatarInflaterFactory());
    }

    public final void setActivity(Activity activity) {
        this.activity = activity;
    }

    public final void setDeleteListener(MessageDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public final void dispose() {
        // Each thread is detached before the base class disposes of the list.
        for (MessageThread message : items) {
            message.detach();
        }
        super.dispose();
    }

    @Override
    public View getView(final int position, View v, ViewGroup container) {
        final MessageThread message = getItemAt(position);
        ChatItemHolder holder;

        // Both parameter sets are built on every bind and handed to the long-click listener, which
        // uses them later to expand or collapse this row.
        LinearLayout.LayoutParams marching = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final LinearLayout.LayoutParams warching = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // The previous thread, if any, decides whether this row repeats the time header.
        MessageThread last = null;
        if (position > 0) {
            last = getItemAt(position - 1);
        }
        Context context = container.getContext();
        Resources resources = context.getResources();
        // A null view means there is no row to recycle: inflate one and cache its child views and
        // fixed fonts in a new holder.
        if (v == null) {
            v = inflater.inflate(R.layout.chat_item, container, false);

            // Creates a holder and stores references to the child views
            holder = new ChatItemHolder();
            holder.infoRow = (LinearLayout) v.findViewById(R.id.chat_info_row);
            holder.infoText = (TextView) v.findViewById(R.id.chat_info_text);
            holder.messageText = (TextView) v.findViewById(R.id.message_text);
            holder.messageText.setTypeface(AppFont.semibold.getTypeface(context));

            holder.timestamp = (TextView) v.findViewById(R.id.timestamp);
            holder.timestamp.setTypeface(AppFont.regular.getTypeface(context));

            holder.notDelivered = (TextView) v.findViewById(R.id.not_delivered);
            holder.notDelivered.setTypeface(AppFont.regular.getTypeface(context));

            holder.chatRow = (LinearLayout) v.findViewById(R.id.chat_row);
            holder.messageHeader = (LinearLayout) v.findViewById(R.id.message_header);

            holder.messagesLayout = (LinearLayout) v.findViewById(R.id.messages);
            holder.messagesContainer = (LinearLayout) v.findViewById(R.id.messages_container);
            holder.attachmentFrame = (FrameLayout) v.findViewById(R.id.attachment_frame);
            holder.attachmentImage = (ImageView) v.findViewById(R.id.message_attachment);
            holder.videoPlayButton = (ImageButton) v.findViewById(R.id.video_play_button);
            holder.senderName = (TextView) v.findViewById(R.id.senderName);
            holder.deleteButton = (Button) v.findViewById(R.id.message_delete);
            holder.activity = activity;
            holder.pictureHeight = (int) context.getResources().getDimension(
                    R.dimen.chat_picture_height);
            v.setTag(holder);
            holder.messageText.setTextIsSelectable(true);
        } else {
            holder = (ChatItemHolder) v.getTag();
            holder.refreshMessage(message);
        }

        // Everything below is reset on every bind, because a recycled row still carries the state
        // of the thread it showed before.
        holder.timestamp.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        holder.senderName.setVisibility(View.GONE);

        // Flagged threads show as a centered info line and hide the bubble.
        if (message.isFlagged()) {
            holder.chatRow.setGravity(Gravity.CENTER);
            holder.messagesLayout.setVisibility(View.GONE);
        } else {
            holder.infoRow.setVisibility(View.GONE);
            holder.messagesLayout.setVisibility(View.VISIBLE);
            // When isRead() is true the bubble is left-aligned with received colors and, for group
            // or info messages, the sender's name.
            if (message.isRead()) {
                holder.chatRow.setGravity(Gravity.LEFT);
                holder.notDelivered.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
                holder.messageText.setTextColor(resources.getColor(R.color.received_message_color));
                holder.messagesLayout.setBackgroundResource(R.drawable.bubble_left);
                Message2 msg = message.getLastMessage();
                // The name is getRemoteName(), or else the part of getFrom() before the first '@'.
                // If the '@' is at index 0 or absent, the whole value is kept; for example,
                // abc@xyz gives abc.
                if (msg instanceof GroupChatMessage || msg instanceof InfoMessage) {
                    String remoteName = ((ChatMessage) msg).getRemoteName();
                    if (remoteName == null) {
                        remoteName = ((ChatMessage) msg).getFrom();
                        if (remoteName != null) {
                            int idxAt = remoteName.indexOf("@");
                            if (idxAt > 0) {
                                remoteName = remoteName.substring(0, idxAt);
                            }
                        }
                    }
                    if (remoteName != null) {
                        holder.senderName.setText(remoteName);
                        holder.senderName.setVisibility(View.VISIBLE);
                    }
                }


            } else {
                // Otherwise the bubble is right-aligned, drawn with a distinct background while
                // the thread is still sending.
                holder.chatRow.setGravity(Gravity.RIGHT);
                holder.notDelivered.setGravity(Gravity.LEFT | Gravity.BOTTOM);
                if (message.isSending()) {
                    holder.messagesLayout.setBackgroundResource(R.drawable.bubble_sending_right);
                } else {
                    holder.messagesLayout.setBackgroundResource(R.drawable.bubble_right);
                }
                holder.messageText.setTextColor(resources.getColor(R.color.self_message_color));
            }

        }

        // messages in the same 30-minute slot share one header
        holder.messageHeader.setVisibility(View.VISIBLE);
        // Times are in milliseconds and 1800000 is thirty minutes. 3600000 and 5399999 both divide
        // to 2 and share a header, while 5400000 divides to 3 and gets its own.
        if (last != null && message.getLastTime() / 1800000L == last.getLastTime() / 1800000L) {
            holder.messageHeader.setVisibility(View.GONE);
        }

        holder.notDelivered.setVisibility(View.GONE);
        // The error line shows only for threads that are not read and have failed. When the last
        // message is a ChatMessage with its own error text, that text replaces the generic string.
        if (!message.isRead() && message.isFailed()) {
            holder.notDelivered.setVisibility(View.VISIBLE);
            String errorSms = context.getString(R.string.form_chat_not_delivered);
            Message2 msg = message.getLastMessage();
            if (msg != null && msg instanceof ChatMessage && ((ChatMessage)msg).getErrorMessage() != null) {
                errorSms = ((ChatMessage)msg).getErrorMessage();
            }
            holder.notDelivered.setText(errorSms);
        }

        // updates textview etc...
        holder.setMessage(message);
        // Only the selected row is stretched to full width with its delete button. Every other row
        // is collapsed, which also undoes an expansion left on a recycled row.
        if (selectedPosition == position) {
            holder.messagesContainer.setLayoutParams(marching);
            holder.deleteButton.setVisibility(View.VISIBLE);
        } else {
            holder.deleteButton.setVisibility(View.GONE);
            holder.messagesContainer.setLayoutParams(warching);
        }
        if (!message.isFlagged()) {
            // Flagged rows get no long-click listener. A recycled row has its old one cleared.
            v.setOnLongClickListener(new MessageLongClickListener(this, holder, marching, message, this, warching, position));
        } else {
            v.setOnLongClickListener(null);
        }

        return v;
    }
}
