package unnamed;

/**
 * An account on the app's own service (SipElderix), signed in with email and password, or with
 * a Facebook contact.
 */
public class AccountInfoImpl extends Account2 {

	public AccountInfoImpl(final String username, final String password) {
		super(username, password);
	}

	public AccountInfoImpl(final String facebookId, final String email, final String hash) {
		super(facebookId, email, hash);
	}

	@Override
	public AccountType getType() {
		return AccountType.SipElderix;
	}
}
