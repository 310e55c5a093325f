package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.settings.CallQualitySettings;

import java.util.List;

/**
 * Adapter for the call settings list: Integer items are checkbox rows toggled through
 * CallQualitySettings.toggleSetting, Short items are label-and-value rows whose dialogs the
 * activity opens, Long items are gain sliders from -20 to +20 dB.
 */
public final class SettingsAdapter extends TypedListAdapter {

	private final CallQualitySettings settings;

	public SettingsAdapter(CallQualitySettings settings, List<Object> items) {
		super(settings, items);
		this.settings = settings;
	}

	@Override
	protected final View getItemView(Object item, int position, View convertView, ViewGroup parent) {
		View row = convertView;
		final AppSettings prefs = AppSettings.instance;
		final Class<?> classOfItem = item.getClass();
		if (classOfItem == Integer.class) {
			if (row == null) {
				row = inflater.inflate(R.layout.status_list_item, parent, false);
				((TextView) row.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
				row.findViewById(R.id.checkbox).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CallQualitySettings.toggleSetting(settings, (CompoundButton) v);
					}
				});
			}
			final TextView label = (TextView) row.findViewById(R.id.label);
			final CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkbox);
			// The checkbox tag carries the row id that toggleSetting switches on.
			checkBox.setTag(item);
			switch ((Integer) item) {
				case 10:
					label.setText(R.string.compress_photos);
					checkBox.setChecked(prefs.isCompressPhotos());
					break;
				case 20:
					label.setText(R.string.hardware_aec);
					checkBox.setChecked(prefs.isHardwareAecActive());
					break;
				case 30:
					label.setText(R.string.software_aec);
					checkBox.setChecked(prefs.isSoftAecActive());
					break;
				case 40:
					label.setText(R.string.wifi_high_performance);
					checkBox.setChecked(prefs.isWifiBest());
					break;
				case 60:
					label.setText(R.string.silence_on_call);
					checkBox.setChecked(prefs.isSilenceOnCall());
					break;
				case 70:
					label.setText(R.string.accept_call_accessible);
					checkBox.setChecked(prefs.isAcceptCallAccessible());
					break;
				case 80:
					label.setText(R.string.solo_call);
					checkBox.setChecked(prefs.isSoloCallEnabled());
					break;
				case 90:
					label.setText(R.string.native_audio);
					checkBox.setChecked(prefs.isNativeAudioActive());
					break;
				case 95:
					label.setText(R.string.force_contact_details);
					checkBox.setChecked(prefs.isForceNewTpcht());
					break;
			}
		} else if (classOfItem == Short.class) {
			if (row == null) {
				row = inflater.inflate(R.layout.list_value_item, parent, false);
				((TextView) row.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
				((TextView) row.findViewById(R.id.value)).setTypeface(AppFont.light.getTypeface(parent.getContext()));
			}
			final TextView label = (TextView) row.findViewById(R.id.label);
			final TextView value = (TextView) row.findViewById(R.id.value);
			switch ((Short) item) {
				case -1:
					label.setText(R.string.wifi_spinner_label);
					value.setText(CallQualitySettings.getWifiCompressionLabel(settings));
					break;
				case -2:
					label.setText(R.string.cell_spinner_label);
					value.setText(CallQualitySettings.getCellCompressionLabel(settings));
					break;
				case -3:
					label.setText(R.string.jitter_wifi_label);
					value.setText(CallQualitySettings.getJitterBufferLabel(settings, prefs.getJitterMode()));
					break;
				case -4:
					label.setText(R.string.jitter_3g_label);
					value.setText(CallQualitySettings.getJitterBufferLabel(settings, prefs.getJitterModeMobile()));
					break;
				case -5:
					// Zero or less is the default delay, as in the activity's editor.
					label.setText(R.string.aec_delay);
					if (prefs.getAecDelay() > 0) {
						value.setText(prefs.getAecDelay() + " ms");
					} else {
						value.setText(R.string.aec_delay_default);
					}
					break;
				case -6:
					label.setText(R.string.playback_stream_label);
					value.setText(prefs.getCallStreamName());
					break;
				case -7:
					label.setText(R.string.start_call_with);
					switch (prefs.getStartCallWith()) {
						case 1:
							value.setText(R.string.start_call_with_speaker);
							break;
						case 2:
							value.setText(R.string.start_call_with_bt);
							break;
						default:
							value.setText(R.string.start_call_with_normal);
							break;
					}
					break;
				case -8:
					label.setText(R.string.listen_in_delay);
					value.setText(prefs.getListenInDelay() * 20 + " ms");
					break;
				case -9:
					label.setText(R.string.enable_proximity_sensor);
					switch (prefs.getCallPrivacyMode()) {
						case HARDWARE:
							value.setText(R.string.proximity_sensor_hardware);
							break;
						case SOFTWARE:
							value.setText(R.string.proximity_sensor_software);
							break;
						default:
							value.setText(R.string.proximity_sensor_none);
							break;
					}
					break;
			}
		} else if (classOfItem == Long.class) {
			if (row == null) {
				row = inflater.inflate(R.layout.seekbar_item, parent, false);
				((TextView) row.findViewById(R.id.label)).setTypeface(AppFont.regular.getTypeface(parent.getContext()));
				final TextView value = (TextView) row.findViewById(R.id.value);
				final SeekBar seekBar = (SeekBar) row.findViewById(R.id.seekbar);
				seekBar.setMax(40);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						CallQualitySettings.showGainLabel(seekBar, value);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// The gain is stored once the finger lifts, not on every step.
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						CallQualitySettings.applyGainFromSeekBar(seekBar);
					}
				});
			}
			final SeekBar seekBar = (SeekBar) row.findViewById(R.id.seekbar);
			// The tag is set before the progress, which the change listener reads it for.
			seekBar.setTag(item);
			final float gain;
			if ((Long) item == 10010L) {
				((TextView) row.findViewById(R.id.label)).setText(R.string.mic_gain);
				gain = prefs.getMicGain();
			} else {
				((TextView) row.findViewById(R.id.label)).setText(R.string.speaker_gain);
				gain = prefs.getSpeakerGain();
			}
			seekBar.setProgress(Math.round(gain + 20));
			CallQualitySettings.showGainLabel(seekBar, (TextView) row.findViewById(R.id.value));
		}
		return row;
	}
}
