package unnamed;

import android.os.Build;

import java.util.ArrayList;

/**
 * Picks the backend implementation that matches the running API level.
 */
public final class AudioBackendSelector {
    static NotificationBuilder2 backend;

    static {
        // Checks run from the highest API level down, so the first match wins; reordering them
        // would let an older backend shadow a newer one.
        if (Build.VERSION.SDK_INT >= 21) {
            backend = new AudioBackendV21();
        } else if (Build.VERSION.SDK_INT >= 20) {
            backend = new AudioBackendV20();
        } else if (Build.VERSION.SDK_INT >= 19) {
            backend = new AudioBackendV19();
        } else if (Build.VERSION.SDK_INT >= 16) {
            backend = new AudioBackendV16();
        } else if (Build.VERSION.SDK_INT >= 14) {
            backend = new AudioBackendV14();
        } else if (Build.VERSION.SDK_INT >= 11) {
            backend = new AudioBackendV11();
        } else if (Build.VERSION.SDK_INT >= 9) {
            backend = new AudioBackendV9();
        } else {
            // Devices below API 9 get the base builder with no version-specific behavior.
            backend = new NotificationBuilder2();
        }
    }

    static void addActions(ActionBuilder builder, ArrayList<NotificationAction> actions) {
        for (NotificationAction action : actions) {
            builder.addAction(action);
        }
    }

    /**
     * A null style is ignored, and so is any style type not listed below.
     */
    static void applyStyle(BuilderAccessor builder, NotificationStyle style) {
        if (style != null) {
            if (style instanceof TextStyle) {
                StyleApplier.apply(builder, ((TextStyle) style).text);
            } else if (style instanceof LinesStyle) {
                StyleApplier.apply(builder, ((LinesStyle) style).lines);
            } else if (style instanceof PictureStyle) {
                StyleApplier.apply(builder);
            }
        }
    }
}
