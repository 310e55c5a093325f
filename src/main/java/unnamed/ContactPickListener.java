package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

/**
 * Listener that passes the picked contact point to a handler.
 *
 */
public final class ContactPickListener implements AdapterView.OnItemClickListener {

	private TypedListAdapter adapter;
	private ResultHandler listener;
	/**
	 * Only the first element is used; it may be filled in after construction, once the dialog
	 * exists.
	 */
	private AlertDialog[] dialogs;
	
	/**
	 * Creates a new instance of this listener..
	 */
	public ContactPickListener(final TypedListAdapter adapter, final ResultHandler listener, final AlertDialog[] dialogs) {
		this.adapter = adapter;
		this.listener = listener;
		this.dialogs = dialogs;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// single click will trigger handler and close dialog
		
		final ContactPoint contactPoint = (ContactPoint)adapter.getItem(position);
		// The handler runs before the dialog closes, so it sees the pick while the dialog is still
		// showing.
		listener.accept(contactPoint);
		
		// close dialog upon selection
		
		dialogs[0].dismiss();
	}

}
