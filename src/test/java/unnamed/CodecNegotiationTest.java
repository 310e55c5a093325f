package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The call's codec is one both sides have. Without libaudiojni (as here) that is PCMU, which the
 * app codes in Java; G.729 is no codec of ours.
 */
@RunWith(RobolectricTestRunner.class)
public class CodecNegotiationTest {

    private static XmlElement description(String payloadTypes) throws Exception {
        return StanzaParser.parse("<description xmlns=\"http://www.google.com/session/phone\">" + payloadTypes
                + "</description>");
    }

    private static List<XmlElement> payloadTypes(StringBuilder written) throws Exception {
        return StanzaParser.parse(written.toString()).getChildren("payload-type");
    }

    @Test
    public void inboundOfferIsAnsweredWithTheCodecBothSidesHave() throws Exception {
        CodecNegotiator negotiator = new CodecNegotiator(GoogleSessionFormat.INSTANCE, description(
                "<payload-type id=\"18\" name=\"G729\" clockrate=\"8000\"/>"
                + "<payload-type id=\"97\" name=\"speex\" clockrate=\"8000\"/>"
                + "<payload-type id=\"0\" name=\"PCMU\" clockrate=\"8000\"/>"
                + "<payload-type id=\"101\" name=\"telephone-event\" clockrate=\"8000\"/>"), false);
        StringBuilder answer = new StringBuilder();
        assertTrue(negotiator.appendCodecs(answer, false));

        assertSame(Codec.PCMU, negotiator.getNegotiatedCodec());
        assertEquals(101, negotiator.getTelephoneEventCodec().getPayloadType());
        List<XmlElement> answered = payloadTypes(answer);
        assertEquals(2, answered.size());
        assertEquals("PCMU", answered.get(0).attributes.get("name"));
        assertEquals("telephone-event", answered.get(1).attributes.get("name"));
    }

    @Test
    public void outboundOfferIsSettledOnTheFirstCodecOfTheAnswerThatWeHave() throws Exception {
        CodecNegotiator negotiator = new CodecNegotiator(GoogleSessionFormat.INSTANCE, false);
        StringBuilder offer = new StringBuilder();
        assertTrue(negotiator.appendCodecs(offer, false));
        boolean pcmuOffered = false;
        for (XmlElement codec : payloadTypes(offer)) {
            String name = codec.attributes.get("name");
            assertTrue(name, name.equals("PCMU") || name.equals("telephone-event"));
            pcmuOffered |= name.equals("PCMU");
        }
        assertTrue(pcmuOffered);

        assertTrue(negotiator.negotiate(description("<payload-type id=\"18\" name=\"G729\" clockrate=\"8000\"/>"
                + "<payload-type id=\"0\" name=\"PCMU\" clockrate=\"8000\"/>")));
        assertSame(Codec.PCMU, negotiator.getNegotiatedCodec());
    }

    @Test
    public void answerWithNoCodecOfOursIsRefused() throws Exception {
        CodecNegotiator negotiator = new CodecNegotiator(GoogleSessionFormat.INSTANCE, false);
        assertFalse(negotiator.negotiate(description("<payload-type id=\"18\" name=\"G729\" clockrate=\"8000\"/>")));
    }
}
