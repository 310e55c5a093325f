/*
 * Inherits the Honeycomb behavior unchanged and is chosen from Lollipop on.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class MotionSplitImplLollipop extends MotionSplitImplJellyBean {

}
