package unnamed;

import android.app.SharedElementCallback;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Parcelable;
import android.view.View;

import java.util.List;
import java.util.Map;

/**
 * Framework shared element callback that hands every call on to a support-v4 one.
 */
public final class SharedElementCallbackAdapter extends SharedElementCallback {

	private final android.support.v4.app.SharedElementCallback callback;

	public SharedElementCallbackAdapter(android.support.v4.app.SharedElementCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void onSharedElementStart(List<String> names, List<View> elements, List<View> snapshots) {
		callback.onSharedElementStart(names, elements, snapshots);
	}

	@Override
	public final void onSharedElementEnd(List<String> names, List<View> elements, List<View> snapshots) {
		callback.onSharedElementEnd(names, elements, snapshots);
	}

	@Override
	public final void onRejectSharedElements(List<View> rejected) {
		callback.onRejectSharedElements(rejected);
	}

	@Override
	public final void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
		callback.onMapSharedElements(names, sharedElements);
	}

	@Override
	public final Parcelable onCaptureSharedElementSnapshot(View sharedElement, Matrix viewToGlobalMatrix, RectF screenBounds) {
		return callback.onCaptureSharedElementSnapshot(sharedElement, viewToGlobalMatrix, screenBounds);
	}

	@Override
	public final View onCreateSnapshotView(Context context, Parcelable snapshot) {
		return callback.onCreateSnapshotView(context, snapshot);
	}
}
