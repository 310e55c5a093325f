/*
 * Static helpers that build the intent opening the purchase dialog, cache the application's
 * package name, and shorten a dotted domain name to its last two labels.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.iap3.IAPDialog;

/**
 * Simple helpers
 */
public final class AppUtils {

  /**
   * Filled lazily on the first getPackageName2 call and reused after that; the lazy fill has no
   * synchronization.
   */
  private static String packageName = null;

  public static Intent createIapIntent(final Context context, final StartMode mode) {
    final Intent enrollerIntent = new Intent(context, IAPDialog.class);
    if (mode != null) {
      // The mode is passed as its enum constant name under "startmode"; a null mode adds no extra.
      enrollerIntent.putExtra("startmode", mode.name());
    }
    return enrollerIntent;
  }

  public static String getPackageName2() {
    if (packageName == null) {
      packageName = ElderixApplication.getAppContext().getPackageName();
    }
    return packageName;
  }

  public static String getShortDomain(final String fqdn) {
    if (fqdn == null) {
      return null;
    }

    // This prefix check runs before the split, so names with this prefix map to "ini" instead of
    // their last two labels.
    if (StringUtils.startsWith(fqdn, "com.elderix.initial")) { // $NON-NLS-1$
      return "ini"; // $NON-NLS-1$
    }

    // For example, "a.b.example.com" splits into four labels and yields "example.com". A name with
    // no dot, or one that splits into fewer than two labels such as "a.", is returned unchanged.
    if (fqdn.indexOf(".") >= 0) { // $NON-NLS-1$
      final String[] groups = fqdn.split("\\."); // $NON-NLS-1$
      if (groups.length >= 2) {
        final int n = groups.length;
        return groups[n - 2] + "." + groups[n - 1]; // $NON-NLS-1$
      }
    }

    return fqdn;
  }
}
