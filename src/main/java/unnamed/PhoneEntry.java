/*
 * Mutable phone number with an optional location, filled in by parsePhones.
 */
package unnamed;

public final class PhoneEntry {
	public String number;
	public String location;
}
