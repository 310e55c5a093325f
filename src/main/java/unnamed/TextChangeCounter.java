/*
 * Text watcher that counts how many times afterTextChanged fires, so getChangeCount shows whether
 * and how often the watched text was edited.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

public final class TextChangeCounter implements TextWatcher {
	private int changeCount;

	public TextChangeCounter() {
		changeCount = 0;
	}

	/**
	 * The byte argument is ignored; this behaves the same as the no-argument constructor.
	 */
	public TextChangeCounter(byte unused) {
		this();
	}

	@Override
	public final void afterTextChanged(Editable editable) {
		++changeCount;
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public final int getChangeCount() {
		return changeCount;
	}
}
