package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageUtilsTest {
    @Test
    public void framedPayloadsSurviveCompression() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 300; i++)
            sb.append("<message to=\"+16505551234\"><body>").append(i).append("</body></message>");
        byte[] payload = StringUtils.toBytes(sb.toString());
        byte[] packed = MessageUtils.compress(payload);
        assertTrue(packed.length < payload.length);
        assertEquals(0x1f, packed[0] & 0xff); // gzip magic
        assertArrayEquals(payload, MessageUtils.decompress(packed));
    }

    @Test
    public void addressesReduceToTheNumberTheyAreFiledUnder() {
        NameFormatter.setCountryCode("1");
        assertEquals("+16505551234", MessageUtils.normalizeNumber("650-555-1234@voice.google.com/res1"));
        assertEquals("+16505551234", MessageUtils.normalizeNumber("+1 650 555 1234"));
        assertEquals("group-42", MessageUtils.normalizeNumber("group-42"));
        assertEquals("bob@example.com", MessageUtils.toBareJid("bob@example.com/phone"));
        assertTrue(MessageUtils.isPhoneJid("+16505551234@sms.talk.google.com"));
        assertFalse(MessageUtils.isPhoneJid("+16505551234"));
        assertFalse(MessageUtils.isPhoneJid("bob@example.com"));
        assertNull(MessageUtils.tryParseJid("+16505551234"));
    }
}
