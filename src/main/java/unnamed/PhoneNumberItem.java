/*
 * Row model that pairs a parsed phone number with a selection flag.
 */
package unnamed;

public class PhoneNumberItem
{
    public boolean selected = false;
    public final PhoneNumber2 number;

    public PhoneNumberItem(String phoneNumber) {
        number = new PhoneNumber2(phoneNumber);
    }
}
