package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NameFormatterTest {
    @After
    public void restoreDefaults() {
        NameFormatter.setCountryCode("1");
        NameFormatter.setAreaCode(null);
    }

    @Test
    public void numbersBecomeE164InTheUsWithTheAreaCodeForLocalNumbers() {
        NameFormatter.setCountryCode("+1");
        NameFormatter.setAreaCode("415");
        assertEquals("+14155551234", NameFormatter.toE164("555-1234"));
        assertEquals("+16505551234", NameFormatter.toE164("(650) 555-1234"));
        assertEquals("+16505551234", NameFormatter.toE164("1 650 555 1234"));
        assertEquals("+442079460958", NameFormatter.toE164("011 44 20 7946 0958"));
        assertEquals("+442079460958", NameFormatter.toE164("+44 20 7946 0958"));
        assertEquals("", NameFormatter.toE164(null));
    }

    @Test
    public void numbersOutsideTheUsTakeTheCountryCode() {
        NameFormatter.setCountryCode("44");
        assertEquals("+442079460958", NameFormatter.toE164("020 7946 0958"));
        assertEquals("+16505551234", NameFormatter.toE164("001 650 555 1234"));
    }

    @Test
    public void displayFormatFollowsTheCountryRulesAndHidesTheOwnCountryCode() {
        NameFormatter.setCountryCode("1");
        assertEquals("+1 (650) 555-1234", NameFormatter.formatForDisplay("+16505551234", true, false));
        assertEquals("(650) 555-1234", NameFormatter.formatForDisplay("+16505551234", true, true));
        assertEquals("+44 2079 460958", NameFormatter.formatForDisplay("+442079460958", true, true));
        assertEquals("Unknown", NameFormatter.formatForDisplay("", true, true));
        assertEquals("", NameFormatter.formatForDisplay("", false, true));
    }

    @Test
    public void aDialedExtensionSplitsOffTheRawBaseNumber() {
        String dialed = "(650) 555-1234;89";
        String effective = NameFormatter.normalize(dialed).replace(';', ',');
        assertEquals("6505551234,89", effective);
        int ext = effective.indexOf(',');
        assertEquals("(650) 555-1234", NameFormatter.baseNumber(dialed, effective.substring(0, ext)));
    }
}
