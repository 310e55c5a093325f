package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The STUN binding check of ICE (RFC 3489 style): a request 0x0001 with USERNAME, answered by
 * 0x0101 with MAPPED-ADDRESS and the request's USERNAME, paired by cookie and transaction id.
 */
@RunWith(RobolectricTestRunner.class)
public class StunMessageTest {

    private static ByteBuffer written(StunMessage message) {
        ByteBuffer buffer = ByteBuffer.allocate(1400);
        message.write(buffer);
        buffer.flip();
        return buffer;
    }

    @Test
    public void bindingRequestAndResponseParse() {
        StunMessage request = StunMessage.create('\u0001');
        request.setMagicCookie(0x72C64BC6);
        ByteStringAttribute username = new ByteStringAttribute();
        username.setType('\u0006');
        username.setString("remoteUserlocalUser");
        request.addAttribute(username);

        StunMessage received = new StunMessage();
        assertTrue(received.parse(written(request)));
        assertEquals('\u0001', received.getMessageType());
        assertEquals("remoteUserlocalUser", received.getAttribute('\u0006', ByteStringAttribute.class).getString());

        InetSocketAddress from = new InetSocketAddress("127.0.0.1", 40000);
        StunMessage response = new StunMessage();
        assertTrue(response.parse(written(received.createResponse(from))));
        assertEquals('\u0101', response.getMessageType());
        assertTrue(response.matches(request));
        assertEquals(from, response.getAttribute('\u0001', AddressAttribute.class).getSocketAddress());
        assertEquals("remoteUserlocalUser", response.getAttribute('\u0006', ByteStringAttribute.class).getString());
    }

    @Test
    public void datagramOfAnotherLengthIsNoStunMessage() {
        ByteBuffer buffer = written(StunMessage.create('\u0001'));
        ByteBuffer longer = ByteBuffer.allocate(buffer.remaining() + 4);
        longer.put(buffer).putInt(0).flip();
        assertFalse(new StunMessage().parse(longer));
    }
}
