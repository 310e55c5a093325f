package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Null-safe string helpers: tests, UTF-8 conversion, stream reading, {@code k=v} maps and random
 * text.
 */
public final class StringUtils {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();
    private static final Pattern GUID = Pattern.compile("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");

    private StringUtils() {
    }

    /** True for null or "". */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** True for null or text of white space only. */
    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().length() == 0;
    }

    /** Equal text, two nulls being equal. */
    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Equal text ignoring case, two nulls being equal. */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** Orders null before any text. */
    public static int compareNullSafe(String a, String b) {
        if (a == null)
            return b == null ? 0 : -1;
        return b == null ? 1 : a.compareTo(b);
    }

    /**
     * Compares dotted versions ("2.10.1") part by part, numerically where both parts are numbers;
     * a missing part counts as 0. Null counts as "".
     */
    public static int compareVersions(String a, String b) {
        String[] pa = split(a == null ? "" : a, ".");
        String[] pb = split(b == null ? "" : b, ".");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i].trim() : "0";
            String y = i < pb.length ? pb[i].trim() : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(x.length() == 0 ? "0" : x), Long.parseLong(y.length() == 0 ? "0" : y));
            } catch (NumberFormatException e) {
                c = x.compareTo(y);
            }
            if (c != 0)
                return c;
        }
        return 0;
    }

    /** s starts with prefix; false if either is null. */
    public static boolean startsWith(String s, String prefix) {
        return s != null && prefix != null && s.startsWith(prefix);
    }

    /** UTF-8 bytes of s, null for null. */
    public static byte[] toBytes(String s) {
        return s == null ? null : s.getBytes(UTF8);
    }

    /** Text of UTF-8 bytes, null for null. */
    public static String fromBytes(byte[] bytes) {
        return bytes == null ? null : new String(bytes, UTF8);
    }

    public static String fromBytes(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, UTF8);
    }

    /** Form-encodes s as UTF-8; null gives "". */
    public static String urlEncode(String s) {
        if (s == null)
            return "";
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A UTF-8 reader over the stream. */
    public static Reader toReader(InputStream in) {
        return new InputStreamReader(in, UTF8);
    }

    /** Reads the reader to its end and closes it. */
    public static String readAll(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        try {
            int n;
            while ((n = reader.read(buf)) >= 0)
                sb.append(buf, 0, n);
        } finally {
            reader.close();
        }
        return sb.toString();
    }

    /** Reads UTF-8 {@code k=v} lines from the stream, see {@link #parseMap(String)}. */
    public static Map<String, String> readKeyValues(InputStream in) throws IOException {
        return parseMap(readAll(toReader(in)));
    }

    /**
     * Parses {@code k=v} lines (\n or \r\n) into a map: key and value are trimmed, the value is
     * everything after the first '=', lines without '=' are skipped, a later key wins.
     */
    public static Map<String, String> parseMap(String text) {
        Map<String, String> map = new HashMap<String, String>();
        if (text == null)
            return map;
        for (String line : split(text, "\n")) {
            int eq = line.indexOf('=');
            if (eq > 0)
                map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return map;
    }

    /** Splits on every occurrence of the literal delimiter, keeping empty parts. */
    public static String[] split(String s, String delimiter) {
        List<String> parts = new ArrayList<String>();
        int start = 0, ix;
        while ((ix = s.indexOf(delimiter, start)) >= 0) {
            parts.add(s.substring(start, ix));
            start = ix + delimiter.length();
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    /** The items' text joined by the delimiter. */
    public static String join(Collection<?> items, String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (sb.length() > 0)
                sb.append(delimiter);
            sb.append(item);
        }
        return sb.toString();
    }

    /** Random letters and digits of the given length. */
    public static String randomString(int length) {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++)
            chars[i] = RANDOM_CHARS.charAt(random.nextInt(RANDOM_CHARS.length()));
        return new String(chars);
    }

    /** Fills the array with random bytes. */
    public static void fillRandom(byte[] bytes) {
        random.nextBytes(bytes);
    }

    /**
     * A dialable number: an optional leading '+', then digits with the separators " -()./" and,
     * after at least one digit, the post-dial characters ",;*#"; a guid is no phone number.
     */
    public static boolean isPhoneNumber(String s) {
        if (isEmpty(s))
            return false;
        boolean digit = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9')
                digit = true;
            else if (!(c == '+' && i == 0) && " -()./".indexOf(c) < 0 && !(digit && ",;*#".indexOf(c) >= 0))
                return false;
        }
        return digit && !isGuid(s);
    }

    /** A guid of the app's own network (8-4-4-4-12 hex digits), alone or before an '@'. */
    public static boolean isGuid(String s) {
        return s != null && GUID.matcher(s.indexOf('@') < 0 ? s : s.substring(0, s.indexOf('@'))).matches();
    }

    /** Cuts text longer than 5120 chars to that length, as notification texts are. */
    public static CharSequence limitLength(CharSequence s) {
        return s != null && s.length() > 5120 ? s.subSequence(0, 5120) : s;
    }
}
