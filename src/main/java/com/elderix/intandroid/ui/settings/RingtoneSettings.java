/*
 * Lets the user pick a ringtone from silence, the app's own list and the device's ringtones, and
 * plays a preview of each pick. onCreate reads the current uri, the per-contact flag and the
 * ringtone type from the starting intent, then builds RingtoneEntry rows with the current one
 * checked. selectRingtone takes the activity as an argument, moves the checked mark, publishes the
 * new uri and starts the preview. publishResult sets the activity result under s-r and also
 * notifies the static pickListener, which onDestroy clears. A single MediaPlayer is stopped and
 * released before each new preview and when the screen pauses.
 */
package com.elderix.intandroid.ui.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RadioButton;

import com.elderix.intandroid.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.ListItem;
import unnamed.RingtoneAdapter;
import unnamed.RingtoneEntry;
import unnamed.RingtoneItem;
import unnamed.RingtoneType;
import unnamed.ResultHandler;
import unnamed.Ringtones;
import unnamed.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RingtoneSettings extends SettingsBase {

    private static final Logger LOG = LoggerFactory.getLogger(RingtoneSettings.class);

    // notified with the chosen ringtone uri whenever the selection changes
    public static ResultHandler<String> pickListener = null;
    /**
     * Set in onDestroy, so anything holding this instance can tell the screen is gone.
     */
    public boolean finished;

    private RingtoneAdapter adapter;
    private ProgressDialog progressDialog;
    private final List<Object> items = new ArrayList<Object>();
    private String currentUri = null;
    private boolean perContact = false;
    private MediaPlayer player = null;
    private RingtoneType ringtoneType = null;
    private RingtoneEntry selected = null;
    private RadioButton selectedButton = null;

    /**
     * These static accessors reach the private state for callers outside the instance. This one
     * replaces the selection without unchecking the old entry, unlike selectRingtone.
     */
    public static RingtoneEntry setSelected(RingtoneSettings settings, RingtoneEntry entry) {
        settings.selected = entry;
        return entry;
    }

    public static ProgressDialog getProgressDialog(RingtoneSettings settings) {
        return settings.progressDialog;
    }

    public static ProgressDialog setProgressDialog(RingtoneSettings settings, ProgressDialog dialog) {
        settings.progressDialog = dialog;
        return dialog;
    }

    public static RadioButton setSelectedButton(RingtoneSettings settings, RadioButton button) {
        settings.selectedButton = button;
        return button;
    }

    /**
     * Order matters. The result is published first, then the old entry and old button are
     * unchecked before the new pair is stored, so at most one row stays checked. The old preview
     * is stopped before a new player replaces it.
     */
    public static void selectRingtone(RingtoneSettings settings, RingtoneEntry entry, RadioButton button) {
        settings.currentUri = entry.uri;
        settings.publishResult();

        if (settings.selected != null)
            settings.selected.checked = false;
        if (settings.selectedButton != null)
            settings.selectedButton.setChecked(false);
        settings.selected = entry;
        entry.checked = true;
        settings.selectedButton = button;

        settings.stopPlayer();

        // resolveUri turns the stored uri into a playable one for this ringtone type. When it
        // returns null, no player is created and only a warning is logged.
        Uri uri = Ringtones.INSTANCE.resolveUri(Uri.parse(settings.currentUri), settings.ringtoneType);
        if (uri == null) {
            LOG.warn("No default ringtone on da device");
        } else {
            settings.player = new MediaPlayer();
            settings.player.setAudioStreamType(AudioManager.STREAM_RING);
            AudioManager audioManager = (AudioManager) settings.getSystemService("audio");
            try {
                // Other schemes are resolved by MediaPlayer through the context.
                if (!uri.getScheme().equalsIgnoreCase("file")) {
                    settings.player.setDataSource(settings, uri);
                } else {
                    // local files are handed to the player through a file descriptor
                    FileInputStream stream = new FileInputStream(uri.getPath());
                    settings.player.setDataSource(stream.getFD());
                    // Once setDataSource returns, MediaPlayer keeps its own reference to the
                    // descriptor, so the stream can be closed here.
                    stream.close();
                }
                // With the ring stream muted, the player is left unprepared and silent, and
                // stopPlayer handles that state.
                if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                    settings.player.setAudioStreamType(AudioManager.STREAM_RING);
                    // Only call ringtones loop; notification sounds play once.
                    settings.player.setLooping(settings.ringtoneType == RingtoneType.CallRingtone);
                    settings.player.prepare();
                    settings.player.start();
                }
            } catch (IOException e) {
                LOG.warn("Cannot play ringtone", e);
            } catch (IllegalStateException e) {
                LOG.warn("Cannot play ringtone, wrong filename", e);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ringtones_title);

        // The extras bundle must be present. c-r may be null, meaning nothing is chosen yet, and
        // then the default row is checked.
        currentUri = getIntent().getExtras().getString("c-r");
        perContact = getIntent().getExtras().getBoolean("per-c");
        // ringtone-type is an ordinal into RingtoneType.values(). A missing key reads 0, which is
        // the first constant.
        ringtoneType = RingtoneType.values()[getIntent().getExtras().getInt("ringtone-type")];
        // Published at once, so the result holds the incoming uri even if the user leaves without
        // picking.
        publishResult();

        setListAdapter(null);
        items.clear();

        RingtoneManager manager = new RingtoneManager(this);
        // 1 and 2 are RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION.
        manager.setType(ringtoneType == RingtoneType.CallRingtone ? 1 : 2);
        Cursor cursor = manager.getCursor();

        // Finds the title column by name, ignoring case. A value of -1 means no such column was
        // found and triggers the numbered fallback below.
        int titleColumn = -1;
        int index = 0;
        for (String columnName : cursor.getColumnNames()) {
            if (columnName.equalsIgnoreCase("title"))
                titleColumn = index;
            index++;
        }

        // Per-contact picks get a contact-default row, checked when no uri was passed. The
        // system-default row further down appears only when the pick is not per contact.
        if (perContact) {
            items.add(new RingtoneEntry(getString(R.string.ringtone_for_contact_default), Ringtones.CONTACT_DEFAULT_URI.toString(),
                    currentUri == null || StringUtils.areEqual(currentUri, Ringtones.CONTACT_DEFAULT_URI.toString())));
        }

        items.add(new ListItem(getString(R.string.elderix_ringtones)));
        items.add(new RingtoneEntry(getString(R.string.ringtone_silence), Ringtones.SILENCE_URI.toString(),
                StringUtils.areEqual(currentUri, Ringtones.SILENCE_URI.toString())));
        for (RingtoneItem ringtone : ringtoneType == RingtoneType.CallRingtone ? RingtoneItem.CALL_RINGTONES : RingtoneItem.NOTIFICATION_RINGTONES) {
            // A null currentUri never checks these rows.
            items.add(new RingtoneEntry(ringtone.title, ringtone.uri, currentUri != null && StringUtils.areEqual(currentUri, ringtone.uri)));
        }

        items.add(new ListItem(getString(R.string.device_ringtones)));
        if (!perContact) {
            items.add(new RingtoneEntry(getString(R.string.ringtone_system_default), Ringtones.SYSTEM_DEFAULT_URI.toString(),
                    currentUri == null || StringUtils.areEqual(currentUri, Ringtones.SYSTEM_DEFAULT_URI.toString())));
        }

        // position is the cursor row and also the index passed to getRingtoneUri, while number is
        // 1-based. So the third device ringtone, with no title column, reads 'Ringtone 3'.
        int position = 0;
        while (cursor.moveToNext()) {
            int number = position + 1;
            String uri = manager.getRingtoneUri(position).toString();
            String title = titleColumn >= 0 ? cursor.getString(titleColumn) : "Ringtone " + number;
            items.add(new RingtoneEntry(title, uri, currentUri != null && StringUtils.areEqual(currentUri, uri)));
            position = number;
        }
        cursor.deactivate();

        this.adapter = new RingtoneAdapter(this, items);
        setListAdapter(this.adapter);
    }

    @Override
    protected void onDestroy() {
        // pickListener is static, so it is cleared here to stop it outliving this screen and being
        // called by a later publishResult.
        pickListener = null;
        finished = true;
        super.onDestroy();
    }

    private void publishResult() {
        Intent intent = new Intent();
        intent.putExtra("s-r", currentUri);
        // -1 is Activity.RESULT_OK, and the s-r extra carries the uri, which may be null.
        setResult(-1, intent);
        if (pickListener != null)
            pickListener.accept(currentUri);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the preview when the screen leaves the foreground.
        stopPlayer();
    }

    private void stopPlayer() {
        if (player != null) {
            // release errors are swallowed and the field is still cleared, so a later call never
            // reuses a released player. A player never started (ring stream muted) is not
            // prepared, and stop() would throw on it.
            if (player.isPlaying())
                player.stop();
            try {
                player.release();
            } catch (Exception e) {
                // release failures are ignored
            }
            player = null;
        }
    }
}
