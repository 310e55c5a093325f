/*
 * Builds the call-settings screen as one list. The rows are section headers, Short codes that open
 * choice dialogs, Integer codes that toggle stored flags, and Long codes for the two gain seek
 * bars. onCreate decides which rows appear from the simple-mode flag, device performance, account
 * types and accessibility state. onItemClick opens a single-choice dialog for each Short row. Each
 * small listener class writes the chosen value into the shared AppSettings singleton and then
 * refreshes the list. The AEC delay row instead goes through a text-entry activity and comes back
 * through onActivityResult with request code 1000.
 */
package com.elderix.intandroid.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elderix.intandroid.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import unnamed.AccountManager2;
import unnamed.AccountType;
import unnamed.AppFlags;
import unnamed.AppSettings;
import unnamed.AppUtils;
import unnamed.AudioQuality;
import unnamed.CallContext;
import unnamed.DialogBuilders;
import unnamed.JitterBufferMode;
import unnamed.ListItem;
import unnamed.RenderMode;
import unnamed.PremiumState;
import unnamed.SettingsAdapter;
import unnamed.StartMode;
import unnamed.StringUtils;

/**
 * Rows are told apart by their boxed type. Short rows are handled here, and Integer and Long rows
 * go through the static helpers, which read the view tag. Keep those types distinct when adding a
 * row, because onItemClick compares getClass() against Short.class exactly.
 */
public class CallQualitySettings extends SettingsBase implements AdapterView.OnItemClickListener {

	/**
	 * Rebuilt from scratch in each onCreate. The SettingsAdapter is built over this list, so its
	 * order is the on-screen order.
	 */
	private final List<Object> items = new ArrayList();
	/**
	 * Captured when the activity is constructed. The listeners and helpers fetch
	 * AppSettings.instance themselves, so both paths reach the same singleton.
	 */
	private AppSettings prefs = AppSettings.instance;
	/**
	 * Indexes here line up with the rows of the playback stream dialog; PlaybackStreamClickListener
	 * reads this array by the chosen row, so order and length must stay in step with that dialog.
	 */
	static final int[] playbackStreamValues = {0, 3, 1};
	/**
	 * Assigned only in onCreate. toggleSetting and HardwareConfirmClickListener call
	 * notifyDataSetChanged on it, so they must not run before onCreate.
	 */
	SettingsAdapter adapter;

	/**
	 * Maps the Wi-Fi compression setting to the R.array.compress entry at the same position as the
	 * dialog rows, so No becomes index 0 and HighQuality becomes index 2. It returns null for any
	 * other enum value, and it needs the array to have at least three entries.
	 */
	public static String getWifiCompressionLabel(CallQualitySettings set) {
		String compress = null;
		String[] val = set.getResources().getStringArray(R.array.compress);
		switch (set.prefs.getCompressionWifi()) {
			case No:
				compress = val[0];
				break;
			case Standard:
				compress = val[1];
				break;
			case HighQuality:
				compress = val[2];
				break;
		}
		return compress;
	}

	/**
	 * Uses the same position mapping as jitterModeIndex, turning NORMAL, SHORT and AGRESSIVE into
	 * entries 0, 1 and 2 of R.array.jitter_buffer. Any other value gives null.
	 */
	public static String getJitterBufferLabel(CallQualitySettings set, JitterBufferMode jb) {
		String jbl = null;
		String[] values = set.getResources().getStringArray(R.array.jitter_buffer);
		switch (jb) {
			case NORMAL:
				jbl = values[0];
				break;
			case SHORT:
				jbl = values[1];
				break;
			case AGRESSIVE:
				jbl = values[2];
				break;
		}
		return jbl;
	}

	/**
	 * The checkbox tag must be a boxed Integer equal to one of the Integer row codes added in
	 * onCreate. Each case flips the stored value rather than reading the checkbox state, so the
	 * box and the setting stay consistent only if this runs exactly once per click.
	 */
	public static void toggleSetting(CallQualitySettings set, CompoundButton checkBox) {
		int id = (Integer) checkBox.getTag();
		AppSettings prefs = AppSettings.instance;
		final boolean val;
		switch (id) {
			case 20:
				val = !prefs.isHardwareAecActive();
				prefs.setHardwareAec(val);
				break;
			case 30:
				val = !prefs.isSoftAecActive();
				prefs.setSoftwareAec(val);
				break;
			case 40:
				val = !prefs.isWifiBest();
				prefs.setWifiBest(val);
				break;
			case 60:
				val = !prefs.isSilenceOnCall();
				prefs.setSilenceOnCall(val);
				break;
			case 70:
				val = !prefs.isAcceptCallAccessible();
				prefs.setAcceptCallAccessible(val);
				break;
			case 80:
				val = !prefs.isSoloCallEnabled();
				prefs.setSoloCall(val);
				break;
			case 90:
				val = !prefs.isNativeAudioActive();
				prefs.setNativeAudio(val);
				break;
			// Photo compression needs premium. Without it, this case opens the purchase screen,
			// forces the box back to unchecked and returns before anything is saved or the list is
			// refreshed.
			case 10:
				val = !prefs.isCompressPhotos();
				PremiumState premium = PremiumState.instance;
				if (!premium.isPremiumActive()) {
					Intent upgrade = AppUtils.createIapIntent(set, StartMode.Fnct);
					set.startActivity(upgrade);
					checkBox.setChecked(false);
					return;
				}
				prefs.setCompressPhotos(val);
				break;
			case 95:
				val = !prefs.isForceNewTpcht();
				prefs.setForceNewTpcht(val);
		}
		// An id that matches no case saves nothing but still refreshes the list.
		set.adapter.notifyDataSetChanged();
	}

	/**
	 * Same as getWifiCompressionLabel, but reads the cellular compression setting.
	 */
	public static String getCellCompressionLabel(CallQualitySettings set) {
		String compress = null;
		String[] val = set.getResources().getStringArray(R.array.compress);
		switch (set.prefs.getCompression3g()) {
			case No:
				compress = val[0];
				break;
			case Standard:
				compress = val[1];
				break;
			case HighQuality:
				compress = val[2];
				break;
		}
		return compress;
	}

	/**
	 * Fills items in display order and then attaches the adapter. In simple mode only the on-call
	 * rows, the misc row and the gain rows remain.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.call_settings);
		// Local alias of the field. clear() makes a second onCreate on the same instance start
		// empty instead of appending duplicate rows.
		final List<Object> items = this.items;
		items.clear();
		if (!AppFlags.simpleMode) {
			items.add(new ListItem(this.getString(R.string.compression)));
			// The two compression rows need both normal performance and a Google account.
			// onItemClick checks performance again before it shows either dialog.
			if (AppSettings.isNormalPerformance()) {
				if (AccountManager2.INSTANCE.hasAccountType(AccountType.Google)) {
					items.add((short) -1);
					items.add((short) -2);
				}
			}
			items.add((short) -3);
			items.add((short) -4);
			if (AppSettings.isNormalPerformance()) {
				// Integer 10 is the premium-gated photo compression toggle handled in
				// toggleSetting.
				items.add(10);
			}
			if (AppSettings.isNativeAudioSupported()) {
				items.add(90);
			}
			if (!prefs.isHardwareAecSupported()) {
				AppSettings.isAlwaysAvailable();
			}
			items.add(new ListItem(this.getString(R.string.echo_cancellation_string)));
			if (AppSettings.isProductionBuild()) {
				items.add(20);
			}
			AppSettings.isAlwaysAvailable();
			items.add(30);
			items.add((short) -5);
		}
		// This header is added in every mode. The rows under it depend on accessibility state and
		// account type.
		items.add(new ListItem(this.getString(R.string.while_on_call)));

		final AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
		// The accept-call toggle (70) is offered only while accessibility services are off.
		if (!am.isEnabled()) {
			items.add(70);
		}

		items.add((short) -7);
		// The listen-in delay row (-8) is hidden for accounts that report isNewTktnAccount.
		if (!AppSettings.instance.isNewTktnAccount()) items.add((short) -8);

		if (!AppFlags.simpleMode) {
			items.add((short) -6);
			items.add((short) -9);

			items.add(80);
			AppSettings.isFeatureOn();
			items.add(40);

			items.add(60);
		}

		items.add(new ListItem(this.getString(R.string.misc_call_settings)));
		// The Integer 95 toggle flips isForceNewTpcht in toggleSetting.
		items.add(95);

		items.add(new ListItem(this.getString(R.string.gain_adjustment_header)));
		// Long 10010 and 10020 are the mic and speaker gain rows. applyGainFromSeekBar and
		// showGainLabel read these ids through Number, so a Long tag works there.
		items.add(10010L);
		items.add(10020L);

		// The click listener is attached after the adapter, so no click can arrive while the list
		// is only partly built.
		adapter = new SettingsAdapter(this, items);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(this);
	}

	/**
	 * Only Short rows act here. Headers and Integer or Long rows fall through and do nothing. Each
	 * dialog marks the current value by computing its row index first, and -1 leaves no row
	 * checked.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int item;
		int index;
		final Object itemObj = getListAdapter().getItem(position);
		// getItem is assumed non-null here. A null entry in items would throw on getClass().
		if (itemObj.getClass() == Short.class) {
			item = (Short) itemObj;
			switch (item) {
				case -1:
					// Rechecked because the row could exist only if this was true when onCreate
					// ran.
					if (AppSettings.isNormalPerformance()) {
						final AppSettings prefs = AppSettings.instance;
						index = -1;
						switch (this.prefs.getCompressionWifi()) {
							case No:
								index = 0;
								break;
							case Standard:
								index = 1;
								break;
							case HighQuality:
								index = 2;
								break;
						}
						final AlertDialog.Builder bld = DialogBuilders.createDialogBuilder(this);
						bld.setTitle(R.string.wifi_spinner_label);
						// Uses the same row order as getWifiCompressionLabel. The listener gets
						// the singleton prefs and not the field.
						bld.setSingleChoiceItems(R.array.compress, index, new WifiCompressionClickListener(this, prefs));

						final AlertDialog dlg = bld.create();
						dlg.show();
					}
					break;
				case -2:
					if (AppSettings.isNormalPerformance()) {
						final AppSettings prefs = AppSettings.instance;
						index = -1;
						switch (this.prefs.getCompression3g()) {
							case No:
								index = 0;
								break;
							case Standard:
								index = 1;
								break;
							case HighQuality:
								index = 2;
								break;
						}
						final AlertDialog.Builder bld = DialogBuilders.createDialogBuilder(this);
						bld.setTitle(R.string.cell_spinner_label);
						bld.setSingleChoiceItems(R.array.compress, index, new CellCompressionClickListener(this, prefs));

						final AlertDialog dlg = bld.create();
						dlg.show();
					}
					break;
				case -3:
					AppSettings prefs = AppSettings.instance;
					// Wi-Fi and cellular jitter share jitterModeIndex and R.array.jitter_buffer,
					// so their rows line up with both jitter listeners.
					index = jitterModeIndex(prefs.getJitterMode());

					final AlertDialog.Builder bld = DialogBuilders.createDialogBuilder(this);
					bld.setTitle(R.string.jitter_wifi_label);
					bld.setSingleChoiceItems(R.array.jitter_buffer, index, new WifiJitterBufferClickListener(this, prefs));

					final AlertDialog dlg = bld.create();
					dlg.show();
					break;
				case -4:
					prefs = AppSettings.instance;
					index = jitterModeIndex(prefs.getJitterModeMobile());

					final AlertDialog.Builder bld1 = DialogBuilders.createDialogBuilder(this);
					bld1.setTitle(R.string.jitter_3g_label);
					bld1.setSingleChoiceItems(R.array.jitter_buffer, index, new CellJitterBufferClickListener(this, prefs));

					final AlertDialog dlg1 = bld1.create();
					dlg1.show();
					break;
				case -6:
				case -7:
				case -8:
				case -9:
					prefs = AppSettings.instance;
					switch (item) {

						case -7:
							final AlertDialog.Builder bld2 = DialogBuilders.createDialogBuilder(this);
							bld2.setTitle(R.string.start_call_with);

							// The stored value is used directly as the checked row. It only marks
							// a row when it is 0, 1 or 2, matching the three labels below, and
							// StartCallWithClickListener stores the row index back.
							final int current = prefs.getStartCallWith();
							bld2.setSingleChoiceItems(new CharSequence[]{
								getString(R.string.start_call_with_normal),
								getString(R.string.start_call_with_speaker),
								getString(R.string.start_call_with_bt)}, current, new StartCallWithClickListener(this));

							final AlertDialog dlg2 = bld2.create();
							dlg2.show();
							break;
						case -6:
							// Labels come from AppSettings.streamName for each value in
							// playbackStreamValues. The checked row is the one whose value equals
							// the effective stream; for example, stream 3 checks row 1.
							final int callStream = prefs.getEffectiveCallStream();
							final AlertDialog.Builder bldStream = DialogBuilders.createDialogBuilder(this);
							bldStream.setTitle(R.string.playback_stream_label);
							final CharSequence[] items = new CharSequence[playbackStreamValues.length];
							final int[] values = this.playbackStreamValues;
							// Stays -1 when the effective stream is not in playbackStreamValues,
							// so the dialog opens with no row checked.
							int currentIdx = -1;
							for (int i = 0; i < values.length; ++i) {
								final int selected = values[i];
								items[i] = AppSettings.streamName(selected);
								if (callStream == selected) {
									currentIdx = i;
								}
							}

							bldStream.setSingleChoiceItems(items, currentIdx, new PlaybackStreamClickListener(this));

							final AlertDialog dlgStream = bldStream.create();
							dlgStream.show();
							break;
						case -8:
							// Stored delay values. Each label is the value times 20 ms, and the
							// same array is passed to the listener so that row i saves
							// valuesIn[i].
							final int[] valuesIn = {0, 12, 25};
							final int current1 = prefs.getListenInDelay();
							int idx = -1;
							final CharSequence[] itemsIn = new CharSequence[valuesIn.length];
							for (int i = 0; i < valuesIn.length; ++i) {
								int value = valuesIn[i];
								if (value == current1) {
									idx = i;
								}
								// Worked example: 12 gives "240 ms", 25 gives "500 ms" and 0 gives
								// "0 ms".
								itemsIn[i] = value * 20 + " ms";
							}

							final AlertDialog.Builder bldIn = DialogBuilders.createDialogBuilder(this);
							bldIn.setTitle(R.string.listen_in_delay);
							bldIn.setSingleChoiceItems(itemsIn, idx, new ListenInDelayClickListener(this, valuesIn));

							final AlertDialog dlgIn = bldIn.create();
							dlgIn.show();
							break;
						case -9:
							final RenderMode currentPrivacy = prefs.getCallPrivacyMode();
							final AlertDialog.Builder bldPrivacy = DialogBuilders.createDialogBuilder(this);
							bldPrivacy.setTitle(R.string.enable_proximity_sensor);
							final CharSequence[] privacyItems = {
								getString(R.string.proximity_sensor_hardware),
								getString(R.string.proximity_sensor_software),
								getString(R.string.proximity_sensor_none),};
							// Row order is hardware, software, none, which matches the mapping in
							// ProximityModeClickListener. Any other RenderMode leaves no row
							// checked.
							final int privacyInt;
							switch (currentPrivacy) {
								case NONE:
									privacyInt = 2;
									break;
								case SOFTWARE:
									privacyInt = 1;
									break;
								case HARDWARE:
									privacyInt = 0;
									break;
								default:
									privacyInt = -1;
									break;
							}
							bldPrivacy.setSingleChoiceItems(privacyItems, privacyInt, new ProximityModeClickListener(this, prefs));

							final AlertDialog dlgPrivacy = bldPrivacy.create();
							dlgPrivacy.show();
							break;
					}
					break;
				// The AEC delay is edited as text in EditTextActivity, and the result returns
				// through onActivityResult under request code 1000.
				case -5: {
					final int current1 = AppSettings.instance.getAecDelay();
					final Intent intent = new Intent(this, EditTextActivity.class);
					// A stored delay of zero or below is shown as an empty field, which
					// onActivityResult turns back into -1.
					if (current1 > 0) {
						intent.putExtra("initial", String.valueOf(current1));
					} else
					{
						intent.putExtra("initial", "");
					}
					intent.putExtra("label", "VERY Advanced setting:\n" +
							"The roundtrip delay between audio playback and microphone input");
					intent.putExtra("subtitle",
							"Some devices due to hardware specifics may produce the echo (the OTHER side on the call hears echo, not you).\n" +
							"To eliminate this echo you may try to adjust this parameter.\nYour hardware reports " +
							CallContext.getPriority() + "ms size of hardware buffers. The echo delay usually within 100ms from this value and needs to be found with 5ms precission.\nKeep this field blank to use default value.");
					// The field accepts decimal input with at most 3 characters. An entry such as
					// "2.5" fails parseInt on return and is saved as -1.
					intent.putExtra("input_type", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					intent.putExtra("max_length", 3);
					intent.putExtra("multiline", false);
					// The 1000 here must match the case in onActivityResult.
					startActivityForResult(intent, 1000);
				}
				break;
			}
		}
	}

	/**
	 * Only request 1000 is handled here. Any other request code goes to the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1000:
				// Cancel saves nothing. Any other result code is assumed to carry a data intent.
				if (resultCode != RESULT_CANCELED) {
					String value = data.getStringExtra("result");
					int v;
					// Blank input and unparseable input both store -1. Worked example: "" gives
					// -1, "abc" gives -1 and "120" gives 120.
					if (StringUtils.isEmpty(value)) {
						v = -1;
					} else
					{
						try {
							v = Integer.parseInt(value);
						} catch (NumberFormatException e) {
							v = -1;
						}
					}
					// The list is refreshed so the row can show the new delay.
					AppSettings.instance.setAecDelay(v);
					((SettingsAdapter) getListAdapter()).notifyDataSetChanged();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * The tag must be a Number equal to 10010 (mic) or 10020 (speaker). Any other id changes
	 * nothing.
	 */
	public static void applyGainFromSeekBar(SeekBar sender) {
		final int id = ((Number) sender.getTag()).intValue();
		// Progress is shifted by -20 dB. Worked example: progress 0 gives -20.0 and progress 25
		// gives +5.0.
		final float gain = sender.getProgress() * 1.f + -20.f;

		switch (id) {
			case 10010:
				AppSettings.instance.setMicGain(gain);
				break;
			case 10020:
				AppSettings.instance.setSpeakerGain(gain);
				break;
		}
	}

	/**
	 * Uses the same progress-to-dB rule as applyGainFromSeekBar, so the label matches the value
	 * that would be saved.
	 */
	public static void showGainLabel(SeekBar sender, TextView label) {
		final int id = ((Number) sender.getTag()).intValue();
		final int progress = sender.getProgress();

		switch (id) {
			case 10010:
			case 10020:
				final float gain = progress * 1.f + -20.f;
				// The pattern always shows a sign and one decimal. Worked example: progress 20
				// gives "+0.0 dB" and progress 5 gives "-15.0 dB".
				label.setText((new DecimalFormat("+0.0;-0.0")).format(gain) + " dB");
				break;
		}
	}

	/**
	 * Converts a mode to its dialog row: NORMAL 0, SHORT 1, AGRESSIVE 2. Any other value gives -1,
	 * so the dialog shows no checked row.
	 */
	private static int jitterModeIndex(JitterBufferMode mode) {
		int index = -1;
		switch (mode) {
			case NORMAL:
				index = 0;
				break;
			case SHORT:
				index = 1;
				break;
			case AGRESSIVE:
				index = 2;
				break;
		}

		return index;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Saves the chosen Wi-Fi compression. Rows 0 and 1 are saved directly, and row 2 (HighQuality)
	 * is saved only when premium is active.
	 */
	static final class WifiCompressionClickListener implements DialogInterface.OnClickListener {
	    private CallQualitySettings settings;
	    private AppSettings prefs;

	    WifiCompressionClickListener(CallQualitySettings set, AppSettings prefs) {
	        this.settings = set;
	        this.prefs = prefs;
	    }

	    @Override
	    public final void onClick(DialogInterface di, int which) {
	        switch (which) {
	            case 0:
	                this.prefs.setCompressionWifi(AudioQuality.No);
	                break;
	            case 1:
	                this.prefs.setCompressionWifi(AudioQuality.Standard);
	                break;
	            case 2:
	                PremiumState premium = PremiumState.instance;
	                // Without premium, the dialog closes and the purchase screen opens. The stored
	                // value and the list stay unchanged.
	                if (!premium.isPremiumActive()) {
	                    Intent upg = AppUtils.createIapIntent(this.settings, StartMode.Fnct);
	                    this.settings.startActivity(upg);
	                    di.dismiss();
	                    return;
	                }
	                this.prefs.setCompressionWifi(AudioQuality.HighQuality);
	                break;
	        }
	        // A row index outside 0 to 2 saves nothing but still closes the dialog and redraws the
	        // list.
	        di.dismiss();
	        this.settings.getListView().invalidateViews();
	    }
	}

	/**
	 * Cellular compression picker; same rows and premium rule as WifiCompressionClickListener.
	 */
	static final class CellCompressionClickListener implements DialogInterface.OnClickListener {
	    private CallQualitySettings settings;
	    private AppSettings prefs;

	    CellCompressionClickListener(CallQualitySettings settings, AppSettings prefs) {
	        this.settings = settings;
	        this.prefs = prefs;
	    }

	    @Override
	    public final void onClick(DialogInterface di, int which) {
	        switch (which) {
	            case 0:
	                this.prefs.setCompression3g(AudioQuality.No);
	                break;
	            case 1:
	                this.prefs.setCompression3g(AudioQuality.Standard);
	                break;
	            case 2:
	                final PremiumState premium = PremiumState.instance;
	                if (!premium.isPremiumActive()) {
	                    Intent upgrade = AppUtils.createIapIntent(this.settings, StartMode.Fnct);
	                    this.settings.startActivity(upgrade);
	                    di.dismiss();
	                    return;
	                }
	                this.prefs.setCompression3g(AudioQuality.HighQuality);
	                break;
	        }
	        di.dismiss();
	        this.settings.getListView().invalidateViews();
	    }
	}

	/**
	 * Saves the Wi-Fi jitter mode for row 0, 1 or 2 in jitterModeIndex order, then closes the
	 * dialog and redraws the rows.
	 */
	static final class WifiJitterBufferClickListener implements DialogInterface.OnClickListener {
	    private CallQualitySettings settings;
	    private AppSettings prefs;

	    WifiJitterBufferClickListener(CallQualitySettings settings, AppSettings prefs1) {
	        this.settings = settings;
	        this.prefs = prefs1;
	    }

	    @Override
	    public final void onClick(final DialogInterface dialog, final int which) {
	        switch (which) {
	            case 0:
	                this.prefs.setJitterMode(JitterBufferMode.NORMAL);
	                break;
	            case 1:
	                this.prefs.setJitterMode(JitterBufferMode.SHORT);
	                break;
	            case 2:
	                this.prefs.setJitterMode(JitterBufferMode.AGRESSIVE);
	                break;
	        }
	        dialog.dismiss();
	        this.settings.getListView().invalidateViews();
	    }
	}

	/**
	 * Cellular jitter buffer picker; same row order and handling as WifiJitterBufferClickListener.
	 */
	static final class CellJitterBufferClickListener implements DialogInterface.OnClickListener {
	    private CallQualitySettings settings;
	    private AppSettings prefs;

	    CellJitterBufferClickListener(CallQualitySettings settings, AppSettings prefs1) {
	        this.settings = settings;
	        this.prefs = prefs1;
	    }

	    @Override
	    public final void onClick(final DialogInterface dialog, final int which) {
	        switch (which) {
	            case 0:
	                this.prefs.setJitterModeMobile(JitterBufferMode.NORMAL);
	                break;
	            case 1:
	                this.prefs.setJitterModeMobile(JitterBufferMode.SHORT);
	                break;
	            case 2:
	                this.prefs.setJitterModeMobile(JitterBufferMode.AGRESSIVE);
	                break;
	        }
	        dialog.dismiss();
	        this.settings.getListView().invalidateViews();
	    }
	}

	/**
	 * Saves the stream value for the chosen row. Its only state is the settings screen it redraws.
	 */
	static final class PlaybackStreamClickListener implements DialogInterface.OnClickListener {
	    private CallQualitySettings settings;

	    PlaybackStreamClickListener(CallQualitySettings settings) {
	        this.settings = settings;
	    }

	    @Override
	    public final void onClick(final DialogInterface dialog, final int which) {
	        // The row index is used directly into playbackStreamValues, so it must be below that
	        // array's length.
	        AppSettings.instance.setCallStream(CallQualitySettings.playbackStreamValues[which]);
	        dialog.dismiss();
	        this.settings.getListView().invalidateViews();
	    }
	}

	/**
	 * Maps rows to RenderMode in the same order as the -9 case in onItemClick. SOFTWARE and NONE
	 * are saved at once. HARDWARE is saved only after a second confirmation.
	 */
	static final class ProximityModeClickListener implements DialogInterface.OnClickListener {
	    final CallQualitySettings settings;
	    final AppSettings prefs;

	    ProximityModeClickListener(final CallQualitySettings set, final AppSettings prefs) {
	        this.settings = set;
	        this.prefs = prefs;
	    }

	    @Override
	    public final void onClick(DialogInterface di, int which) {
	        final RenderMode nextPrivacy;
	        switch (which) {
	            case 0:
	                nextPrivacy = RenderMode.HARDWARE;
	                break;
	            case 1:
	                nextPrivacy = RenderMode.SOFTWARE;
	                break;
	            default:
	                nextPrivacy = RenderMode.NONE;
	                break;
	        }

	        // For HARDWARE, the first dialog stays open behind the confirmation. Cancel closes
	        // only the confirmation and leaves the stored mode unchanged.
	        if (nextPrivacy == RenderMode.HARDWARE) {
	            final AlertDialog.Builder bldIcs = DialogBuilders.createDialogBuilder(this.settings);
	            bldIcs.setTitle(R.string.enable_proximity_sensor);
	            bldIcs.setIcon(android.R.drawable.ic_dialog_info);
	            bldIcs.setMessage(R.string.enable_proximity_sensor_explanation);
	            // Saving HARDWARE is deferred to the OK button of this confirmation.
	            bldIcs.setPositiveButton(android.R.string.ok, new HardwareConfirmClickListener(this));
	            bldIcs.setNegativeButton(android.R.string.cancel, null);
	            bldIcs.show();
	        } else
	        {
	            this.prefs.setCallPrivacyMode(nextPrivacy);
	            di.dismiss();
	            settings.getListView().invalidateViews();
	        }
	    }

	    /**
	     * Reads prefs and settings through its owner, so it acts on the same objects as the picker
	     * that opened it.
	     */
	    static final class HardwareConfirmClickListener implements DialogInterface.OnClickListener {
	        private ProximityModeClickListener owner;

	        HardwareConfirmClickListener(ProximityModeClickListener owner) {
	            this.owner = owner;
	        }

	        @Override
	        public final void onClick(final DialogInterface di, final int which) {
	            this.owner.prefs.setCallPrivacyMode(RenderMode.HARDWARE);
	            di.dismiss();
	            // Refreshes through the adapter instead of invalidateViews. This needs
	            // settings.adapter, which onCreate sets.
	            this.owner.settings.adapter.notifyDataSetChanged();
	        }
	    }
	}

	/**
	 * Saves the raw row index as the start-call choice.
	 */
	static final class StartCallWithClickListener implements DialogInterface.OnClickListener {
	    private CallQualitySettings settings;

	    StartCallWithClickListener(CallQualitySettings settings) {
	        this.settings = settings;
	    }

	    @Override
	    public final void onClick(final DialogInterface dialog, final int which) {
	        // The index is stored as-is. The -7 case in onItemClick reads it back as the checked
	        // row, so the label order there sets what each value means.
	        AppSettings.instance.setStartCallWith(which);
	        dialog.dismiss();
	        this.settings.getListView().invalidateViews();
	    }
	}

	/**
	 * gainValues holds the listen-in delay values from the -8 case, not gain values. Row i saves
	 * gainValues[i].
	 */
	static final class ListenInDelayClickListener implements DialogInterface.OnClickListener {
	    private CallQualitySettings settings;
	    private int[] gainValues;

	    ListenInDelayClickListener(final CallQualitySettings settings, final int[] gainValues) {
	        this.settings = settings;
	        this.gainValues = gainValues;
	    }

	    @Override
	    public final void onClick(final DialogInterface dialog, final int which) {
	        // The row index must be within gainValues. With the three-entry array from
	        // onItemClick, that means 0 to 2.
	        AppSettings.instance.setListenInDelay(gainValues[which]);
	        dialog.dismiss();
	        this.settings.getListView().invalidateViews();
	    }
	}

	/**
	 * Holds one table per enum, indexed by ordinal, that gives each constant its 1-based position
	 * in declaration order. Slots for other constants stay 0.
	 */
	public static final class EnumSwitchMap {
		static final int[] $SwitchMap$unnamed$JitterBufferMode = new int[JitterBufferMode.values().length];
		static final int[] $SwitchMap$unnamed$AudioQuality;
		public static final int[] $SwitchMap$unnamed$RenderMode;

		static {
			// Each assignment has its own catch, so a constant that is absent at run time leaves
			// only its own slot at 0 and the remaining entries are still filled.
			try {
				$SwitchMap$unnamed$JitterBufferMode[JitterBufferMode.NORMAL.ordinal()] = 1;
			} catch (NoSuchFieldError e) {}
			try {
				$SwitchMap$unnamed$JitterBufferMode[JitterBufferMode.SHORT.ordinal()] = 2;
			} catch (NoSuchFieldError e) {}
			try {
				$SwitchMap$unnamed$JitterBufferMode[JitterBufferMode.AGRESSIVE.ordinal()] = 3;
			} catch (NoSuchFieldError e) {}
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
}
