package unnamed;

/**
 * The confirmation options the server last offered for the account's phone number, and whether
 * any have arrived yet.
 */
public class PhoneRegistrationState {
    public static final PhoneRegistrationState INSTANCE = new PhoneRegistrationState();

    public final StringSet confirmationOptions = new StringSet();
    public boolean optionsLoaded;
}
