/*
 * Placeholder avatar bitmaps in two sizes, each decoded once from a drawable resource when the
 * enum is first used.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;

public enum AvatarSize {
    /**
     * NORMAL picks its drawable from the large-layout setting as read at class initialisation, so
     * later changes to that setting do not reach it.
     */
    NORMAL(AppSettings.isLargeLayout()? R.drawable.picture_unknown : R.drawable.no_avatar_receiver),
    LARGE(R.drawable.picture_unknown_large);

    public final Bitmap getBitmap2() {
        if(this == NORMAL) {
            return NORMAL.bitmap;
        } else if(this == LARGE) {
            return LARGE.bitmap;
        } else {
            return bitmap;
        }
    }

    AvatarSize(int id) {
        Drawable drawable = ElderixApplication.getAppContext().getResources().getDrawable(id);
        bitmap = ((BitmapDrawable) drawable).getBitmap();
    }

    public final Bitmap bitmap;
}
