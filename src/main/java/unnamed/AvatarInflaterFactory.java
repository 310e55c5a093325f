/*
 * Makes layouts inflated through ChatAdapter's inflater turn any element that carries an
 * avatartype attribute into an AvatarImage in that display mode, whatever its tag. Returning null
 * leaves every other element to the inflater's default handling.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.elderix.intandroid.ui.contactlist.AvatarImage;

public final class AvatarInflaterFactory implements LayoutInflater.Factory {
    @Override
    public final View onCreateView(String name, Context context, AttributeSet arg2) {
        String avt = arg2.getAttributeValue("http://schemas.android.com/apk/res/com.elderix.intandroid", "avatartype");
        View v = null;
        if (avt != null) {
            v = new AvatarImage(context, arg2);
            ((AvatarImage) v).setDisplayMode(avt);
        }
        return v;
    }
}
