package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.elderix.intandroid.ElderixApplication;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stored accounts. Each account is kept in the "accounts" preferences under its index (see
 * Account2.load/save) with its type under "t"; "count" holds the number of accounts and "mask"
 * the type mask (bit 1 &lt;&lt; AccountType.ordinal() for each type present). Passwords are
 * stored encrypted with a key made from the device's Android id. Each save posts ACCOUNTS_SAVED.
 */
public final class AccountManager2 {
	public static final AccountManager2 INSTANCE = new AccountManager2();

	private List<Account2> accounts;

	private AccountManager2() {
	}

	private static SharedPreferences prefs() {
		return ElderixApplication.getAppContext().getSharedPreferences("accounts", Context.MODE_PRIVATE);
	}

	/**
	 * The type mask saved with the accounts, read without loading them.
	 */
	public static int loadTypeMask() {
		return prefs().getInt("mask", 0);
	}

	/**
	 * The live list, loaded on first use.
	 */
	public final synchronized List<Account2> getAccounts() {
		if (accounts == null) {
			accounts = new ArrayList<Account2>();
			SharedPreferences prefs = prefs();
			Cipher cipher = cipher(Cipher.DECRYPT_MODE);
			for (int i = 0, n = prefs.getInt("count", 0); i < n; i++) {
				String type = prefs.getString("t" + i, null);
				Account2 a = AccountType.SipElderix.name().equals(type) ? new AccountInfoImpl(null, null)
						: AccountType.Google.name().equals(type) ? new GoogleAccount(null, null)
						: new Account2(null, null);
				a.load(prefs, i, cipher);
				accounts.add(a);
			}
		}
		return accounts;
	}

	public final int getAccountCount() {
		return getAccounts().size();
	}

	/**
	 * Adds and saves; a new account is saved at once so it outlives the process.
	 */
	public final synchronized void addAccount(Account2 account) {
		getAccounts().add(account);
		save();
	}

	/**
	 * Adds a Google account marked dirty, so its first sign-in counts as the initial login.
	 */
	public final void addGoogleAccount(String email, String password) {
		Account2 account = new GoogleAccount(email, password);
		account.setDirty(true);
		addAccount(account);
	}

	/**
	 * Removes without saving; callers save once they are done.
	 */
	public final synchronized void removeAccount(Account2 account) {
		getAccounts().remove(account);
	}

	public final synchronized void clearAccounts() {
		getAccounts().clear();
		save();
	}

	/**
	 * After an email change on the server: the SipElderix account with the old email (or signed in
	 * with it) takes the new one, and its user name too where the user name was that email.
	 */
	public final synchronized void updateSipAccount(String oldEmail, String newEmail) {
		for (Account2 a : getAccounts()) {
			if (a.getType() == AccountType.SipElderix && (StringUtils.areEqual(a.getEmail(), oldEmail)
					|| StringUtils.areEqual(a.getUsername(), oldEmail))) {
				if (StringUtils.areEqual(a.getUsername(), oldEmail))
					a.setUsername(newEmail);
				a.setEmail(newEmail);
			}
		}
	}

	public final synchronized void save() {
		List<Account2> list = getAccounts();
		SharedPreferences.Editor editor = prefs().edit();
		Cipher cipher = cipher(Cipher.ENCRYPT_MODE);
		for (int i = 0; i < list.size(); i++) {
			editor.putString("t" + i, list.get(i).getType().name());
			list.get(i).save(editor, i, cipher);
		}
		editor.putInt("count", list.size());
		editor.putInt("mask", getTypeMask());
		editor.commit();
		MessageDispatcher.instance.notifyWithNewBunch(this, "com.elderix.intandroid.state.AccountStorage.ACCOUNTS_SAVED");
	}

	public final synchronized int getTypeMask() {
		int mask = 0;
		for (Account2 a : getAccounts())
			mask |= 1 << a.getType().ordinal();
		return mask;
	}

	public final String getTypeMaskString() {
		return Integer.toString(getTypeMask());
	}

	public final boolean hasAccountType(AccountType type) {
		return (getTypeMask() & (1 << type.ordinal())) != 0;
	}

	/**
	 * AES keyed by the SHA-256 of the Android id; null when it cannot be made, and then the
	 * passwords are kept plain.
	 */
	private static Cipher cipher(int mode) {
		try {
			String id = Settings.Secure.getString(ElderixApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			byte[] key = MessageDigest.getInstance("SHA-256").digest(StringUtils.toBytes(String.valueOf(id)));
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
			return cipher;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A Google Talk/Voice account, signed in with email and (application) password.
	 */
	static final class GoogleAccount extends Account2 {
		GoogleAccount(String email, String password) {
			super(email, password);
		}

		@Override
		public AccountType getType() {
			return AccountType.Google;
		}
	}
}
