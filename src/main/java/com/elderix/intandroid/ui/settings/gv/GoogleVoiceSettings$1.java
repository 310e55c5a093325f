package com.elderix.intandroid.ui.settings.gv;

import unnamed.ResultHandler;

/**
 * Receives the area-code dialog result and passes it to the settings screen.
 */
public final class GoogleVoiceSettings$1 implements ResultHandler {
    private GoogleVoiceSettings settings;

    GoogleVoiceSettings$1(GoogleVoiceSettings ui) {
        settings = ui;
    }

    @Override
    public final void accept(Object obj) {
        // The result must be a String, or this cast throws.
        String value = (String) obj;
        settings.setHomeAreaCode(value);
    }
}
