package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.messaging.AttachmentViewer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import stubserver.Backend;
import stubserver.Store;
import unnamed.MessageFragment;
import unnamed.ShortLinkResolver;

/**
 * Job: send a picture, a video and the current location in a chat, and look at a picture a
 * contact sent. The picture and the video go up through the service's upload ticket and the
 * ticket's PUT, and travel as their media URL; the location goes as a short link. A location asked
 * for with the device's location off is refused.
 */
@RunWith(AppProcess.class)
@Config(application = DeviceContacts.Device.class)
public class AttachmentJob extends AppJob {

    /** A JPEG of one colour, as a camera writes it. */
    static byte[] jpeg(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A file in the phone's gallery. */
    static Uri gallery(String name, byte[] content) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return Uri.fromFile(file);
    }

    /** Picks this item of the chat's attach menu; a gallery answers its request with this file. */
    static void attach(AppRun run, String item, Uri picked) {
        run.click(R.id.chat_attach);
        run.click(item);
        Intent pick = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity chat = run.screen();
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        run.idle();
    }

    /** The picture the chat's row with this text shows, or null. */
    static Bitmap picture(AppRun run, String text) {
        ListView list = Screens.list(Screens.fragment(run.screen(), MessageFragment.class));
        List<String> rows = Screens.rows(list);
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (rows.get(i).contains(text)) {
                View row = list.getAdapter().getView(i, null, list);
                ImageView image = (ImageView) row.findViewById(R.id.message_attachment);
                return row.findViewById(R.id.attachment_frame).getVisibility() == View.VISIBLE
                        && image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
            }
        }
        return null;
    }

    /** Row i of the open chat (an empty view while there is none). */
    static View chatRow(AppRun run, int i) {
        ListView list = Screens.list(Screens.fragment(run.screen(), MessageFragment.class));
        return i < list.getAdapter().getCount() ? list.getAdapter().getView(i, null, list) : new View(run.screen());
    }

    static Store.Copy lastTo(String who) {
        List<Store.Copy> kept = Backend.messages(who);
        return kept.isEmpty() ? null : kept.get(kept.size() - 1);
    }

    @Test
    public void sendPictureVideoAndLocation() throws Exception {
        // the phone's location is off
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setProviderEnabled(provider, false);
        }
        run = AppRun.signedIn(MessagingJob.EMAIL, "secret", MessagingJob.NUMBER);
        ElderixTabsMain tabs = MessagingJob.tabs(run, 3);
        MessagingJob.openChat(run, tabs, "Bob Stone");

        // a picture from the gallery, with a caption
        attach(run, "Pick picture", gallery("beach.jpg", jpeg(0x3A6EA5)));
        assertEquals(View.VISIBLE, run.screen().findViewById(R.id.chat_attachment_row).getVisibility());
        run.type(R.id.msgText, "At the beach").click(R.id.btnSend);
        run.waitUntil("the picture at Bob's", () -> Backend.messages("bob@mail.example").size() == 1);
        String body = lastTo("bob@mail.example").body;
        assertTrue(body, body.matches("At the beach http://media\\.example/\\S+\\.jpg"));
        byte[] uploaded = Backend.media(body.substring(body.indexOf("http")));
        assertNotNull(uploaded);
        run.waitUntil("the picture in the chat", () -> picture(run, "At the beach") != null);
        run.print();

        // a video from the gallery
        byte[] clip = new byte[40000];
        for (int i = 0; i < clip.length; i++) {
            clip[i] = (byte) (i * 31);
        }
        File copy = new File(ElderixApplication.getFilesDirPath() + "/tmp/tempVideoXfer.mp4");
        ShadowMediaMetadataRetriever.addMetadata(copy.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(copy.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(copy.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowMediaMetadataRetriever.addFrame(copy.getAbsolutePath(), 2000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        attach(run, "Pick video", gallery("kite.mp4", clip));
        run.click(R.id.btnSend);
        run.waitUntil("the video at Bob's", () -> Backend.messages("bob@mail.example").size() == 2);
        body = lastTo("bob@mail.example").body;
        assertTrue(body, body.matches("http://media\\.example/\\S+\\.mp4"));
        assertArrayEquals(clip, Backend.media(body));
        run.waitUntil("the video in the chat", () -> {
            View play = chatRow(run, 1).findViewById(R.id.video_play_button);
            return play != null && play.getVisibility() == View.VISIBLE;
        });

        // the mistake: the location while the phone's location is off
        run.click(R.id.chat_attach).click("Send location");
        run.waitUntil("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals("No available location providers. Please enable location services on your device.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(2, Backend.messages("bob@mail.example").size());

        // with GPS on, the location: a fix comes, and a short link to it goes out, from a phone
        // whose locale writes a decimal comma
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Locale.setDefault(Locale.GERMANY);
        run.click(R.id.chat_attach).click("Send location");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.748440);
        here.setLongitude(-73.985664);
        here.setAccuracy(5);
        shadowOf(locations).simulateLocation(here);
        run.waitUntil("the location at Bob's", () -> Backend.messages("bob@mail.example").size() == 3);
        body = lastTo("bob@mail.example").body;
        assertTrue(body, body.matches("http://shortlink\\.example/\\w+"));
        Locale.setDefault(Locale.US);
        final Location[] there = new Location[1];
        ShortLinkResolver.INSTANCE.resolve(body, place -> there[0] = place);
        run.waitUntil("the link resolved", () -> there[0] != null);
        assertEquals(-73.985664, there[0].getLongitude(), 1e-6);
        MessagingJob.waitForRow(run, body);
        run.print();

        // a text with two location links shows once, each link a tap of its own
        String choice = "Either http://shortlink.example/a1/ or http://shortlink.example/b2";
        Backend.deliverMessage(MessagingJob.EMAIL, MessagingJob.BOB, choice);
        MessagingJob.waitForRow(run, choice);
        String row = MessagingJob.thread(run).stream().filter(r -> r.contains(choice)).findFirst().get();
        assertEquals(row, row.indexOf("Either"), row.lastIndexOf("Either"));

        // Bob sends a picture: it shows in the chat, and a tap opens it
        byte[] sunset = jpeg(0xE07030);
        Backend.deliverMessage(MessagingJob.EMAIL, MessagingJob.BOB, "Sunset " + Backend.upload("bob@mail.example", "image/jpeg", sunset));
        run.waitUntil("Bob's picture in the chat", () -> picture(run, "Sunset") != null);
        run.print();
        ListView list = Screens.list(Screens.fragment(run.screen(), MessageFragment.class));
        Screens.clickInRow(run, list, "Sunset", R.id.message_attachment);
        AttachmentViewer viewer = run.waitForScreen(AttachmentViewer.class);
        Bitmap shown = ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertEquals(320, shown.getWidth());
        assertEquals(240, shown.getHeight());
    }
}
