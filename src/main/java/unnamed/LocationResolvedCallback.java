/*
 * Takes the resolver's result, which must be a Location, dismisses the progress dialog, and opens
 * that location with the original link in the holder's activity.
 */
package unnamed;

import android.app.ProgressDialog;
import android.location.Location;

final class LocationResolvedCallback implements ResultHandler {
    private LocationClickListener click;
    private ProgressDialog dialog;

    LocationResolvedCallback(LocationClickListener click, ProgressDialog dialog) {
        this.click = click;
        this.dialog = dialog;
    }

    @Override
    public final void accept(Object t) {
        Location loc = (Location) t;
        dialog.dismiss();
        ShortLinkResolver.openLocation(click.holder.activity, loc, click.link);
    }
}
