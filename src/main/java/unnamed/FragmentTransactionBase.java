/*
 * Abstract, chainable set of fragment transaction operations. Each show, add, detach, replace,
 * remove or hide call returns a FragmentTransactionBase, and the two commit methods return an int.
 */
package unnamed;

import android.support.v4.app.Fragment;

public abstract class FragmentTransactionBase {
	public abstract FragmentTransactionBase showFragment(final Fragment fragment);
	public abstract FragmentTransactionBase addFragment(final Fragment fragment, final String tag);
	public abstract FragmentTransactionBase detachFragment(final Fragment fragment);
	public abstract FragmentTransactionBase replaceFragment(final int containerViewId, final Fragment fragment, final String tag);
	public abstract FragmentTransactionBase removeFragment(final Fragment fragment);
	public abstract FragmentTransactionBase hideFragment(final Fragment fragment);
	public abstract int commit();
	public abstract int commitAllowingStateLoss();
}
