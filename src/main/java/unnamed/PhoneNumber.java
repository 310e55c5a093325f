package unnamed;

import java.util.Comparator;

/**
 * Phone number contract that ContactPoint uses for Phone and GUID points, exposing raw, simple,
 * full and formatted forms, a GUID, a label and a validity check.
 */
public interface PhoneNumber {

	public static Comparator byName = new Comparator() {
		
		@Override
		public final int compare(Object object, Object object1) {
			PhoneNumber pn1 = (PhoneNumber) object;
			PhoneNumber pn2 = (PhoneNumber) object1;
			

			String rawNumber1 = pn1.getRawNumber();
			String rawNumber2 = pn2.getRawNumber();

			int b = 0;

			// Orders by raw number, ignoring case; identical references or both null compare
			// equal, and a null raw number sorts first.
			if (rawNumber1 == rawNumber2) {
				b = 0;
			} else if (rawNumber1 == null) {
				b = -1;
			} else if (rawNumber2 == null) {
				b = 1;
			} else {
				b = rawNumber1.compareToIgnoreCase(rawNumber2);
			}

			return b;
		}
	};

	public abstract boolean isValid();

	public abstract String formatNumber(boolean aButtonShouldBeEnabled);

	public abstract String getGuid();

	public abstract String getRawNumber();

	public abstract PhoneLabel getLabel();

	public abstract String getFullNumber();

	public abstract String getSimpleNumber();

}
