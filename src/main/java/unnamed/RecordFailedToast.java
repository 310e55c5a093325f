/*
 * Failure handler given to CreditManager.sendSession. It tells the user how to retry recording a
 * purchase.
 */
package unnamed;

import android.widget.Toast;

import com.elderix.intandroid.ElderixApplication;

final class RecordFailedToast implements Runnable {

	@Override
	public final void run() {
		ElderixApplication
				.showToast(
						"Failed to record purchase, please restart the app and open the credits dialog to try again.",
						Toast.LENGTH_SHORT);
	}
}
