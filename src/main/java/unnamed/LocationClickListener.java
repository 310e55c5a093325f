/*
 * Handles a click on a short link in a message by showing a cancelable progress dialog and asking
 * the shared resolver to expand the link. LocationResolvedCallback then closes the dialog and
 * opens the resulting location.
 */
package unnamed;

import android.app.ProgressDialog;
import android.view.View;

final class LocationClickListener implements View.OnClickListener {
    final ChatItemHolder holder;
    private String text;
    final String link;

    LocationClickListener(ChatItemHolder holder, String text, String link) {
        this.holder = holder;
        this.text = text;
        this.link = link;
    }

    @Override
    public final void onClick(View v) {
        final ProgressDialog dialog = new ProgressDialog(holder.activity);
        dialog.setTitle("Expanding location");
        dialog.setCancelable(true);
        dialog.show();
        // Passes just the matched link to the resolver.
        ShortLinkResolver.INSTANCE.resolve(link, new LocationResolvedCallback(this, dialog));
    }
}
