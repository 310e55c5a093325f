package unnamed;

import android.app.Notification;
import android.os.Build;

import java.util.ArrayList;

/**
 * Picks the backend implementation that matches the running API level.
 */
public final class AudioBackendSelector {
    static NotificationBuilder2 backend;

    static {
        // The manifest's minSdk is 21, so the framework builder serves every device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            backend = new AudioBackendV21();
        } else {
            // Devices below API 21 get the base builder with no version-specific behavior.
            backend = new NotificationBuilder2();
        }
    }

    static void addActions(Notification.Builder builder, ArrayList<Event> actions) {
        for (Event action : actions) {
            ActivityThemer.addNotificationAction(builder, action);
        }
    }

    /**
     * A null style is ignored, and so is any style type not listed below.
     */
    static void applyStyle(Notification.Builder builder, BaseAttribute style) {
        if (style != null) {
            if (style instanceof BigTextStyle) {
                StyleApplier.apply(builder, ((BigTextStyle) style).text);
            } else if (style instanceof TextParts) {
                StyleApplier.apply(builder, ((TextParts) style).parts);
            } else if (style instanceof EmptyAttribute) {
                StyleApplier.apply(builder);
            }
        }
    }
}
