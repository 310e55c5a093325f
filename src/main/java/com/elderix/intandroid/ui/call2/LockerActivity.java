/*
 * Base activity for screens with a ScreenLocker overlay, which uses the proximity sensor to lock
 * or restore the screen during software proximity mode. Subclasses must call setContentView(int)
 * with a layout holding the lockerOverlay view, because onPause and the sensor callbacks use
 * screenLocker. onCreate fetches the sensor, onResume registers for readings and may take a
 * proximity lock through the XMPP service helper, and onPause undoes both. Without a sensor in
 * software mode, unlocking schedules an auto-lock instead. Subclasses hook in through
 * onLockStateChanged, onLockRequested and isProximityLockEnabled.
 */
package com.elderix.intandroid.ui.call2;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.base.activity.ElderixFragmentActivity;
import com.elderix.intandroid.widgets.ScreenLocker;

import unnamed.ResultHandler;
import unnamed.CallWakeLockManager;
import unnamed.RenderMode;
import unnamed.SelectionListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LockerActivity extends ElderixFragmentActivity implements SelectionListener, SensorEventListener {
	private static final Logger log = LoggerFactory.getLogger(LockerActivity.class);
	public ScreenLocker screenLocker;
	/**
	 * skipNextReading starts true and is set again on every registration, so the first reading
	 * after each onResume is ignored.
	 */
	private boolean listening, useEventBus, skipNextReading = true;
	private Sensor proximitySensor;
	private SensorManager sensorManager;

	public LockerActivity(boolean useEventBus) {
		this.useEventBus = useEventBus;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Null on devices without a proximity sensor; every use checks for that.
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		screenLocker = findScreenLocker();
		// This activity fills both roles, and its onSelected receives the locker's index
		// callbacks.
		screenLocker.attach(this, this);
		screenLocker.setLockListener(new ResultHandler<Boolean>() {
			@Override
			public final void accept(Boolean locked) {
				onLockStateChanged(locked);
			}
		});
	}

	/**
	 * Throws with a clear message at setContentView time instead of failing later on a null
	 * screenLocker.
	 */
	protected ScreenLocker findScreenLocker() {
		ScreenLocker lock = (ScreenLocker) findViewById(R.id.lockerOverlay);
		if (lock == null) {
			throw new NullPointerException(
					"LockerActivity expects ScreenLocker control " +
							"to be present in layout file with id lockerOverlay");
		}
		return lock;
	}

	protected void onLockStateChanged(boolean locked) {
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (useEventBus) {
			ElderixApplication.getXmppService().serviceHelper.acquireProximityLock(this);
		}

		// The listening flag stops a second registration when onResume runs again without an
		// onPause in between.
		if (proximitySensor != null
				&& CallWakeLockManager.getProximityMode() == RenderMode.SOFTWARE
				&& !listening) {
			skipNextReading = true;
			sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
			listening = true;
		}
	}

	@Override
	protected void onPause() {
		// Any pending locker timeout is cancelled before sensor updates stop.
		screenLocker.cancelTimeout();
		if (proximitySensor != null && listening) {
			listening = false;
			sensorManager.unregisterListener(this);
		}
		if (useEventBus) {
			ElderixApplication.getXmppService().serviceHelper.releaseProximityLock(this);
		}
		super.onPause();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Drops readings that are still delivered after unregistering.
		if (!listening) {
			return;
		}

		if (skipNextReading) {
			skipNextReading = false;
			return;
		}

		// A reading from 0 up to 5 that is also below the sensor's maximum range counts as near
		boolean state;
		float value = event.values[0];
		// Example: with a maximum range of 5, a reading of 3 counts as near and 5 does not; with a
		// maximum of 1, a reading of 0 is near and 1 is far.
		if (value >= 0 && value < 5 && value < event.sensor.getMaximumRange()) {
			state = true;
		} else {
			state = false;
		}

		// A subclass returning false from isProximityLockEnabled always restores the screen, even
		// while the sensor keeps reporting.
		if (isProximityLockEnabled() && state) {
			screenLocker.lockAndDimScreen();
		} else {
			screenLocker.hideAndRestore();
		}
	}

	@Override
	public final void onSelected(int selectedIndex) {
		// Index 0 unlocks and resets the locker, and index 1 runs the subclass hook and then
		// resets it; any other index is ignored.
		switch (selectedIndex) {
			case 0:
				screenLocker.unlock();
				screenLocker.reset();

				// Same condition as applySoftwareLock: auto-lock is scheduled only when there is
				// no sensor but software mode is on.
				if (proximitySensor == null && CallWakeLockManager.getProximityMode() == RenderMode.SOFTWARE) {
					screenLocker.scheduleAutoLock();
				}
				break;
			case 1:
				onLockRequested();
				screenLocker.reset();
				break;
		}
	}

	protected void onLockRequested() {
	}

	protected boolean isProximityLockEnabled() {
		return true;
	}

	protected final void applySoftwareLock() {
		if (proximitySensor == null && CallWakeLockManager.getProximityMode() == RenderMode.SOFTWARE) {
			screenLocker.scheduleAutoLock();
		}
	}
}
