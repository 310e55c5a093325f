package unnamed;

import android.util.Patterns;
import android.view.MenuItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Address helpers for chat ids, jids ("local@host/resource") and numbers, gzip of the
 * connection's payloads, and the action bar flag of menu items.
 */
public final class MessageUtils {
    private MessageUtils() {
    }

    /** How menu items show in the action bar: when there is room. */
    public static int showAsActionFlags() {
        return MenuItem.SHOW_AS_ACTION_IF_ROOM;
    }

    /** The jid without its "/resource"; null for null. */
    public static String toBareJid(String jid) {
        int slash = jid == null ? -1 : jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    public static boolean isBareJid(String jid) {
        return jid != null && jid.indexOf('/') < 0;
    }

    /** The bare jid when the text is "local@host[/resource]" with both parts, else null. */
    public static String tryParseJid(String text) {
        String bare = toBareJid(text);
        int at = bare == null ? -1 : bare.indexOf('@');
        return at > 0 && at < bare.length() - 1 ? bare : null;
    }

    /** The number (local part) of an address: without "@host" and "/resource"; null for null. */
    public static String extractNumber(String address) {
        String bare = toBareJid(address);
        int at = bare == null ? -1 : bare.indexOf('@');
        return at < 0 ? bare : bare.substring(0, at);
    }

    /** A phone number, alone or as the local part of an address. */
    public static boolean isPhoneAddress(String address) {
        return StringUtils.isPhoneNumber(extractNumber(address));
    }

    /** An address "number@host". */
    public static boolean isPhoneJid(String address) {
        return address != null && address.indexOf('@') > 0 && isPhoneAddress(address);
    }

    /**
     * The key a number is filed under: the E.164 form of a phone number or phone address; any
     * other id (guid, group, jid) as it is.
     */
    public static String normalizeNumber(String address) {
        return isPhoneAddress(address) ? NameFormatter.toE164(extractNumber(address)) : address;
    }

    /** An address of the app's own SIP service ("tktn:" or "tktn-sip:"). */
    public static boolean isSipAddress(String address) {
        return address != null && (address.startsWith("tktn:") || address.startsWith("tktn-sip:"));
    }

    public static boolean isEmailAddress(String address) {
        return address != null && Patterns.EMAIL_ADDRESS.matcher(address).matches();
    }

    /** The voicemail peer: local part "voicemail". */
    public static boolean isVoicemail(String address) {
        return "voicemail".equalsIgnoreCase(extractNumber(address));
    }

    /** The text as one file name: every char but letters, digits and "._@+-" becomes '_'. */
    public static String safeFileName(String text) {
        return text.replaceAll("[^A-Za-z0-9._@+-]", "_");
    }

    /** The bytes of hex text, '-' skipped (a uuid); null when it is no hex. */
    public static byte[] decodeBytes(String hex) {
        String digits = hex == null ? "" : hex.replace("-", "");
        if (digits.length() == 0 || digits.length() % 2 != 0)
            return null;
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(digits.charAt(2 * i), 16), lo = Character.digit(digits.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                return null;
            bytes[i] = (byte) (hi << 4 | lo);
        }
        return bytes;
    }

    /** Gzip of the bytes. */
    public static byte[] compress(byte[] buffer) {
        final ByteArrayOutputStream byos = new ByteArrayOutputStream(
                buffer.length / 2);
        GZIPOutputStream gos;

        try {
            gos = new GZIPOutputStream(byos);
            gos.write(buffer);
            gos.close();

        } catch (IOException ioe) {
            RuntimeException re = new RuntimeException(
                    "Unexpected exception occurred while doing gzip");
            re.initCause(ioe);
            throw re;
        }
        return byos.toByteArray();
    }

    /** The bytes gzip data unpacks to. */
    public static byte[] decompress(byte[] buffer) {
        GZIPInputStream gin;

        try {
            gin = new GZIPInputStream(new ByteArrayInputStream(buffer));
            final ByteArrayOutputStream byos = new ByteArrayOutputStream(
                    buffer.length * 2);
            final byte[] tmp = new byte[4096];
            int read;
            while ((read = gin.read(tmp)) >= 0)
                byos.write(tmp, 0, read);
            return byos.toByteArray();

        } catch (IOException ioe) {
            RuntimeException re = new RuntimeException(
                    "Unexpected exception occurred while doing gunzip");
            re.initCause(ioe);
            throw re;
        }
    }
}
