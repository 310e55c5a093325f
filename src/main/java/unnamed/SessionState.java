package unnamed;

/**
 * Sign-in state of the app: signed in, signed out here on the device, or signed out for a
 * reason not known locally.
 */
public enum SessionState {
    SIGNED_IN,
    SIGNED_OUT,
    UNKNOWN
}
