/*
 * On a dialog click, passes the edited text to the callback only when it differs from the original
 * value, so an unchanged entry triggers nothing.
 */
package unnamed;

import android.content.DialogInterface;
import android.text.Editable;
import android.widget.EditText;

public final class TextConfirmListener implements DialogInterface.OnClickListener {
	private EditText input;
	private String original;
	private ResultHandler callback;
	
	public TextConfirmListener(EditText input, String original, ResultHandler callback) {
		this.input = input;
		this.original = original;
		this.callback = callback;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		Editable t = input.getText();
		// A null Editable gives a null name, which is compared with original like any other value.
		String name = t == null ? null : t.toString();
		if (!StringUtils.areEqual(name, original)) {
			callback.accept(name);
		}
	}
}
