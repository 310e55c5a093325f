/*
 * Inherits the Honeycomb behavior unchanged and is chosen from ICS up to JB MR2.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class MotionSplitImplIcs extends MotionSplitImplHoneycomb {

}
