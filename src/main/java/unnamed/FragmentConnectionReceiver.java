/*
 * Broadcast receiver that ignores the intent it receives and calls onOnline on its fragment for
 * every broadcast delivered to it.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class FragmentConnectionReceiver extends BroadcastReceiver {
	private BaseTabFragment fragment;

	FragmentConnectionReceiver(BaseTabFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		fragment.onOnline();
	}
}
