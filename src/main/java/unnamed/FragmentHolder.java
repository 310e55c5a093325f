package unnamed;

import android.app.Fragment;

/**
 * Mutable holder for the fragment whose view a transition waits for.
 */
public final class FragmentHolder {
	public Fragment fragment;
}
