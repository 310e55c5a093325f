package unnamed;

/**
 * Holds the app's PIN hash, used as the session id of tracked events.
 */
public class Token {
    public final String value;

    public Token(String value) {
        this.value = value;
    }
}
