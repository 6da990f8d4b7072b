/*
 * Feeds vCard text as UTF-8 bytes to the 2.1 and 3.0 parsers and records each property as a joined
 * string through a subclass of the entry counter. The tests check quoted-printable decoding with a
 * charset, that the 2.1 parser throws on a 3.0 entry while the 3.0 parser reads both entries, and
 * that an unknown version or a BEGIN inside an open entry throws.
 */
package com.teltario.vcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.teltario.vcard.exception.VCardNestedException;
import com.teltario.vcard.exception.VCardVersionException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class VCardParserTest {

    private static final String V21 = "BEGIN:VCARD\r\nVERSION:2.1\r\n"
            + "N;CHARSET=ISO-8859-1;ENCODING=QUOTED-PRINTABLE:M=FCller;J=FCr=\r\ngen\r\nEND:VCARD\r\n";
    /**
     * The line starting with spaces continues NOTE; the test expects one space of it kept and the
     * escaped comma unescaped, giving "a long note, folded".
     */
    private static final String V30 = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Smith;Anna\r\nNOTE:a long\r\n  note\\, folded\r\n"
            + "END:VCARD\r\n";

    /** Records "NAME=value|value" for every property. */
    private static class Recorder extends VCardEntryCounter {
        final List<String> properties = new ArrayList<>();

        @Override
        public void onPropertyCreated(VCardProperty property) {
            // Values joined with |, so N=Müller|Jürgen records two components of one property.
            properties.add(property.name + "=" + String.join("|", property.values));
        }
    }

    private static Recorder parse(VCardParser parser, String text) throws Exception {
        Recorder recorder = new Recorder();
        parser.parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), recorder);
        return recorder;
    }

    @Test
    public void v21ParserDecodesQuotedPrintableAcrossSoftBreaks() throws Exception {
        Recorder r = parse(new VCardParser_V21(), V21);
        assertEquals("[VERSION=2.1, N=Müller|Jürgen]", r.properties.toString());
        assertEquals(1, r.getCount());
    }

    @Test
    public void v21ParserRejectsAVersion30EntrySoTheCallerCanFallBack() throws Exception {
        try {
            parse(new VCardParser_V21(), V21 + V30);
            fail();
        } catch (VCardVersionException expected) {
        }
        Recorder r = parse(new VCardParser_V30(), V21 + V30);
        assertEquals(2, r.getCount());
        // Index 4 is the fifth property: VERSION and N of the first entry, then VERSION and N of
        // the second, then NOTE.
        assertEquals("NOTE=a long note, folded", r.properties.get(4));
    }

    @Test
    public void unknownVersionAndNestedEntriesAreRejected() throws Exception {
        try {
            parse(new VCardParser_V30(), V30.replace("3.0", "4.0"));
            fail();
        } catch (VCardVersionException expected) {
        }
        try {
            parse(new VCardParser_V30(), "BEGIN:VCARD\r\n" + V30);
            fail();
        } catch (VCardNestedException expected) {
        }
    }
}
