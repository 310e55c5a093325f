package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elderix.intandroid.ElderixApplication;
import com.elderix.intandroid.R;
import com.elderix.intandroid.iap3.IAPDialog;
import com.elderix.intandroid.ui.call2.LiveCall2;
import com.elderix.intandroid.ui.settings.CallQualitySettings;
import com.elderix.intandroid.ui.settings.EditTextActivity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.Backend;
import unnamed.AppSettings;
import unnamed.AudioQuality;
import unnamed.JingleSession;
import unnamed.JitterBufferMode;
import unnamed.RenderMode;

/** Call quality (jitter, speaker start, proximity, echo cancellation and delay, gains, compression). */
@RunWith(AppProcess.class)
public class CallQualityJob extends AppJob {

    @Test
    public void setUpCallAudio() throws Exception {
        run = SettingsRun.signedIn();
        SettingsRun.open(run, "Call quality", CallQualitySettings.class);

        run.click("Jitter buffer on Wi-Fi");
        run.click("Short");
        assertEquals("Short", SettingsRun.value(run, "Jitter buffer on Wi-Fi"));
        assertEquals(JitterBufferMode.SHORT, AppSettings.instance.getJitterMode());

        run.click("Start calls with");
        run.click("Speaker");
        assertEquals("Speaker", SettingsRun.value(run, "Start calls with"));
        assertEquals(1, AppSettings.instance.getStartCallWith());

        run.click("Screen off near the ear");
        run.click("Never");
        assertEquals("Never", SettingsRun.value(run, "Screen off near the ear"));
        assertEquals(RenderMode.NONE, AppSettings.instance.getCallPrivacyMode());

        boolean softAec = SettingsRun.checked(run, "Software echo cancellation");
        SettingsRun.tick(run, "Software echo cancellation");
        assertEquals(!softAec, SettingsRun.checked(run, "Software echo cancellation"));
        assertEquals(!softAec, AppSettings.instance.isSoftAecActive());

        run.click("Echo delay");
        run.waitForScreen(EditTextActivity.class);
        run.type(R.id.value, "120");
        run.click(R.id.ok);
        run.waitForScreen(CallQualitySettings.class);
        assertEquals("120 ms", SettingsRun.value(run, "Echo delay"));
        assertEquals(120, AppSettings.instance.getAecDelay());

        SettingsRun.slide(run, "Microphone volume", 25);
        assertEquals("+5.0 dB", SettingsRun.value(run, "Microphone volume"));
        assertEquals(5f, AppSettings.instance.getMicGain(), 0f);
        SettingsRun.slide(run, "Speaker volume", 14);
        assertEquals("-6.0 dB", SettingsRun.value(run, "Speaker volume"));
        assertEquals(-6f, AppSettings.instance.getSpeakerGain(), 0f);
        run.print();

        // a call comes in and is answered: it starts on the speaker, with the new gains
        LiveCall2 call = SettingsRun.answerIncomingCall(run, "+12125550199");
        final AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
        run.waitUntil("the call's audio is on the speaker", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return audio.isSpeakerphoneOn();
            }
        });
        Backend.hangUp(SettingsRun.EMAIL);
        run.waitForScreen(CallQualitySettings.class);
    }

    @Test
    public void lettersForTheEchoDelayMeanTheDefault() throws Exception {
        run = SettingsRun.signedIn();
        SettingsRun.open(run, "Call quality", CallQualitySettings.class);
        run.click("Echo delay");
        run.waitForScreen(EditTextActivity.class);
        run.type(R.id.value, "12x");
        run.click(R.id.ok);
        run.waitForScreen(CallQualitySettings.class);
        assertEquals("Default", SettingsRun.value(run, "Echo delay"));
        assertTrue(AppSettings.instance.getAecDelay() <= 0);
    }

    @Test
    public void highQualityCompressionNeedsPremium() throws Exception {
        // a legacy account, on Wi-Fi
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        run = SettingsRun.legacy();
        SettingsRun.open(run, "Call quality", CallQualitySettings.class);
        run.click("Compression on mobile data");
        run.click("No compression");
        assertEquals("No compression", SettingsRun.value(run, "Compression on mobile data"));
        assertEquals(AudioQuality.No, AppSettings.instance.getCompression3g());

        run.click("Compression on Wi-Fi");
        run.click("High quality (Premium)");
        run.waitForScreen(IAPDialog.class);
        SettingsRun.back(run);
        run.waitForScreen(CallQualitySettings.class);
        assertEquals("Standard", SettingsRun.value(run, "Compression on Wi-Fi"));
        assertEquals(AudioQuality.Standard, AppSettings.instance.getCompressionWifi());

        // with premium (the free trial) it is taken
        run.click("Compression on Wi-Fi");
        run.click("High quality (Premium)");
        Shop.freeTrial(run);
        run.waitForScreen(CallQualitySettings.class);
        run.click("Compression on Wi-Fi");
        run.click("High quality (Premium)");
        assertEquals(AudioQuality.HighQuality, AppSettings.instance.getCompressionWifi());

        // a Google Voice number calls: the relay answers the app's ask for high quality with it
        SettingsRun.answerIncomingCall(run, "+14155550199@voice.google.com");
        run.waitUntil("the call's audio has the relay's high quality", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                JingleSession[] calls = ElderixApplication.getXmppService().getCalls();
                return calls.length == 1 && calls[0].audioSettings != null && calls[0].audioSettings.quality == 8f;
            }
        });
        Backend.hangUp(SettingsRun.EMAIL);
        run.waitForScreen(CallQualitySettings.class);
    }
}
