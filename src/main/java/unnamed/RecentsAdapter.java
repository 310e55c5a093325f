/*
 * List adapter for the recents screen, with call rows and message rows. The first position takes a
 * header variant of its kind. View types are numbered so the platform recycles only matching
 * layouts. Each new row gets a view holder that is stored as its tag and registered with the
 * adapter; recycled rows are reset and then rebound. Registration with the message dispatcher lets
 * the adapter refresh once all rosters have loaded, and dispose cancels that registration.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.contactlist.AvatarImage;

public class RecentsAdapter extends ProgressListAdapter<Conversation>
{
    // types 0 and 1 are the plain call and text rows
    private static int viewTypeCount = 2;

    /**
     * The counter yields CALL_HEADER_TYPE = 2 and TEXT_HEADER_TYPE = 3, leaving the count at 4.
     */
    private static final int CALL_HEADER_TYPE = viewTypeCount++;
    private static final int TEXT_HEADER_TYPE = viewTypeCount++;
    private LayoutInflater inflater;
    /**
     * Copied into each holder at creation, so only rows inflated after setListener get a new
     * listener.
     */
    private ThreadClickListener listener = null;

    private final EventListener2 rosterListener = new RosterChangeListener(this);

    protected RecentsAdapter(final Context context, final FilteredArrayCollection<Conversation> data, final ComparatorSearch<Conversation> comparator, final Filter<Conversation> filter, final String[] groupNames)
    {
        super(context, data, comparator, filter, groupNames, true);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The listener is kept in a field so dispose can unregister the same instance.
        MessageDispatcher.instance.register(rosterListener, "allrostersloaded.megaroster", null);
    }

    public final void setListener(ThreadClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(final int position)
    {
        final Conversation contact = this.getItemAt(position);
        // A null item counts as a call. Example: a call at position 0 gives 2, a call at 5 gives
        // 0, a message at 0 gives 3 and at 5 gives 1.
        return contact == null || contact.isCall() ? position == 0 ? CALL_HEADER_TYPE : 0 : position == 0 ? TEXT_HEADER_TYPE : 1;
    }

    @Override
    public int getViewTypeCount()
    {
        // Returns 4 once both header types have been allocated.
        return viewTypeCount;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        View layout;
        final RecentItemViewHolder holder;

        final Conversation contact = this.getItemAt(position);

        Context context;

        if (convertView == null)
        {
            context = this.context;
            if (contact == null || contact.isCall()) {
                // The layout choice mirrors getItemViewType, so a recycled convertView always has
                // the layout its type needs.
                layout = inflater.inflate(position == 0 ? R.layout.recents_list_item_call_header : R.layout.recents_list_item_call, parent, false);
            }
            else {
                layout = inflater.inflate(position == 0 ? R.layout.recents_list_item_text_header : R.layout.recents_list_item_text, parent, false);
            }
            holder = new RecentItemViewHolder();
            holder.nameView = (TextView)layout.findViewById(R.id.line1);
            holder.subtitleView = (TextView)layout.findViewById(R.id.description);
            holder.dateView = (TextView) layout.findViewById(R.id.description2);
            holder.avatar = (AvatarImage)layout.findViewById(R.id.avatar);
            holder.badgeView = (ImageView)layout.findViewById(R.id.disclosure_indicator);
            holder.container = layout.findViewById(R.id.disclosure);
            holder.statusIcon = (ImageView)layout.findViewById(R.id.ever_seen_phone);
            holder.listener = listener;
            final TextView sectionHeader = (TextView) layout.findViewById(R.id.section_name);
            // Only layouts holding a section_name view, the header variants, get a section title.
            if (sectionHeader != null) {
                if (contact == null || contact.isCall()) {
                    sectionHeader.setText("Recent calls");
                } else {
                    sectionHeader.setText("Recent messages");
                }
            }
            
            holder.nameView.setTypeface(AppFont.regular.getTypeface(context));
            // Rows with a second date line set a light face on it; both branches set the subtitle
            // to regular.
            if (holder.dateView != null) {
                holder.subtitleView.setTypeface(AppFont.regular.getTypeface(context));
                holder.dateView.setTypeface(AppFont.light.getTypeface(context));
            } else {
                holder.subtitleView.setTypeface(AppFont.regular.getTypeface(context));
            }

            layout.setTag(holder);
            // Each holder is registered once, when its view is created; recycled rows reuse the
            // registered holder.
            this.addListener(holder);
        }
        else
        {
            layout = convertView;
            holder = (RecentItemViewHolder)layout.getTag();
            // State left from the previous item is reset before binding the new one.
            holder.recycle();
        }

        holder.bind(contact);

        return layout;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public final void dispose() {
        MessageDispatcher.instance.unregisterAll(rosterListener);
        super.dispose();
    }
}
