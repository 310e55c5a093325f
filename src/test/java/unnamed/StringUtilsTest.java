package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {
    @Test
    public void readsKeyValueLinesFromAStreamAsTheGeoAndRelayAnswersCome() throws IOException {
        Map<String, String> rsp = StringUtils.readKeyValues(new ByteArrayInputStream(
                "country=US\r\nphone=1\n\nloc= 37.4,-122.1 \nno equals sign\ntoken=a=b\n".getBytes("UTF-8")));
        assertEquals("US", rsp.get("country"));
        assertEquals("1", rsp.get("phone"));
        assertEquals("37.4,-122.1", rsp.get("loc"));
        assertEquals("a=b", rsp.get("token"));
        assertEquals(4, rsp.size());
    }

    @Test
    public void comparesVersionsPartByPartAsNumbers() {
        assertTrue(StringUtils.compareVersions("2.10.0", "2.9.5") > 0);
        assertTrue(StringUtils.compareVersions("1.0", "1.0.1") < 0);
        assertEquals(0, StringUtils.compareVersions("3.1", "3.1.0"));
        assertTrue(StringUtils.compareVersions("1.2", "") > 0);
    }

    @Test
    public void tellsPhoneNumbersFromGuids() {
        assertTrue(StringUtils.isPhoneNumber("+1 (650) 555-1234"));
        assertTrue(StringUtils.isPhoneNumber("5551234,,89#"));
        assertFalse(StringUtils.isPhoneNumber("unknown"));
        assertFalse(StringUtils.isPhoneNumber(",123"));
        String guid = "00000000-0000-0000-0000-000000000001";
        assertTrue(StringUtils.isGuid(guid));
        assertTrue(StringUtils.isGuid("9f1c2a3b-0d4e-4f5a-8b6c-7d8e9f0a1b2c@voxaro.example"));
        assertFalse(StringUtils.isPhoneNumber(guid));
        assertFalse(StringUtils.isGuid("+16505551234"));
    }
}
