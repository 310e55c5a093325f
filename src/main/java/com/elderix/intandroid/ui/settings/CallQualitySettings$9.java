package com.elderix.intandroid.ui.settings;

import unnamed.AudioQuality;
import unnamed.JitterBufferMode;
import unnamed.RenderMode;

/**
 * Maps each enum constant's ordinal to a fixed case number, so switches keep working if the enum
 * order changes.
 */
public final class CallQualitySettings$9 {
	static final int[] $SwitchMap$unnamed$JitterBufferMode = new int[JitterBufferMode.values().length];
	static final int[] $SwitchMap$unnamed$AudioQuality;
	public static final int[] $SwitchMap$unnamed$RenderMode;

	static {
		// Each lookup is guarded by its own try, so a constant missing at runtime leaves only its
		// slot at 0 and the other entries still fill.
		try {
			$SwitchMap$unnamed$JitterBufferMode[JitterBufferMode.NORMAL.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$unnamed$JitterBufferMode[JitterBufferMode.SHORT.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$unnamed$JitterBufferMode[JitterBufferMode.AGRESSIVE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		// Sized from the live enum so every ordinal has a slot; slots left at 0 match no case.
		$SwitchMap$unnamed$AudioQuality = new int[AudioQuality.values().length];
		try {
			$SwitchMap$unnamed$AudioQuality[AudioQuality.No.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$unnamed$AudioQuality[AudioQuality.Standard.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$unnamed$AudioQuality[AudioQuality.HighQuality.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		$SwitchMap$unnamed$RenderMode = new int[RenderMode.values().length];
		try {
			$SwitchMap$unnamed$RenderMode[RenderMode.NONE.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$unnamed$RenderMode[RenderMode.SOFTWARE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$unnamed$RenderMode[RenderMode.HARDWARE.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}
}
