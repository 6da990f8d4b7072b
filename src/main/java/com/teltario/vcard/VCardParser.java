/*
 * Parses vCard text in three stages. readAll decodes the whole stream as UTF-8, and unfold joins
 * continuation lines. parse then walks the logical lines, tracking whether it is inside an entry
 * and firing the interpreter callbacks in order: onVCardStarted, then per entry onEntryStarted,
 * onPropertyCreated per property and onEntryEnded, and finally onVCardEnded. parseProperty splits
 * a line's head into name and parameters and its value into ';'-separated parts. Subclasses choose
 * the accepted VERSION values through isVersionSupported. Any exception ends the walk before
 * onVCardEnded.
 */
package com.teltario.vcard;

import com.teltario.vcard.exception.VCardException;
import com.teltario.vcard.exception.VCardNestedException;
import com.teltario.vcard.exception.VCardNotSupportedException;
import com.teltario.vcard.exception.VCardVersionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads vCard entries (BEGIN:VCARD ... END:VCARD) and hands each property to the interpreters.
 * Lines are unfolded (a leading space or tab continues a line, as does a quoted-printable soft
 * break), quoted-printable values are decoded with their CHARSET (UTF-8 by default). An entry
 * whose VERSION this parser does not read throws VCardVersionException.
 */
public abstract class VCardParser {

    private final List<VCardInterpreter> mInterpreters = new ArrayList<VCardInterpreter>();
    protected final int mVCardType;

    protected VCardParser(int vcardType) {
        mVCardType = vcardType;
    }

    /** Whether this parser reads entries of this VERSION. */
    protected abstract boolean isVersionSupported(String version);

    public void addInterpreter(VCardInterpreter interpreter) {
        mInterpreters.add(interpreter);
    }

    public void parse(InputStream is) throws IOException, VCardException {
        parse(is, null);
    }

    public void parse(InputStream is, VCardInterpreter interpreter) throws IOException, VCardException {
        // Copies the registered interpreters, so the per-call interpreter takes part in this parse
        // only and is not kept for later calls.
        List<VCardInterpreter> interpreters = new ArrayList<VCardInterpreter>(mInterpreters);
        if (interpreter != null) {
            interpreters.add(interpreter);
        }
        // The whole input is read and unfolded before any callback, so a read error reaches the
        // caller before onVCardStarted.
        List<String> lines = unfold(readAll(is));
        for (VCardInterpreter i : interpreters) {
            i.onVCardStarted();
        }
        boolean inEntry = false;
        for (String line : lines) {
            // Blank lines are skipped, including those between entries.
            if (line.trim().isEmpty()) {
                continue;
            }
            int colon = line.indexOf(':');
            if (colon < 0) {
                throw new VCardException("Line without ':': " + line);
            }
            String head = line.substring(0, colon);
            String value = line.substring(colon + 1);
            // BEGIN and END match case-insensitively, and only with no parameters. "begin:vcard"
            // opens an entry, but "BEGIN;X=1:VCARD" is treated as an ordinary property, which is
            // rejected outside an entry.
            if (head.equalsIgnoreCase("BEGIN") && value.trim().equalsIgnoreCase("VCARD")) {
                if (inEntry) {
                    throw new VCardNestedException("BEGIN:VCARD inside an entry");
                }
                inEntry = true;
                for (VCardInterpreter i : interpreters) {
                    i.onEntryStarted();
                }
                continue;
            }
            if (!inEntry) {
                throw new VCardException("Property outside an entry: " + line);
            }
            if (head.equalsIgnoreCase("END") && value.trim().equalsIgnoreCase("VCARD")) {
                inEntry = false;
                for (VCardInterpreter i : interpreters) {
                    i.onEntryEnded();
                }
                continue;
            }
            VCardProperty property = parseProperty(head, value);
            // The VERSION check runs per entry, before interpreters see the property. A 3.0 entry
            // in a 2.1-only parse therefore stops the parse even after earlier 2.1 entries were
            // reported.
            if (property.name.equals("VERSION") && !isVersionSupported(property.getValue().trim())) {
                throw new VCardVersionException("Unsupported version: " + property.getValue());
            }
            for (VCardInterpreter i : interpreters) {
                i.onPropertyCreated(property);
            }
        }
        // Input that ends inside an entry throws instead of reporting a truncated entry, so
        // onVCardEnded is not called.
        if (inEntry) {
            throw new VCardException("Entry without END:VCARD");
        }
        for (VCardInterpreter i : interpreters) {
            i.onVCardEnded();
        }
    }

    private static String readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = is.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        // Bytes are always decoded as UTF-8 here. A CHARSET parameter affects only
        // quoted-printable values, whose escaped bytes are decoded again in decodeQuotedPrintable.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static List<String> unfold(String text) {
        List<String> lines = new ArrayList<String>();
        StringBuilder current = null;
        boolean softBreak = false;
        // Splits at CR LF, CR or LF. A line starting with a space or tab continues the previous
        // one with that one character removed, so "NOTE:ab" followed by " cd" becomes "NOTE:abcd".
        // The first line never continues, since current is still null.
        for (String line : text.split("\r\n|\r|\n")) {
            if (current != null && (softBreak || line.startsWith(" ") || line.startsWith("\t"))) {
                current.append(softBreak ? line : line.substring(1));
            } else {
                if (current != null) {
                    lines.add(current.toString());
                }
                current = new StringBuilder(line);
            }
            // The head is the logical line so far, up to its first ':', upper-cased, so a
            // QUOTED-PRINTABLE parameter in any case enables soft breaks. A line ending in '='
            // then loses the '=', and the next physical line is appended verbatim, leading spaces
            // included.
            String head = current.indexOf(":") < 0 ? "" : current.substring(0, current.indexOf(":")).toUpperCase();
            softBreak = head.contains("QUOTED-PRINTABLE") && current.length() > 0
                    && current.charAt(current.length() - 1) == '=';
            if (softBreak) {
                current.setLength(current.length() - 1);
            }
        }
        if (current != null) {
            lines.add(current.toString());
        }
        return lines;
    }

    private static VCardProperty parseProperty(String head, String rawValue) throws VCardException {
        String[] parts = head.split(";");
        String name = parts[0];
        int dot = name.indexOf('.');
        // A group prefix is dropped, so "item1.TEL" becomes TEL.
        VCardProperty property = new VCardProperty(dot < 0 ? name : name.substring(dot + 1));
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq < 0) {
                // Bare 2.1 parameters QUOTED-PRINTABLE and BASE64 become ENCODING, and anything
                // else becomes TYPE, so "TEL;CELL;VOICE" gives TYPE [CELL, VOICE].
                String bare = parts[i].toUpperCase();
                property.addParam(bare.equals("QUOTED-PRINTABLE") || bare.equals("BASE64") ? "ENCODING" : "TYPE", bare);
            } else {
                // Double quotes are removed from key=value parameters, so TYPE="work,voice" ends
                // up as TYPE [WORK, VOICE] after addParam.
                property.addParam(parts[i].substring(0, eq), parts[i].substring(eq + 1).replace("\"", ""));
            }
        }
        String value = rawValue;
        List<String> encoding = property.getParam("ENCODING");
        // Only quoted-printable is decoded. 7BIT, 8BIT, BASE64 and B leave the value as read, and
        // any other ENCODING throws VCardNotSupportedException.
        if (encoding.contains("QUOTED-PRINTABLE")) {
            List<String> charset = property.getParam("CHARSET");
            value = decodeQuotedPrintable(rawValue, charset.isEmpty() ? "UTF-8" : charset.get(0));
        } else if (!encoding.isEmpty() && !encoding.contains("8BIT") && !encoding.contains("7BIT")
                && !encoding.contains("BASE64") && !encoding.contains("B")) {
            throw new VCardNotSupportedException("Unsupported encoding: " + encoding);
        }
        // Backslash escapes are handled after quoted-printable decoding. "\n" or "\N" becomes a
        // newline, any other escaped character is kept literally (so "\;" does not split), and an
        // unescaped ';' separates values. "Smith;John;;;" yields five values with the last three
        // empty, and an empty value still yields one empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                sb.append(next == 'n' || next == 'N' ? '\n' : next);
            } else if (c == ';') {
                property.values.add(sb.toString());
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        property.values.add(sb.toString());
        return property;
    }

    private static String decodeQuotedPrintable(String value, String charset) throws VCardException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A '=' counts as an escape only with two characters after it, so "=41" writes byte
            // 0x41 while a '=' in the last two positions is written as itself. Other characters
            // are written as their low byte, and the collected bytes are then decoded with the
            // given charset.
            if (c == '=' && i + 2 < value.length()) {
                try {
                    out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                } catch (NumberFormatException e) {
                    throw new VCardException("Bad quoted-printable: " + value);
                }
                i += 2;
            } else {
                out.write(c);
            }
        }
        return new String(out.toByteArray(), Charset.forName(charset));
    }
}
