package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

    /** Writes each event as one line: start tags with their attributes, text, end. */
    private static final class Recorder implements XmlHandler {
        final List<String> events = new ArrayList<String>();

        @Override public void onStartTag(XmlStartTag tag) {
            StringBuilder line = new StringBuilder("start " + tag.getName());
            for (int i = 0; i < tag.getAttributeCount(); i++) {
                line.append(' ').append(tag.getAttributeName(i)).append('=').append(tag.getAttributeValue(i));
            }
            events.add(line.toString());
        }

        @Override public void onEndTag() {
            events.add("end");
        }

        @Override public void onText(XmlText text) throws IOException {
            StringWriter run = new StringWriter();
            text.writeTo(run);
            events.add("text " + run);
        }
    }

    @Test
    public void keepsItsPlaceWhenAStanzaArrivesInPieces() throws Exception {
        Recorder recorder = new Recorder();
        XmlParser parser = new XmlParser(recorder);
        // Split inside the declaration, a tag name, an attribute name and value, and entities.
        String[] pieces = {"<?xml vers", "ion='1.0'?><stream:str", "eam xmlns='jabber:client'>",
                "<message t", "o=\"a@b.example\" ty", "pe='chat'><body>fish &a", "mp; ch", "ips &#x2", "0AC;",
                " &l", "t;3</bo", "dy></message", "><presence/>"};
        for (String piece : pieces) {
            parser.parse(piece.toCharArray());
        }
        assertEquals("[start stream:stream xmlns=jabber:client, start message to=a@b.example type=chat,"
                + " start body, text fish & chips \u20ac <3, end, end, start presence, end]",
                recorder.events.toString());
    }

    @Test
    public void escapedTextAndAttributesSurviveTheRoundTrip() throws Exception {
        XmlElement message = new XmlElement("message", null, null);
        message.attributes.put("to", "\"Tom\" & <Jerry>");
        message.attributes.put("id", "it's");
        message.addChild(XmlElement.textElement("body", "1 < 2 && 3 > 2\n'quoted' \"too\""));
        String xml = message.toString();
        assertEquals("<message to=\"&quot;Tom&quot; &amp; &lt;Jerry&gt;\" id=\"it&#x27;s\"><body>"
                + "1 &lt; 2 &amp;&amp; 3 &gt; 2\n&#x27;quoted&#x27; &quot;too&quot;</body></message>", xml);

        XmlElement back = StanzaParser.parse(xml);
        assertEquals("\"Tom\" & <Jerry>", back.attributes.get("to"));
        assertEquals("it's", back.getValue("id"));
        assertEquals("1 < 2 && 3 > 2\n'quoted' \"too\"", back.getChildText("body"));
        assertEquals(xml, back.toString());
        assertEquals("a&b", StanzaParser.parse("<x v='" + XmlEscaper.escape("a&b") + "'/>").attributes.get("v"));
    }

    @Test
    public void buildsNestedChildrenWithTheirTextAndNamespaces() throws Exception {
        XmlElement iq = StanzaParser.parse("<iq type='result' id='7'>"
                + "<query xmlns='jabber:iq:roster'><item jid='a@b'/><item jid='c@d'>Carol</item>"
                + "<ses:session xmlns:ses='http://www.google.com/session'><ses:candidate/></ses:session></query></iq>");
        XmlElement query = iq.getFirstChild();
        assertEquals("query", query.name);
        assertEquals("jabber:iq:roster", query.getNamespace());
        assertNull(iq.getNamespace());
        List<XmlElement> items = query.getChildren("item");
        assertEquals(2, items.size());
        assertEquals("c@d", items.get(1).attributes.get("jid"));
        assertEquals("Carol", items.get(1).text);
        assertEquals(query, items.get(0).parent);
        XmlElement candidate = query.getChild("session").getChild("candidate");
        assertEquals("ses", candidate.prefix);
        assertEquals("http://www.google.com/session", candidate.getNamespace());
    }

    @Test
    public void malformedXmlRaisesTheParserError() throws Exception {
        String[] malformed = {"<a><b></a>", "<a x='1' x='2'/>", "<a>&nbsp;</a>", "<a x=1/>", "<a></a><b/>", "<a>"};
        for (String xml : malformed) {
            try {
                StanzaParser.parse(xml);
                fail("accepted " + xml);
            } catch (XmlParseException | ParseStateException expected) {
                // both are the parser's IOExceptions
            }
        }
        try {
            new XmlParser(new Recorder()).parse("<a><b></a>".toCharArray());
            fail("mismatched end tag accepted");
        } catch (XmlParseException e) {
            assertEquals(3, e.code);
            assertEquals(9, e.position);
        }
    }
}
