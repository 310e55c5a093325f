package unnamed;

/**
 * Build and device flags, fixed for this build: the plain phone app (no Kindle, no Amazon, not
 * the lite or simple variant).
 */
public final class AppFlags {
    public static final AppType appType = AppType.APP_TYPE_DEFAULT;
    public static final boolean kindle = false;
    public static final boolean isKindleHd = false;
    public static final boolean isAmazon = false;
    public static final boolean amazonBuild = false;
    public static final boolean LITE = false;
    public static final boolean simpleMode = false;
    /** The speaker cannot be switched off (devices without an earpiece). */
    public static final boolean audioLocked = false;
    /** The microphone source may not be opened by the fallback recorder. */
    public static final boolean micSourceBlocked = false;
    /** The native exit (libexit) is not used. */
    public static final boolean nativeExitDisabled = false;
    /** Close buttons show the math cross instead of the cross-mark glyph. */
    public static final boolean useMathCross = false;
    /** The system's phone number formatter is used instead of the app's own. */
    public static final boolean useSystemPhoneFormatter = false;

    private AppFlags() {
    }

    /** Whether app event tracking is built in. */
    public static boolean isEnabled() {
        return true;
    }

    /** Whether this is the US (default) flavour. */
    public static boolean isUs() {
        return appType == AppType.APP_TYPE_DEFAULT;
    }

    /** Whether linking the user's own phone number is offered. */
    public static boolean isPhoneLinkEnabled() {
        return true;
    }
}
