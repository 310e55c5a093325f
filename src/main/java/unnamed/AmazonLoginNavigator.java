/*
 * Offers a shared instance holding an enabled flag and a number set, plus static helpers. Each
 * helper starts one login-screen activity from the given context and always returns true.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginChooseNumber;
import com.elderix.intandroid.amzlogin.loginscreens.AmazonLoginStart;
import com.elderix.intandroid.amzlogin.loginscreens.InactiveUnconfirmedScreen;

/**
 * Launches the screens of the Amazon Login flow.
 */
public final class AmazonLoginNavigator {
    
    public static final AmazonLoginNavigator INSTANCE = new AmazonLoginNavigator();

    public boolean enabled;

    /**
     * Shared numbers; duplicates collapse because StringSet is backed by a hash set.
     */
    public StringSet numberSet = new StringSet();

    public static boolean launchAmazonLogin(Context rootContext)
    {
        Intent intent = new Intent(rootContext, AmazonLoginStart.class);
        rootContext.startActivity(intent);
        return true;
    }

    public static boolean launchChooseNumber(Context rootContext)
    {
        Intent intent = new Intent(rootContext, AmazonLoginChooseNumber.class);
        rootContext.startActivity(intent);
        return true;
    }

    public static boolean launchUnconfirmed(Context rootContext)
    {
        final Intent intent = new Intent(rootContext, InactiveUnconfirmedScreen.class);
        // Adds the boolean extra "reg_flow" set to true; the other launchers pass no extras.
        intent.putExtra("reg_flow", true);
        rootContext.startActivity(intent);
        return true;
    }
}
