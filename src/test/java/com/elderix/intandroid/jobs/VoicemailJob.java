package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.AdapterView;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.ui.voicemail.VoicemailActivity;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Backend;
import stubserver.Store;

/**
 * Voicemail. The stand-in's voicemails are listed with the unread count; one plays, its
 * audio fetched over HTTP, and is marked read; one is deleted.
 */
@RunWith(AppProcess.class)
public class VoicemailJob extends AppJob {
    private static final String EMAIL = "ann@mail.example";

    @Test
    public void listPlayMarkReadDelete() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(wavMillis(new File((String) ReflectionHelpers.getField(source, "dataSource"))), 0);
            }
        });
        // the app hands the player its private file's descriptor
        SettingsRun.namePlayedFiles("/voicemail/");
        run = AppRun.signedIn(EMAIL, "secret", "+12125550101");
        final ElderixTabsMain tabs = run.waitForScreen(ElderixTabsMain.class);
        run.waitUntil("the connection is ready", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Backend.isOnline(EMAIL) && ElderixApplication.getXmppService().getUniverse().connected;
            }
        });
        // Bob and Carol leave voicemails: the calls tab counts them
        final String bob = Backend.addVoicemail(EMAIL, "+12125550123", 4, "Bob Stone");
        final String carol = Backend.addVoicemail(EMAIL, "+12125550145", 3, "Carol King");
        final String dan = Backend.addVoicemail(EMAIL, "+12125550167", 2, "Dan Fox");
        run.waitUntil("the calls tab counts 3", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((LayerDrawable) tabs.getActionBar().getTabAt(1).getIcon()).getDrawable(1).getLevel() == 3;
            }
        });
        tabs.getActionBar().getTabAt(1).select();
        run.pass(1500);
        run.menu(44);
        final VoicemailActivity screen = run.waitForScreen(VoicemailActivity.class);
        run.waitForText("Bob Stone");
        run.waitForText("Carol King");

        // Bob's plays: its audio comes over HTTP, and it is read here and on the server
        tapRow("Bob Stone");
        run.waitUntil("Bob's voicemail plays", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return playing(screen);
            }
        });
        run.print();
        assertArrayEquals(voicemail(bob).audio, read(new File(screen.getFilesDir().getParentFile(), "files/voicemail/spvm2-" + bob)));
        assertTrue(!voicemail(bob).unread);
        run.waitUntil("Bob's voicemail ends", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !playing(screen);
            }
        });

        // the mistake: Dan's voicemail, deleted from another phone meanwhile, is tapped here
        Backend.deleteVoicemail(EMAIL, dan);
        tapRow("Dan Fox");
        run.waitForText("Failed to download message");
        assertTrue(!playing(screen));

        // Carol's is deleted from the list's long-press menu
        View row = rowOf(run.find("Carol King"));
        System.out.println("[run] long press \"Carol King\"");
        row.performLongClick();
        run.idle();
        run.click("Delete");
        run.waitUntil("Carol's voicemail is gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.find("Carol King") == null;
            }
        });
        run.print();
        assertEquals(null, voicemail(carol));
        assertTrue(run.find("Bob Stone") != null);
    }

    private static Store.Voicemail voicemail(String id) {
        for (Store.Voicemail vm : Backend.voicemails(EMAIL)) {
            if (vm.id.equals(id)) {
                return vm;
            }
        }
        return null;
    }

    private static boolean playing(VoicemailActivity screen) {
        MediaPlayer player = null;
        for (android.app.Fragment f : screen.getFragmentManager().getFragments()) {
            if (f instanceof unnamed.Flags) {
                player = unnamed.Flags.getPlayer((unnamed.Flags) f);
            }
        }
        return player != null && player.isPlaying();
    }

    private void tapRow(String text) {
        View row = rowOf(run.find(text));
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        System.out.println("[run] tap \"" + text + "\"");
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        run.idle();
    }

    private static View rowOf(View v) {
        while (!(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The play time of a WAV file, as the device's decoder finds it. */
    private static int wavMillis(File file) {
        try {
            RandomAccessFile in = new RandomAccessFile(file, "r");
            try {
                byte[] header = new byte[44];
                in.readFully(header);
                int byteRate = (header[28] & 0xFF) | (header[29] & 0xFF) << 8 | (header[30] & 0xFF) << 16 | (header[31] & 0xFF) << 24;
                int dataSize = (header[40] & 0xFF) | (header[41] & 0xFF) << 8 | (header[42] & 0xFF) << 16 | (header[43] & 0xFF) << 24;
                return (int) (dataSize * 1000L / byteRate);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot play " + file, e);
        }
    }

    private static byte[] read(File file) throws IOException {
        return java.nio.file.Files.readAllBytes(file.toPath());
    }
}
