package com.elderix.intandroid.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elderix.intandroid.ElderixTabsMain;
import com.elderix.intandroid.R;
import com.elderix.intandroid.ui.settings.MainSettings;
import com.elderix.intandroid.ui.settings.MessagingSettings;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.Backend;
import stubserver.Store;
import unnamed.AppSettings;

/** Texting settings (the SMS signature, saving pictures to the gallery). */
@RunWith(AppProcess.class)
public class TextingSettingsJob extends AppJob {
    private static final String BOB = "+12125550199";

    @Test
    public void signatureEndsEveryText() throws Exception {
        run = SettingsRun.signedIn();
        Backend.addOutsidePhone(BOB);
        SettingsRun.open(run, "Texting", MessagingSettings.class);
        run.click("Signature");
        SettingsRun.typeInDialog(run, "Ann, from my phone");
        run.click("OK");
        assertEquals("Ann, from my phone", SettingsRun.value(run, "Signature"));
        SettingsRun.tick(run, "Save pictures to the gallery");
        assertTrue(SettingsRun.checked(run, "Save pictures to the gallery"));
        assertTrue(AppSettings.instance.isSmsAttachments());
        SettingsRun.back(run);
        run.waitForScreen(MainSettings.class);
        SettingsRun.back(run);
        run.waitForScreen(ElderixTabsMain.class);

        SettingsRun.textFromDialpad(run, "2125550199");
        run.type(R.id.msgText, "Yes, at noon").click(R.id.btnSend);
        run.waitUntil("the text went out", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Backend.outbox().isEmpty();
            }
        });
        List<Store.Outgoing> out = Backend.outbox();
        assertEquals(BOB, out.get(0).to);
        assertEquals("Yes, at noon\nAnn, from my phone", out.get(0).text);
    }

    @Test
    public void cancelledSignatureIsNotKept() throws Exception {
        run = SettingsRun.signedIn();
        SettingsRun.open(run, "Texting", MessagingSettings.class);
        run.click("Signature");
        SettingsRun.typeInDialog(run, "Ann");
        run.click("Cancel");
        assertEquals("", SettingsRun.value(run, "Signature"));
        assertEquals("", AppSettings.instance.getSmsSignature());
    }
}
