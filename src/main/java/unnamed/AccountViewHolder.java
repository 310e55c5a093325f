/*
 * Caches one account row's text view so recycled rows skip the lookup.
 */
package unnamed;

import android.widget.TextView;

public final class AccountViewHolder {

    TextView accountText;

    private AccountViewHolder() {
        super();
    }

    AccountViewHolder(final byte b) {
        this();
    }

}
