/*
 * Handles a row click in a session list by passing the clicked AccountSession to the result
 * handler and then dismissing the first dialog in the shared array.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

public final class RecordPickListener implements AdapterView.OnItemClickListener {
	
	private TypedListAdapter adapter;
	private ResultHandler listener;
	private AlertDialog[] dialogs;

	public RecordPickListener(final TypedListAdapter adapter, final ResultHandler listener, final AlertDialog[] dialogs) {
		this.adapter = adapter;
		this.listener = listener;
		this.dialogs = dialogs;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// single click will trigger handler and close dialog
		
		final AccountSession session = (AccountSession)adapter.getItem(position);
		// The dialog is read from the array at click time, so the array can be filled after this
		// listener is built.
		listener.accept(session);
		
		// close dialog upon selection
		
		dialogs[0].dismiss();
	}

}
