/*
 * Builds the rows of the call-log list on the recent details screen. Items can be section-header
 * markers or conversations. Header markers are bound through the shared themer. Conversation rows
 * reuse a recycled view when one is given; otherwise a fresh one is inflated with its fonts. Each
 * row shows a label or call duration, a time-and-date line, and for calls a direction icon. Any
 * other item type yields a null view.
 */
package unnamed;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elderix.intandroid.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

final class CallLogAdapter extends TypedListAdapter
{
    public CallLogAdapter(final Context context, final List items)
    {
        super(context, items);
    }

    @Override
    protected final View getItemView(final Object item, final int position, View convertView,
            final ViewGroup parent)
    {
        final Context context = this.context;

        // The exact class is compared, so only SectionHeader instances take the header layout, not
        // subclasses.
        if (item.getClass() == SectionHeader.class)
        {
            convertView = ActivityThemer.bindHeaderItem(convertView, parent, inflater);
        }
        else if (item instanceof Conversation)
        {
            Conversation e = (Conversation)item;
            // Fonts are set only when the view is inflated; a recycled view keeps the typefaces it
            // was given then.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.recents_call_log_item, parent, false);
                ((TextView)convertView.findViewById(R.id.identifier)).setTypeface(AppFont.light
                        .getTypeface(context));
                ((TextView)convertView.findViewById(R.id.date)).setTypeface(AppFont.regular
                        .getTypeface(context));
            }
            
            final TextView tv1 = (TextView)convertView.findViewById(R.id.identifier);
            final TextView tv2 = (TextView)convertView.findViewById(R.id.date);
            final ImageView actionIcon = (ImageView) convertView.findViewById(R.id.action_icon);
            // Only a single call shows its duration; grouped entries, or any non-call, show the
            // conversation label instead.
            if (e.isCall() && e.getCount() == 1) {
                tv1.setText(Conversation.formatDuration(((CallRecord)e).getDuration()));
            }
            else {
                tv1.setText(e.getLabel());
            }

            // The line joins the formatted time and the formatted date with two spaces. Any
            // failure falls back to SimpleDateFormat's default pattern for the same timestamp.
            try {
                tv2.setText(DateUtils.formatDateTime(context, e.getTimestamp(), DateUtils.FORMAT_SHOW_TIME) + "  " + DateUtils.formatDateTime(context, e.getTimestamp(), DateUtils.FORMAT_SHOW_DATE));
            } catch (Exception ex) {
                // if something goes wrong
               java.text.DateFormat df = new SimpleDateFormat();
               tv2.setText(df.format(new Date(e.getTimestamp())));
            }
            // For a call the icon is made visible again first, because a recycled view may have
            // been hidden by an earlier row.
            if (e.isCall()) {
                actionIcon.setVisibility(View.VISIBLE);
                CallRecord call = (CallRecord)e;
                // isMissed is checked before direction and always picks the missed icon; calls
                // with no known direction leave an empty space.
                if (call.isMissed()) {
                    actionIcon.setImageResource(R.drawable.call_log_missed);
                } else if (call.getDirection() == CallDirection.Incoming) {
                    actionIcon.setImageResource(R.drawable.call_log_incoming);
                } else if (call.getDirection() == CallDirection.Outgoing) {
                    actionIcon.setImageResource(R.drawable.call_log_outgoing);
                } else {
                    actionIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                // Message rows keep the icon's space but show nothing, so their text lines up with
                // the call rows.
                actionIcon.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            // Unknown item types get no view; the base adapter decides how a null result is
            // handled.
            convertView = null;
        }
        return convertView;
    }
}
