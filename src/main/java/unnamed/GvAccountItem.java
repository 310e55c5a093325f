/*
 * Wraps one account session for the Google Voice list; a null account stands for the always-ask
 * choice. It builds the row's text and decides whether the row is checked by comparing with the
 * default world key in AppSettings.
 */
package unnamed;

import com.elderix.intandroid.R;
import com.elderix.intandroid.ElderixApplication;

  public class GvAccountItem {

		public final AccountSession account;
		
		public GvAccountItem(AccountSession account) {
			this.account = account;
		}
		
		public final String getDisplayName() {
			
			String displayName;
			
			if (account == null) {
				
				displayName = ElderixApplication.getAppContext().getString(R.string.always_ask_acc);
				
			} else {

						// The name gets the stored gvPhone number in parentheses, formatted
						// through PhoneNumber2, only when that credential setting is present.
						String grandCentralNumber = account.login.getCredentials().getStringSetting("gvPhone");

						PhoneNumber2 number = grandCentralNumber != null ? new PhoneNumber2(grandCentralNumber, (String) null) : null;
				
						displayName = account.login.getDisplayName() + (number == null ? "" : " (" + number.formatNumber(true) + ")");									
			}
			
			return displayName;
		}
		
		public final boolean isSelected() {
			
			final String defaultWorldKey = AppSettings.instance.getDefaultWorld();
			
			// With no stored key, only the null-account row counts as selected. With a key, the
			// row is selected only when the key equals this account's login key.
			if (defaultWorldKey == null) {

				return account == null; 
			
			} else {

				if (account == null) {
					return false;
				}


				return AppSettings.instance.getDefaultWorld().equals(account.login.getKey());
				
				
			}
			
		}
	}
