/*
 * Holds the child views of one chat row and renders a message thread into them. setMessage moves
 * the holder's update listener from the previous thread to the new one and draws it. Each later
 * "threadupdated" event redraws the row on the UI thread through ChatItemListener and
 * HolderRefreshRunnable, and cancel unhooks the listener. updateView builds the text from the
 * thread's last message as a highlighted state line, clickable short links or emoticon
 * substitution, sizes any image or video preview, and formats the timestamp.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatItemHolder implements Cancelable {
    static final Logger log = LoggerFactory.getLogger(ChatItemHolder.class);

    /**
     * Semi-transparent dark grey laid over the whole text of chat state messages.
     */
    private static final int highlightColor = Color.parseColor("#991d1d1d");
    /**
     * Maps the text after ':' or ';' to a pair: a drawable used before Jelly Bean and a code point
     * used from Jelly Bean on. No two keys can match at the same position, since each pair of keys
     * differs in its first or second character.
     */
    private static final HashMap<String, Pair<Integer, Integer>> emoticons = new HashMap<String, Pair<Integer, Integer>>();
    static {
        emoticons.put(")", new Pair<Integer, Integer>(R.drawable.emo_im_happy, 0x1f60a));
        emoticons.put("-)", new Pair<Integer, Integer>(R.drawable.emo_im_happy, 0x1f60a));
        emoticons.put("(", new Pair<Integer, Integer>(R.drawable.emo_im_sad, 0x1f61e));
        emoticons.put("-(", new Pair<Integer, Integer>(R.drawable.emo_im_sad, 0x1f61e));
        emoticons.put("p", new Pair<Integer, Integer>(R.drawable.emo_im_tongue_sticking_out, 0x1f61c));
        emoticons.put("D", new Pair<Integer, Integer>(R.drawable.emo_im_laughing, 0x1f603));
    }
    public Activity activity = null;

    /**
     * Longest side of an attachment preview in pixels. ChatAdapter replaces this default with a
     * dimension resource when the row is inflated.
     */
    public int pictureHeight = 100;

    public LinearLayout infoRow;
    public TextView infoText;
    public TextView messageText;
    public TextView notDelivered;
    public TextView timestamp;
    public LinearLayout messagesLayout;
    public LinearLayout messagesContainer;
    public LinearLayout chatRow;
    public LinearLayout messageHeader;
    public FrameLayout attachmentFrame;
    public ImageView attachmentImage;
    public TextView senderName;
    public Button deleteButton;
    public ImageButton videoPlayButton;
    /**
     * Created once per holder so that the same instance can later be removed from whichever thread
     * it was added to.
     */
    private final BunchListener<MessageThread> updateListener;
    MessageThread message;

    public ChatItemHolder() {
        this.updateListener = new ChatItemListener(this);

    }

    /**
     * Scales the preview so that its longer side equals pictureHeight and its aspect ratio is
     * kept; w holds the bitmap's height and h its width. With pictureHeight 100, a bitmap 200 wide
     * and 400 tall gives 50 by 100, and one 400 wide and 200 tall gives 100 by 50.
     */
    private FrameLayout.LayoutParams computeImageSize(Bitmap image) {
        int w = image.getHeight();
        int h = image.getWidth();

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) attachmentImage.getLayoutParams();
        int width;
        int height;
        if (w > h) {
            height = pictureHeight;
            width = (int) ((float) h / (float) w * (float) height);
        } else {
            width = pictureHeight;
            height = (int) ((float) w / (float) h * (float) width);
        }
        lp.width = width;
        lp.height = height;
        return lp;
    }

    public final void refreshMessage(MessageThread message) {
        if (message == this.message) {
            return;
        }
    }

    /**
     * Binding the same thread again does nothing, so its text is only redrawn through the update
     * listener. A new thread gets the listener moved to it and is drawn at once; message must not
     * be null.
     */
    public final void setMessage(MessageThread message) {
        if (message != this.message) {
            if (this.message != null) {
                this.message.removeListener("threadupdated", updateListener);
            }
            this.message = message;
            this.message.addListener("threadupdated", updateListener);
            updateView();
        }
    }

    /**
     * Runs on the UI thread, from setMessage or from the update listener. An empty thread leaves
     * every view, including the timestamp, as it was.
     */
    final void updateView() {
        if (!message.isEmpty()) {
            Message2 lastMessage = message.getLastMessage();
            SpannableStringBuilder msgText = new SpannableStringBuilder();
            String text = lastMessage.getText();

            MessageAttachment attachment = (MessageAttachment) lastMessage.getAttachment();
            if (attachment != null) {
                // The attachment's URL is cut out of the body so the link does not show next to
                // the preview.
                if (!StringUtils.isEmpty(attachment.getUrl())) {
                    text = text.replace(attachment.getUrl(), "").trim();
                }
            }
            text = text.trim();
            // Info messages only fill the info line; the bubble text and the attachment views are
            // not touched.
            if (lastMessage.isInfo()) {
                infoText.setText(text);
            } else {
                if (lastMessage instanceof ChatStateMessage) {
                    Spannable spanned = Spannable.Factory.getInstance().newSpannable(text);
                    spanned.setSpan(new ForegroundColorSpan(highlightColor), 0, spanned.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    msgText.append(spanned);
                } else {
                    // The first matcher only tests for a link. A fresh matcher then walks every
                    // match and makes each one a clickable span that resolves that link.
                    if (ShortLinkResolver.SHORT_LINK_PATTERN.matcher(text).find()) {
                        Matcher matcher = ShortLinkResolver.SHORT_LINK_PATTERN.matcher(text);
                        Spannable spanned = Spannable.Factory.getInstance().newSpannable(text);
                        while (matcher.find()) {
                            String result = matcher.group(0);
                            spanned.setSpan(new ClickSpan(new LocationClickListener(this, text, result)),
                                    matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        msgText.append(spanned);
                    } else {
                        // While the message is still sending nothing is appended, so the empty
                        // text hides the text view below.
                        if (lastMessage.getStatus() != MessageStatus.MessageStatusSending) {
                            msgText.append(replaceEmoticons(text));
                        }
                    }
                }
                messageText.setText(msgText);
                if (msgText.length() == 0) {
                    messageText.setVisibility(View.GONE);
                } else {
                    messageText.setVisibility(View.VISIBLE);
                }
                if (attachment != null) {
                    Bitmap img;
                    FrameLayout.LayoutParams lp;
                    // Kinds other than VIDEO and IMAGE change none of the attachment views.
                    switch (attachment.getKind()) {
                        case VIDEO:
                            img = attachment.getThumbnail();
                            if (img != null) {
                                lp = computeImageSize(img);
                                attachmentImage.setImageBitmap(img);
                                attachmentImage.setLayoutParams(lp);
                                attachmentFrame.setVisibility(View.VISIBLE);
                                videoPlayButton.setVisibility(View.VISIBLE);
                                videoPlayButton.setOnClickListener(new VideoClickListener(this, attachment, attachment));
                            } else {
                                // Returning here also skips the timestamp update below.
                                return;
                            }
                            break;
                        case IMAGE:
                            // Image previews open the viewer when the picture is tapped; video
                            // previews use the play button instead.
                            videoPlayButton.setVisibility(View.GONE);
                            img = attachment.getImage();
                            if (img != null) {
                                lp = computeImageSize(img);
                                attachmentImage.setImageBitmap(img);
                                attachmentImage.setLayoutParams(lp);
                                attachmentFrame.setVisibility(View.VISIBLE);
                                attachmentImage.setOnClickListener(new AttachmentClickListener(this, attachment));
                            } else {
                                return;
                            }
                            break;
                    }
                } else {
                    attachmentFrame.setVisibility(View.GONE);
                }
            }

            java.text.DateFormat dateFormat = android.text.format.DateFormat
                    .getMediumDateFormat(ElderixApplication.getAppContext());
            java.text.DateFormat timeFormat = android.text.format.DateFormat
                    .getTimeFormat(ElderixApplication.getAppContext());
            // The date is prefixed only when the latest message's day of year differs from
            // today's. For example, a message from yesterday shows date and time, while one from
            // today shows only the time.
            String dateString = Conversation.currentDayOfYear() != Conversation
                    .computeDayOfYear(message.getLatestTime()) ? dateFormat
                    .format(message.getLatestTime()) + " " : "";
            timestamp.setText(dateString + timeFormat.format(message.getLatestTime()));
        }
    }

    /**
     * Acts only when the emoticon setting is on, looking for ':' or ';' followed by a key. From
     * Jelly Bean on, the whole sequence, colon included, is replaced by the code point's
     * characters. Before that the text stays and an ImageSpan draws the drawable over it. A ';'
     * always yields the winking drawable or code point 0x1f609.
     */
    private static Spannable replaceEmoticons(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        if (AppSettings.instance.isLolEnabled()) {
            for (int i = 0; i < builder.length(); ++i) {
                char c = builder.charAt(i);
                // A ':' or ';' in the last position has nothing after it to match, so it is passed
                // over.
                if ((c == ':' || c == ';') && (i != builder.length() - 1)) {
                    ++i;
                    for (Map.Entry<String, Pair<Integer, Integer>> emo : emoticons.entrySet()) {
                        int emoLen = emo.getKey().length();
                        if (i + emoLen > builder.length()) {
                            continue;
                        }
                        CharSequence sub = builder.subSequence(i, i + emoLen);
                        if (sub.toString().equals(emo.getKey())) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                StringBuilder sb = new StringBuilder();
                                // Code points above 0xFFFF take two chars, written as a surrogate
                                // pair.
                                if (Character.isSupplementaryCodePoint(emo.getValue().second)) {
                                    sb.append(Character.highSurrogate(emo.getValue().second));
                                    sb.append(Character.lowSurrogate(emo.getValue().second));
                                } else {
                                    char lc = (char)(int) emo.getValue().second;
                                    sb.append(lc);
                                }
                                String subst = sb.toString();
                                if (c == ';') {
                                    sb = new StringBuilder();
                                    int newCodePoint = 0x1f609;
                                    sb.append(Character.highSurrogate(newCodePoint));
                                    sb.append(Character.lowSurrogate(newCodePoint));
                                    subst = sb.toString();
                                }
                                // For example, ':-)' at index 0 is replaced across 0 to 3 by the
                                // key's two-char pair.
                                builder.replace(i - 1, i + emoLen, subst);
                            } else {
                                int res = emo.getValue().first;
                                if (c == ';') {
                                    res = R.drawable.emo_im_winking;
                                }
                                builder.setSpan(
                                        new ImageSpan(ElderixApplication.getAppContext(),
                                                res), i - 1, i + emoLen,
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                            i += emoLen;
                            break;
                        }
                    }
                }
            }
        }
        return builder;
    }


    /**
     * Removes the update listener from the current thread so it no longer redraws this row.
     */
    @Override
    public final void cancel() {
        if (message != null) {
            message.removeListener("threadupdated", updateListener);
        }
    }
}
